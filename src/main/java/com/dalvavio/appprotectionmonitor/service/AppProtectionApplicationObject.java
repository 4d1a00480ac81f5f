/*
 * On Android O and later, registers a BootReceiver when the application starts, so that
 * ACTION_USER_PRESENT (screen unlock) broadcasts reach it while the process lives.
 */
package com.dalvavio.appprotectionmonitor.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class AppProtectionApplicationObject extends Application {

	@Override
	public void onCreate() {
        Log.e("AppProtection", "Creating Application Object");
	    super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            BroadcastReceiver unlockReceiver = new BootReceiver();
            // The receiver is registered on the application context and is never unregistered
            // here, so it lasts until the process ends.
            registerReceiver(unlockReceiver, filter);
        }
	}
}
