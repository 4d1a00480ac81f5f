/*
 * Asks the user to exempt this package from battery optimization and reports the outcome to its
 * caller as the activity result. onCreate either launches the system exemption request with code
 * 12 or, when no request is needed, sets OK and finishes at once. onActivityResult turns the
 * answer into OK or CANCELED before finishing. The pending transition is cleared on pause, so the
 * screen closes without animation.
 */
package com.dalvavio.appprotectionmonitor.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

public class RequestBatteryWhitelistActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode,resultCode,intent);
        // Results for other request codes leave the result unset, which a caller receives as
        // RESULT_CANCELED, and the activity still finishes.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // When the app is already exempt, no settings dialog is launched and OK is returned.
            if (!powerManager.isIgnoringBatteryOptimizations(this.getPackageName())) {
                try {
                    Intent batteryIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    batteryIntent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(batteryIntent, 12);

                } catch (Exception e) {
                    finish();
                }
                // Returning here keeps the OK below from being set while the request is pending or
                // after the failed launch.
                return;
            }
        }
        // exempt already, or no battery optimization before Android M
        setResult(RESULT_OK);
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0,0);

    }

}
