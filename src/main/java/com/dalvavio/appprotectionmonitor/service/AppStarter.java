/*
 * Announces this app to the two companion packages named in startApps. It binds to each one's
 * activation service and, once connected, sends a message carrying this app's own package name,
 * then unbinds. startApps checks that each package is installed, and bindActivationService checks
 * again before binding. Each bind gets a fresh ActivationConnection whose onServiceConnected does
 * the send and the unbind.
 */
package com.dalvavio.appprotectionmonitor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class AppStarter {

    private final Context context;

    public AppStarter(Context context) {
        this.context = context;
    }

    public ServiceConnection createServiceConnection() {
        return new ActivationConnection();
    }

    /**
     * Returns true only when the package manager resolves the name; an unknown package throws
     * NameNotFoundException, which is caught and leaves the result false.
     */
    public boolean isPackageInstalled(String packagename) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packagename, PackageManager
                    .GET_META_DATA);
            if (info != null) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Each package is handled on its own, so one that is absent or fails to bind does not stop the
     * other from being contacted.
     */
    public void startApps() {
        Log.d("DalvavioAppStarter", "startApps");
        // send a "I am here" to the installed Dalvavio apps
        if (isPackageInstalled("com.dalvavio.mobilecontrol.client.android")) {
            bindActivationService("com.dalvavio.mobilecontrol.client.android");
        }
        if (isPackageInstalled("com.dalvavio.smsec")) {
            bindActivationService("com.dalvavio.smsec");
        }
    }

    public boolean bindActivationService(String pkgName) {
        boolean res = false;
        if (isPackageInstalled(pkgName)) {
            Log.d("DalvavioAppStarter", "send I am here to: " + pkgName);
            Intent bindIntent = new Intent("com.dalvavio.cloud.action.ACTIVATION").setPackage
                    (pkgName);
            try {
                // BIND_AUTO_CREATE starts the remote service if it is not running; a bind that
                // throws, for example for lack of permission, is logged and returns false.
                res = context.bindService(bindIntent, createServiceConnection(), Context.BIND_AUTO_CREATE);
            } catch (Exception e) { // May fail if no permission
                Log.w("DalvavioAppStarter", "No permission to send I am here\"" + pkgName + "\"", e);
            }
        }

        return res;
    }

    /**
     * A new instance is made per bind, so each connection can unbind exactly itself after its
     * single message.
     */
    private final class ActivationConnection implements ServiceConnection {

        /**
         * Called when connected to the activation service.
         */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {

            // Send the own package name to trigger an activation
            Bundle bundle = new Bundle();
            bundle.putString("ActivationData", context.getPackageName());
            Message msg = Message.obtain(null, 6);
            msg.setData(bundle);
            // The Messenger wraps the binder the service returned, so the remote service must
            // expose a Messenger-based binder for the send to arrive.
            Messenger messenger = new Messenger(service);
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Log.w("DalvavioAppStarter", "Unable to trigger activation.");
            }
            // Unbinds right after the one send, whether it succeeded or not, so no connection
            // stays open after the announcement.
            context.unbindService(this);
        }

        /**
         * Nothing to release here because the connection is already dropped after the first
         * message.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    }
}
