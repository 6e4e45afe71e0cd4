/*
 * At boot, reads the result file through HtcFotaNotify.readFile; when it returns anything but -1,
 * starts the HtcFotaNotify activity with that value as the "NeedMB" extra. Other broadcasts are
 * only logged.
 */
package com.htc.fotafailnotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FotaMonitorReceiver extends BroadcastReceiver {
	private static final String TAG = "HtcFotaNotify";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive>" + intent.getAction());
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			int nNeedMB = HtcFotaNotify.readFile(HtcFotaNotify.szInfoPath);
			if (nNeedMB != -1) {
				Log.i(TAG, "data is not enough");
				Intent intent2 = new Intent(context, HtcFotaNotify.class);
				// A receiver's context is not an activity, so starting one from it needs a new
				// task.
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("NeedMB", nNeedMB);
				context.startActivity(intent2);	
			} else
				Log.i(TAG, "data is enough");
		}
	}
}
