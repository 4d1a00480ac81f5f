package com.dalvavio.appprotectionmonitorlib;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

/**
 * This activity is opened if the administrator privilege is not assigned.
 */
public class TriggerDeviceAdminActivity extends Activity {

    /**
     * Static, so the guard is shared by every instance of this activity in the process, and it
     * persists when the activity is recreated.
     */
    private static int requestCount = 0;

    /**
     * Opens a dialog to grant administrator privilege to App Protect.
     *
     * @param receiverName    ComponentName of the device admin receiver
     * @param explanationText Text shown in the administrator privilege dialog
     */
    private void requestDeviceAdmin(final ComponentName receiverName, final int explanationText) {
        // onStart runs again when the admin dialog closes. This stops a second dialog from opening
        // until onActivityResult resets the count.
        if (requestCount > 0) return;
        String explanation = getApplicationContext().getString(explanationText);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, receiverName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        startActivityForResult(intent, 1);
        requestCount++;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset on any result, whether granted or refused, so that a later launch can prompt
        // again.
        requestCount = 0;
        finish();
    }

    @Override
    protected void onStart() {
        // The launching intent must carry both extras.
        ComponentName receiverName = getIntent().getExtras().getParcelable("receiverName");
        int explanationText = getIntent().getExtras().getInt("explanationtext");

        requestDeviceAdmin(receiverName, explanationText);
        super.onStart();
    }
}
