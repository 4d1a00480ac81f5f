/*
 * On receiving its one matching broadcast action, removes this app's own admin receiver from the
 * active device administrators. This revokes its device-admin rights; any other action, or an
 * intent with no action, is ignored.
 */
package com.dalvavio.appprotectionmonitor.service;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for "com.dalvavio.smsec.action.management.deco"
 */
public class DecoReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, final Intent intent) {

        String action = intent.getAction();
        if ((action != null) && action.equals("com.dalvavio.smsec.action.management.deco")) {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            ComponentName adminComponent = new ComponentName(context, APMonitorDeviceAdminReceiver.class);
            devicePolicyManager.removeActiveAdmin(adminComponent);
        }
    }
}
