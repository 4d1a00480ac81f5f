package com.dalvavio.appprotectionmonitorlib;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class used in MonitorService.
 * Watches the AppProtectService of a monitored package and restarts it when it is not running,
 * checking about once a second while the screen is on.
 */
public final class ProtectionMonitor {
    private final Context context;
    private static ProtectionMonitor instance = null;

    private boolean stopped = false;
    private Boolean started = false;
    private Bundle extras;

    /**
     * Starts with no permits, so acquire blocks until UserPresentReceiver releases one on unlock.
     */
    public static final Semaphore lockScreenSignal = new Semaphore(0);
    /**
     * Released by onServiceStart when a watchdog is already running. This ends the current
     * one-second wait early.
     */
    private static final Semaphore watchdogSignal = new Semaphore(0);


    private ProtectionMonitor(Context context) {
        this.context = context;
    }

    /**
     * The first context passed is kept. Contexts passed in later calls are ignored.
     */
    public static synchronized ProtectionMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ProtectionMonitor(context);
        }
        return instance;
    }

    /**
     * Start AppProtectService in the {@code packageName} with {@code extras} in a bundle.
     */
    public static void startProtectService(Context context, String packageName, Bundle extras) {

        Intent serviceIntent = new Intent();
        serviceIntent.setAction("Restart_CpService");
        serviceIntent.setClassName(packageName, "com.dalvavio.appprotectengine.service.AppProtectService");

        if (extras != null) {
            serviceIntent.putExtras(extras);
        }
        try {
            // A null result means the service was not found. Exceptions are caught so that the
            // watchdog loop keeps running.
            ComponentName cn = context.startService(serviceIntent);
            if (cn != null) {
                Log.i("AppProtection", "Successfully started App Protection Service. " + cn.getClassName());
            } else {
                Log.e("AppProtection", "Start App Protection Service failed in package " + packageName);
            }
        } catch (Exception e) {
            Log.e("AppProtection", "Start App Protection Service failed in package " + packageName, e);
        }
    }

    /**
     * Runs the watchdog in the calling thread until the monitor is stopped.
     * The watchdog checks if AppProtectService is running in the given package and
     * starts it if it's not running.
     *
     * @param packageName package for which to start the service
     */
    private void startWatchdog(final String packageName) {

        Log.i("AppProtection", "Start watchdog for pkg " + packageName);
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Read through the synchronized accessor so that a stop set from another thread is
            // seen.
            while (isStopped() == false) {
                if (pm.isScreenOn()) {
                    if (isServiceRunning(context, packageName, "com.dalvavio.appprotectengine.service.AppProtectService") == false) {
                        Log.i("AppProtection", "Restart App Protection Service for" + packageName);
                        startProtectService(context, packageName, extras);
                    }
                } else {
                    // While the screen is off, this blocks until unlock, and no service checks
                    // happen in that time.
                    waitForUserPresent();
                }
                // Waits up to 1000 ms. A permit ends the wait early, and either way the loop
                // checks again.
                if (watchdogSignal.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                    //Restart requested
                    Log.d("AppProtection", "restart");
                }
            }
        } catch (InterruptedException ie) {
            Log.e("AppProtection", "Loop for getting running task throws an exception: ", ie);
            startWatchdog(packageName); //restart watchdog
        }
        Log.d("AppProtection", "Leave watchdog");
        // Cleared so that a later onServiceStart runs a new watchdog instead of only signalling.
        setStarted(false);
    }

    /**
     * Determine if a service is running or not.
     *
     * @param context   Context
     * @param pkg       Package which is running
     * @param className Name of class which is running in the Package
     * @return true if the service is running
     */
    public static boolean isServiceRunning(Context context, String pkg, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service. Both package and class must match, so the
        // same class in another package does not count.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (pkg.equals(serviceInfo.service.getPackageName()) && className.equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static class UserPresentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                lockScreenSignal.release();
            }
        }
    }

    private void waitForUserPresent() throws InterruptedException {
        Log.d("AppProtection", "Lock Screen Displayed");
        // Drops permits left from earlier unlocks, so acquire waits for the next unlock.
        lockScreenSignal.drainPermits();
        BroadcastReceiver broadcastReceiver = new UserPresentReceiver();
        // The receiver is registered only for the duration of this wait.
        context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        lockScreenSignal.acquire();
        context.unregisterReceiver(broadcastReceiver);
        Log.d("APPPROTECT", "Lock screen  removed");

    }

    /**
     * Save {@code started} and return old value;
     */
    public synchronized Boolean testAndSetStarted() {
        // Only the caller that flips the flag gets false. Every other caller gets true until
        // setStarted(false).
        if (!started) {
            started = true;
            return false;
        } else
            return started;
    }

    /**
     * If not already started (synchronized with other callers of this method),
     * this will run the watchdog in this thread.
     */
    public void onServiceStart(Service service) {

        // The watchdog blocks this thread, so this method returns only once that watchdog stops.
        if (testAndSetStarted()) //Watchdog already started
        {
            watchdogSignal.release(); //Signal - restart
        } else {

            // Execute the watchdog only in the called application.
            String packageName = null;
            if (extras != null) {
                packageName = extras.getString("packageName");
            }
            if (packageName != null) {
                startWatchdog(packageName);
            } else {
                // Default package, used when extras are missing or lack "packageName".
                startWatchdog("com.dalvavio.smsec");
            }
        }
    }

    public synchronized void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public synchronized void setStarted(Boolean started) {
        this.started = started;
    }

    public synchronized void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Set stopped to true and stops the monitor service.
     */
    public void stopService(Service service) {
        // The flag is checked once per loop. A watchdog waiting at the lock screen sees it only
        // after the next unlock plus up to one second.
        setStopped(true);
        service.stopSelf();
    }

    public synchronized boolean isStopped() {
        return stopped;
    }
}
