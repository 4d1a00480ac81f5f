/*
 * Checks the monitor app's Android entry points under Robolectric by reading the starts they
 * record rather than any real system effect. It covers the unlock receiver registered at app
 * start, the launcher activity, the boot receiver, the service's StartApps command, the watchdog
 * guard, device admin removal and the battery optimization prompt. Helpers make ActivityManager
 * report MonitorService as running and toggle the battery exemption in PowerManager. Each test
 * then pops recorded service and activity starts in the order they happened.
 */
package com.dalvavio.appprotectionmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes ActivityManager report MonitorService as the only running service, so checks against
     * the running list treat the monitor as already started.
     */
    private void setMonitorRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MonitorService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));
    }

    /**
     * Sets whether PowerManager reports this package as exempt from battery optimizations.
     */
    private void setExempt(boolean exempt) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    /**
     * Pops the oldest recorded service start and checks that it targets MonitorService with the
     * given action. It throws if nothing was started.
     */
    private void assertMonitorStarted(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    @Test
    public void appStartRegistersUnlockReceiverAndLauncherStartsMonitor() {
        boolean unlockRegistered = false;
        // Looks through the registered receivers for a BootReceiver whose filter lists
        // ACTION_USER_PRESENT, the unlock broadcast.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            unlockRegistered |= w.broadcastReceiver instanceof BootReceiver && w.intentFilter.hasAction(Intent.ACTION_USER_PRESENT);
        }
        assertTrue(unlockRegistered);

        // create alone is enough: the launcher starts the monitor and finishes itself during
        // onCreate.
        Activity launcher = Robolectric.buildActivity(StartMonitorActivity.class).create().get();
        assertTrue(launcher.isFinishing());
        assertMonitorStarted("Start_MonitorService");
        // Without the requestPermission extra, no activity is started at all.
        assertNull("no exemption prompt without requestPermission", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launcherAsksForExemptionOnlyWhenRequestedAndStartsNothingWhileRunning() {
        // With the monitor already running, the launcher only asks for the exemption and starts no
        // service.
        setMonitorRunning();
        Intent intent = new Intent(app, StartMonitorActivity.class).putExtra("requestPermission", true);
        Robolectric.buildActivity(StartMonitorActivity.class, intent).create();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        // The prompt names this app through a package: data URI.
        assertEquals("package:" + app.getPackageName(), prompt.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        setExempt(true);
        // Once the app is exempt, the same extra no longer opens the prompt.
        Robolectric.buildActivity(StartMonitorActivity.class, intent).create();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootAndUnlockStartTheMonitorUnlessRunning() {
        // A real broadcast, delivered by idling the main looper, reaches every receiver registered
        // for unlock.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertMonitorStarted("Start_MonitorService");
        // The clear drops the extra start left by the second receiver, so the direct calls below
        // are checked one at a time.
        shadowOf(app).clearStartedServices(); // the manifest's receiver got it too

        // A direct onReceive call bypasses broadcast delivery, so each call records at most one
        // start.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertMonitorStarted("Start_MonitorService");

        setMonitorRunning();
        // With the monitor running, no start is recorded at all, not even a second one.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startAppsSendsActivationToInstalledAppsOnly() {
        // Only the smsec package is installed. The mobilecontrol package stays unknown, which the
        // bindActivationService check at the end relies on.
        PackageInfo smsec = new PackageInfo();
        smsec.packageName = "com.dalvavio.smsec";
        shadowOf(app.getPackageManager()).installPackage(smsec);
        final List<Message> received = new ArrayList<>();
        // Collects whatever the service sends over the activation binder. Each message is copied
        // because the original is recycled once handleMessage returns.
        Messenger activation = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        Intent bind = new Intent("com.dalvavio.cloud.action.ACTIVATION").setPackage("com.dalvavio.smsec");
        // Routes a bindService call for the activation action in the smsec package to this
        // handler's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.dalvavio.smsec", "Activation"), activation.getBinder());

        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        // StartApps is a one-shot command, so the service asks not to be restarted after it.
        assertEquals(android.app.Service.START_NOT_STICKY,
                service.onStartCommand(new Intent("StartApps"), 0, 1));
        // Idling runs the service connection callback and then the message delivery on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one message arrives, with what set to 6 and this app's package name under the
        // ActivationData key.
        assertEquals(1, received.size());
        assertEquals(6, received.get(0).what);
        assertEquals(app.getPackageName(), received.get(0).getData().getString("ActivationData"));
        // Binding to a package that is not installed is refused and leaves no bound connection.
        assertFalse(new AppStarter(app).bindActivationService("com.dalvavio.mobilecontrol.client.android"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void watchdogGuardStartsAppsOrHandsToLauncherWithoutExemption() {
        // Without an exemption, the guard starts no service and opens the launcher instead, with
        // FLAG_ACTIVITY_NEW_TASK, which a start from a receiver's context needs.
        WatchDogWakeReceiverGuard guard = new WatchDogWakeReceiverGuard();
        guard.onReceive(app, new Intent());
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(StartMonitorActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedService());

        setExempt(true);
        guard.onReceive(app, new Intent());
        // Exempt and with the monitor not running, the guard starts the monitor with StartApps.
        assertMonitorStarted("StartApps");

        setMonitorRunning();
        guard.onReceive(app, new Intent());
        // With the monitor running, the guard starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void decoActionRemovesDeviceAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, APMonitorDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        // A different action leaves the admin active.
        new DecoReceiver().onReceive(app, new Intent("other"));
        assertTrue(dpm.isAdminActive(admin));
        // Only a broadcast with the deco action, limited to this package, removes the admin once
        // the looper runs.
        app.sendBroadcast(new Intent("com.dalvavio.smsec.action.management.deco").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void batteryWhitelistActivityPromptsAndReturnsTheAnswer() {
        ActivityController<RequestBatteryWhitelistActivity> controller = Robolectric.buildActivity(RequestBatteryWhitelistActivity.class).create();
        RequestBatteryWhitelistActivity activity = controller.get();
        // The activity starts the exemption prompt for a result during onCreate.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        // The activity finishes and passes the answer through unchanged: RESULT_OK here, and
        // RESULT_CANCELED in the second case.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = Robolectric.buildActivity(RequestBatteryWhitelistActivity.class).create().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Clears earlier recorded starts. Once exempt, the activity prompts nothing and finishes
        // straight away with RESULT_OK.
        shadowOf(app).clearNextStartedActivities();
        setExempt(true);
        activity = Robolectric.buildActivity(RequestBatteryWhitelistActivity.class).create().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
