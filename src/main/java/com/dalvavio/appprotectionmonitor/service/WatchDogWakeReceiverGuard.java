/*
 * On Android O and later, restarts MonitorService whenever a broadcast arrives and
 * ProtectionMonitor reports that the service is not running. If the package is not exempt from
 * battery optimization, it launches StartMonitorActivity in a new task instead of starting the
 * service directly. Otherwise it starts the service with action StartApps. Below O it does
 * nothing.
 */
package com.dalvavio.appprotectionmonitor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dalvavio.appprotectionmonitorlib.ProtectionMonitor;

public class WatchDogWakeReceiverGuard extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ProtectionMonitor.isServiceRunning(context, context.getPackageName(), MonitorService.class.getName())) {
                Log.w("AppProtection", "MonitorService not running, starting it");
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                        Intent start = new Intent(context, StartMonitorActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                        // activity.
                        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(start);
                        return;
                    }
                }
                context.startService(new Intent(context, MonitorService.class).setAction("StartApps"));
            }
        }
    }
}
