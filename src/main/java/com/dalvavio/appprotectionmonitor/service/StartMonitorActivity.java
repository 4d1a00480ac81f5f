/*
 * Makes sure MonitorService is running, and can first send the user to the battery-optimization
 * exemption screen. When the launching intent carries requestPermission=true and the package is
 * not exempt, or no PowerManager is returned, the system request screen is started without waiting
 * for an answer. If ProtectionMonitor reports the service is not running, it is started with
 * action Start_MonitorService. The activity finishes within onCreate, so it never shows a screen
 * of its own.
 */
package com.dalvavio.appprotectionmonitor.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.dalvavio.appprotectionmonitorlib.ProtectionMonitor;

public class StartMonitorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            Intent intent = getIntent();
            boolean requestPermission = false;
            if (intent!=null) {
                // A missing extra defaults to false, which skips the exemption request.
                requestPermission = intent.getBooleanExtra("requestPermission", false);
            }

            if (requestPermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    if ((powerManager==null) || (!powerManager.isIgnoringBatteryOptimizations(this.getPackageName()))) {
                        Intent batteryIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        batteryIntent.setData(Uri.parse("package:" + getPackageName()));
                        // startActivity is used rather than startActivityForResult, so the service
                        // start below goes ahead whatever the user picks.
                        startActivity(batteryIntent);
                    }
                }
            }
        if (!ProtectionMonitor.isServiceRunning(this, getPackageName(), MonitorService.class.getName())) {
                try {
                    Log.w("AppProtection", "Monitor Service is NOT running, starting it");
                    startService(new Intent(this, MonitorService.class).setAction("Start_MonitorService"));
                } catch (Exception e) {
                    Log.e("AppProtection", "A problem occurred starting Monitor Service.", e);
                }
            }
            finish();
            // super.onCreate is called last, after finish(), but it must still run: Activity
            // throws SuperNotCalledException when onCreate returns without it.
            super.onCreate(savedInstanceState);
    }
}
