package com.dalvavio.appprotectionmonitorlib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Base class of a service used in every monitored application. It is used to:
 * <ul><li>wait for 1 sec before starting the ProtectionMonitor.</li>
 * <li>start the ProtectionMonitor </li>
 * <li>prompt for TriggerDeviceAdminActivity.</li>
 * </ul>
 */
public abstract class MonitorService extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // A null intent arrives when the system recreates this sticky service. In that case
        // nothing is done.
        if (intent != null) {
            String action = intent.getAction();
            // Start intents must carry an action.
            if (action.equals("Start_MonitorService")) {
                Bundle extras = intent.getExtras();

                // Set before the thread starts, so that onServiceStart can read the package name
                // from these extras.
                ProtectionMonitor.getInstance(getApplicationContext()).setExtras(extras);
                // Runs on its own thread because the watchdog loop blocks.
                new DelayedStartThread().start();

                // The admin prompt repeats on every start while the admin component is inactive.
                if (!isAdminActive()) {
                    // Prompt admin user
                    String packageName = null;
                    if (extras != null) {
                        packageName = extras.getString("packageName");
                    }
                    // Same default package that ProtectionMonitor uses.
                    if (packageName == null) packageName = "com.dalvavio.smsec";
                    launchAdminActivity(packageName);
                } else {
                    onAdminActive(getApplicationContext());
                }
            } else if (action.equals("Stop_MonitorService")) {
                // START_NOT_STICKY keeps the system from recreating the service after an explicit
                // stop.
                ProtectionMonitor.getInstance(this).stopService(this);
                return Service.START_NOT_STICKY;
            } else if (action.equals("StartApps")) {
                onStartApps();
                return Service.START_NOT_STICKY;
            }

        }
        // START_STICKY means the service is recreated after being killed, and it then receives a
        // null intent.
        return Service.START_STICKY;
    }

    /**
     * Override to do stuff when the StartApps action is received.
     */
    public void onStartApps() {
    }

    private void showNotification(Intent intent) {
        // FLAG_CANCEL_CURRENT replaces an earlier pending intent, so the current extras are
        // delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = getString(getTitleId());
        CharSequence text = getApplicationContext().getText(getTextId());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        mBuilder.setContentText(text);
        mBuilder.setContentTitle(title);
        mBuilder.setSmallIcon(getIconId());
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id, so repeated prompts replace the notification instead of stacking.
        mNotificationManager.notify(37043713, mBuilder.build());
    }

    /**
     * Launches the admin activity directly or shows a notification for it.
     */
    private void launchAdminActivity(String packageName) {
        Intent intent = new Intent(this, TriggerDeviceAdminActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("receiverName", getAdminComponent());
        intent.putExtra("explanationtext", getExplanationTextId());
        // Only the default package opens the activity directly. Other packages post a notification
        // for the user to tap.
        if (packageName.equals("com.dalvavio.smsec"))
            startActivity(intent);
        else
            showNotification(intent);
    }

    /**
     * Will be called when admin activity is active
     * Override to do stuff
     */
    protected void onAdminActive(Context context) {
    }

    /**
     * Check if the admin component is active.
     *
     * @return true if the application is active
     */
    private boolean isAdminActive() {
        DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // check if our admin component is active
        return policyManager.isAdminActive(getAdminComponent());
    }

    /**
     * Get ComponentName of the device admin receiver
     *
     * @return ComponentName of the device admin receiver
     */
    public abstract ComponentName getAdminComponent();

    public abstract int getExplanationTextId();

    public abstract int getTitleId();

    public abstract int getTextId();

    public abstract int getIconId();

    /**
     * Private thread, waits one second, clears the stopped flag and then calls
     * {@link ProtectionMonitor#onServiceStart(Service)}.
     */
    private class DelayedStartThread extends Thread {
        @Override
        public void run() {
            try {
                // An interrupted sleep is only logged, and the monitor starts anyway.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("AppPRotect", "Sleep interrupted", e);
            }
            // Clears a stop left by an earlier Stop_MonitorService, so the watchdog loop runs.
            ProtectionMonitor.getInstance(getApplicationContext()).setStopped(false);
            ProtectionMonitor.getInstance(getApplicationContext()).onServiceStart(MonitorService.this);
        }
    }
}
