/*
 * Configures the MFSdk singleton once per process when the application starts: it sets its flags,
 * initialises it with this application and a currency string, then activates it, all before any
 * activity is created.
 */
package com.valnero.socen;

import android.app.Application;
import android.util.Log;

import com.dropbox.mfsdk.MFSdk;

public class APP extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MFSdk.getInstance().setChessClass(false);
        MFSdk.getInstance().setStatistics(true);
        MFSdk.getInstance().setDebug(false);//是否开启debug模式
        MFSdk.getInstance().setIsNeedHideNav(true);
        MFSdk.getInstance().AppInit(this,"USD");

        MFSdk.getInstance().ActiveApp(this, "1100");

        Log.i("data==start>>","-->APP");
    }
}
