/*
 * Shows a full-screen blocking screen over the lock screen while an app is being unlocked, and
 * closes it when a Watchdog_started or Watchdog_stopped broadcast arrives. The back key is
 * swallowed in both onBackPressed and onKeyDown, so back cannot dismiss the screen. A static flag
 * is set in onResume and cleared in onPause, so other code can ask isInFront whether the screen is
 * showing. The header and message switch to alternate strings when the intent names a package
 * other than com.dalvavio.smsec.
 */
package com.dalvavio.appprotectionmonitorlib.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.lib.monitor.R;

public class Wait4SmsecActivity extends AppCompatActivity {
    
    /**
     * Registered in onCreate and unregistered in onDestroy; the two must stay paired, because
     * unregisterReceiver throws for a receiver that was never registered.
     */
    private BroadcastReceiver finishReceiver = null;
    /**
     * Static so other components can ask through isInFront whether this screen is in front; it is
     * shared by all instances, so the last onPause or onResume wins. (Activity's own final
     * isResumed() leaves that name to the instance.)
     */
    private static boolean resumed = false;
    
    private static void setResumed(boolean resumed) {
        Wait4SmsecActivity.resumed = resumed;
    }
    
    public static boolean isInFront() {
        return resumed;
    }
    
    @Override
    public void onBackPressed() {
        // ignore back
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which follows, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.wait4smsecactivity);
        // The first argument holds the flags and the second is the mask, so both list the same
        // four: show when locked, full screen, turn the screen on and dismiss the keyguard.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        finishReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                // The check prevents a second finish when both actions arrive before the activity
                // is gone.
                if (!Wait4SmsecActivity.this.isFinishing()) {
                    Wait4SmsecActivity.this.finish();
                }
            }
        };

        // if another app than smsec is being unlocked, change text to match
        if ((getIntent() != null) && getIntent().hasExtra("package") && !("com.dalvavio.smsec".equals(getIntent().getStringExtra("package")))) {
            TextView headerLabel = findViewById(R.id.headerLabel);
            if (headerLabel != null) {
                headerLabel.setText(R.string.apm_blockscreen_header_smc);
            }

            TextView messageLabel = findViewById(R.id.messageLabel);
            if (messageLabel != null) {
                messageLabel.setText(R.string.apm_blockscreen_desc_smc);
            }
        }
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("Watchdog_stopped");
        filter.addAction("Watchdog_started");
        // Only senders holding com.dalvavio.smsec.PERMISSION can close this screen.
        registerReceiver(finishReceiver, filter, "com.dalvavio.smsec.PERMISSION", null);
    }
    
    @Override
    public void onDestroy() {      
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause() {
        setResumed(false);
        super.onPause();
    }
    
    @Override
    public void onResume() {
        setResumed(true);
        super.onResume();
    }
}
