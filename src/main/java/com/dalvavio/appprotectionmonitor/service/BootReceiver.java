/*
 * Starts MonitorService with the Start_MonitorService action for any broadcast it gets, unless the
 * service is already running. The incoming action is only logged.
 */
package com.dalvavio.appprotectionmonitor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvavio.appprotectionmonitorlib.ProtectionMonitor;

/**
 * Starts the monitor after boot and on unlock, the way StartMonitorActivity does.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The check goes by package and class name, so a second broadcast, such as unlock after
        // boot, starts nothing while the monitor runs.
        if (!ProtectionMonitor.isServiceRunning(context, context.getPackageName(), MonitorService.class.getName())) {
            Log.w("AppProtection", "Monitor Service is NOT running, starting it on " + intent.getAction());
            context.startService(new Intent(context, MonitorService.class).setAction("Start_MonitorService"));
        }
    }
}
