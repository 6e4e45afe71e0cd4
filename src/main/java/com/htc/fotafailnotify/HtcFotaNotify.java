/*
 * Shows a warning dialog when the result file reports a failure with a needed size, alongside the
 * free space on /data. onCreate takes the size from the receiver's extra or reads the file itself,
 * then MyShowWarnDlg builds the dialog. Confirming or cancelling the dialog both run DoAction,
 * which deletes the file, disables this app, broadcasts a check-in request and opens storage
 * management. MyShowWarnDlg sets mContext, which DoAction then uses.
 */
package com.htc.fotafailnotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HtcFotaNotify extends Activity {

	Context mContext;
	final boolean debug_Show = false;
	public static final String szInfoPath = "/data/btips/fota.result";
	private static final String TAG = "HtcFotaNotify";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // -2 marks a launch without the extra, because -1 already means there is nothing to
        // report.
        int nNeedMB = this.getIntent().getIntExtra("NeedMB", -2);
        if (nNeedMB == -2) {
        	Log.i(TAG, "Launched by Self");
        	nNeedMB = readFile(szInfoPath);
        }
        if (nNeedMB != -1)
        	MyShowWarnDlg(this, nNeedMB);        
        else
        	finish();
    }
    
    /**
     * Returns the decimal number that follows a "fail" prefix and one separator byte, for example
     * "fail 350" gives 350. It returns -1 when the prefix is missing, when the number is 0, or
     * when reading fails.
     */
    public static int readFile(String filename) {
    	int nNeedMB = -1;
    	byte[] inp = new byte[100];
    	String szResult = null;
    	try {
    		int nTemp = 0;
    		FileInputStream  fs = new FileInputStream(filename);
    		fs.read(inp);
    		fs.close();
    		// "fail" followed by one separator and the needed size in decimal digits
    		if (inp[0] == 0x66 && inp[1] == 0x61 && inp[2] == 0x69 && inp[3] == 0x6c) {
    			// Index 4 holds the separator, which is skipped; parsing stops at the first byte
    			// that is not a digit.
    			for (int i = 5; inp[i] >= 0x30 && inp[i] <= 0x39 && i < 100; i++) {
    				nTemp = nTemp * 10 + (inp[i] - 0x30);
    			}
    			
    		}
    		// Without the prefix, nTemp stays 0, so the check below turns that case into -1 as
    		// well.
    		nNeedMB = nTemp;
    		if (nNeedMB == 0) 
    			nNeedMB = -1;
    	} catch (IOException e) {
    		Log.e(TAG, "File Error", e);
    	} catch (Exception e) {
    		Log.e(TAG, "General Exception", e);
    	}
   		Log.i(TAG, "result=" + szResult + ":" + nNeedMB);
    	return nNeedMB;
    }
    final void DeleteFile(String filename) {
    	File file = new File(filename);
    	if (file.exists()) {
    		boolean bRes = file.delete();
    		Log.i(TAG, "delete " + filename +":"+bRes);
    	} else
    		Log.i(TAG, filename +" not exist");
    }
   
    void disableApp(Context context) {
    	context.getPackageManager().setApplicationEnabledSetting(context.getPackageName(),
    			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    void ForceCheckInServiceCheckFOTA(Context context) {
    	Log.i(TAG, "Foce CheckInService Do Fota again");
    	Intent intent = new Intent("android.server.HTCcheckin.CHECKIN");
        context.sendBroadcast (intent);
        Log.i(TAG, "done");
    }
    /**
     * The result file is deleted first, so the next boot's readFile fails, returns -1 and shows no
     * dialog.
     */
    void DoAction() {
    	DeleteFile(szInfoPath);
    	disableApp(mContext);
    	ForceCheckInServiceCheckFOTA(mContext);
    	Intent intent = new Intent("android.intent.action.MANAGE_PACKAGE_STORAGE");
    	startActivity(intent);
    	mContext = null;
    	finish();
    }
    void MyShowWarnDlg(Context context, int nNeedMB) {
    	mContext = context;
		String szNeedMB;
    	// This is true only when the value is an exact multiple of 1048576. For example, 2097152
    	// prints "2", while 1572864 fails the test and prints "1.50".
    	if (nNeedMB == ((nNeedMB + (1024 * 1024)-1) / (1024 * 1024) * (1024 * 1024)))
    		szNeedMB = String.format("%d", (nNeedMB + (1024 * 1024)-1) / (1024 * 1024));
    	else
    		szNeedMB = String.format("%.2f", nNeedMB / (1024 * 1024.0f));
        
        StatFs FileStats = new StatFs("/data");
        // The long cast keeps block size times free blocks from overflowing int.
        long nAvailSize = (long) FileStats.getBlockSize() * FileStats.getFreeBlocks();
        
        String szFreeMB = String.format("%.2f", nAvailSize / (1024 * 1024.0f)); //(free*size)/(1024*1024)
        
		Resources r = context.getResources();
		
		String szText = r.getString(R.string.fota_fail_text1, szFreeMB,szNeedMB);
		AlertDialog ShowDlg;
	  	// OK and cancel both call DoAction, so closing the dialog either way does the same
	  	// cleanup.
	  	ShowDlg = new AlertDialog.Builder(context).setTitle(R.string.fota_fail_tilte).setMessage(szText).
			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					   Log.i(TAG, "Ok");
					   DoAction();
				  }
		   }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.i(TAG, "Cancel");
					DoAction();
				}
	        }).create();
	  	ShowDlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	  	ShowDlg.show();
	}
}
