/*
 * Drives the library's monitor service, ProtectionMonitor's watchdog, the device admin prompt and
 * the block screen under Robolectric. Real sleeps are used because the watchdog runs on its own
 * thread with delays of about one second. Each test gets a fresh service from the field
 * initializer. The @After method ends the watchdog through its stop flag and the lock screen
 * signal, then clears the static ProtectionMonitor instance so the next test starts clean.
 * nextProtectServiceStart drains recorded service starts until it finds the protect engine
 * service.
 */
package com.dalvavio.appprotectionmonitorlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dalvavio.appprotectionmonitor.R;
import com.dalvavio.appprotectionmonitor.service.APMonitorDeviceAdminReceiver;
import com.dalvavio.appprotectionmonitorlib.ui.Wait4SmsecActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private static final String PROTECT_SERVICE = "com.dalvavio.appprotectengine.service.AppProtectService";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so each test builds its own service.
     * create runs onCreate but delivers no start command.
     */
    private final com.dalvavio.appprotectionmonitor.service.MonitorService service =
            Robolectric.buildService(com.dalvavio.appprotectionmonitor.service.MonitorService.class).create().get();

    @After
    public void stopWatchdog() throws InterruptedException {
        // The wait must come first: if the stop flag were set before the delayed start ran, that
        // start would clear it again.
        Thread.sleep(1100); // a delayed start clears the stop flag after one second
        ProtectionMonitor.getInstance(app).setStopped(true);
        // Releasing the signal wakes a watchdog blocked on the lock screen so it can see the stop
        // flag and end; the next sleep gives it time to do so.
        ProtectionMonitor.lockScreenSignal.release();
        Thread.sleep(1100);
        // Resets the singleton by reflection so getInstance builds a new monitor that keeps
        // nothing from this test.
        ReflectionHelpers.setStaticField(ProtectionMonitor.class, "instance", null);
    }

    /**
     * Sends an action intent, with the watched package in the packageName extra when one is given,
     * and returns the service's restart mode.
     */
    private int start(String action, String packageName) {
        Intent intent = new Intent(action);
        if (packageName != null) {
            intent.putExtra("packageName", packageName);
        }
        return service.onStartCommand(intent, 0, 1);
    }

    private Intent nextProtectServiceStart() {
        // Skips starts of other services and returns the first protect service start, or null once
        // the recorded starts run out.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (PROTECT_SERVICE.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void startRestartsProtectServiceOfTheNamedPackageAfterOneSecond() throws InterruptedException {
        // Start is sticky. Right after it nothing has been restarted; after 1.7 s the watchdog has
        // started the named package's protect service with Restart_CpService.
        assertEquals(Service.START_STICKY, start("Start_MonitorService", "com.dalvavio.mobilecontrol.client.android"));
        assertNull(nextProtectServiceStart());
        Thread.sleep(1700);
        Intent restart = nextProtectServiceStart();
        assertEquals("com.dalvavio.mobilecontrol.client.android", restart.getComponent().getPackageName());
        assertEquals("Restart_CpService", restart.getAction());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = restart.getComponent();
        // Once ActivityManager lists that service as running, starts from the round in progress
        // are cleared, and the following 1.1 s must record none.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Thread.sleep(1100);
        shadowOf(app).clearStartedServices();
        Thread.sleep(1100);
        assertNull("no restart while it runs", nextProtectServiceStart());
    }

    @Test
    public void screenOffWaitsForUnlockThenWatchesTheDefaultPackage() throws InterruptedException {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen off, the watchdog waits and starts nothing for 1.5 s.
        shadowOf(pm).setIsScreenOn(false);
        start("Start_MonitorService", null);
        Thread.sleep(1500);
        assertNull(nextProtectServiceStart());

        shadowOf(pm).setIsScreenOn(true);
        // An unlock broadcast with the screen on wakes it. Without a packageName extra, it watches
        // com.dalvavio.smsec.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000);
        assertEquals("com.dalvavio.smsec", nextProtectServiceStart().getComponent().getPackageName());
    }

    @Test
    public void stopEndsWatchdogAndService() throws InterruptedException {
        start("Start_MonitorService", null);
        Thread.sleep(1300);
        // Stop returns not-sticky and calls stopSelf. After starts from the round in progress are
        // cleared, no more restarts arrive.
        assertEquals(Service.START_NOT_STICKY, start("Stop_MonitorService", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
        Thread.sleep(1200);
        shadowOf(app).clearStartedServices();
        Thread.sleep(1200);
        assertNull(nextProtectServiceStart());
    }

    @Test
    public void inactiveAdminOpensPromptForDefaultPackageAndNotifiesForOthers() {
        // With no device admin active, the default package makes the service open
        // TriggerDeviceAdminActivity directly, with the receiver component and the explanation
        // text id as extras.
        start("Start_MonitorService", null);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(TriggerDeviceAdminActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(new ComponentName(app, APMonitorDeviceAdminReceiver.class), prompt.getParcelableExtra("receiverName"));
        assertEquals(R.string.explain_device_admin, prompt.getIntExtra("explanationtext", 0));

        // Any other package gets notification 37043713 instead of the activity, and its content
        // intent opens the same activity.
        start("Start_MonitorService", "com.dalvavio.mobilecontrol.client.android");
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(nm).getNotification(37043713);
        assertEquals(app.getString(R.string.ap_enable_notify_device_admin), shadowOf(notification).getContentTitle());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TriggerDeviceAdminActivity.class.getName(), opened.getComponent().getClassName());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, APMonitorDeviceAdminReceiver.class));
        // Notifications are cleared first so an old one can't pass the check. With the admin
        // active, neither the prompt nor the notification appears.
        nm.cancelAll();
        start("Start_MonitorService", "com.dalvavio.mobilecontrol.client.android");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(nm).getNotification(37043713));
    }

    @Test
    public void triggerDeviceAdminAsksOnceAndFinishesOnResult() {
        Intent intent = new Intent(app, TriggerDeviceAdminActivity.class)
                .putExtra("receiverName", new ComponentName(app, APMonitorDeviceAdminReceiver.class))
                .putExtra("explanationtext", R.string.explain_device_admin);
        ActivityController<TriggerDeviceAdminActivity> controller = Robolectric.buildActivity(TriggerDeviceAdminActivity.class, intent).setup();
        Activity activity = controller.get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        // The add-admin request carries the explanation as resolved text, not as the resource id.
        assertEquals(app.getString(R.string.explain_device_admin), ask.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // Stopping and restarting the activity must not ask a second time. Only the result
        // finishes it, even a cancel.
        controller.pause().stop().restart().start();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockScreenShowsTextsSwallowsBackAndClosesOnWatchdogBroadcast() {
        shadowOf(app).grantPermissions("com.dalvavio.smsec.PERMISSION");
        ActivityController<Wait4SmsecActivity> controller = Robolectric.buildActivity(Wait4SmsecActivity.class).setup();
        Wait4SmsecActivity activity = controller.get();
        // The header comes from resources, the action bar is hidden, and isInFront is true while
        // the screen is resumed.
        assertEquals(app.getString(R.string.apm_blockscreen_header), ((TextView) activity.findViewById(R.id.headerLabel)).getText().toString());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(Wait4SmsecActivity.isInFront());
        // Back is swallowed both ways: onBackPressed does nothing and onKeyDown returns true, so
        // the activity keeps running.
        activity.onBackPressed();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // The Watchdog_stopped broadcast closes the screen, and after pause isInFront turns false.
        app.sendBroadcast(new Intent("Watchdog_stopped"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause();
        assertFalse(Wait4SmsecActivity.isInFront());

        // With the package extra set to the mobilecontrol client, the message label shows the
        // description text meant for that package.
        Intent smc = new Intent(app, Wait4SmsecActivity.class).putExtra("package", "com.dalvavio.mobilecontrol.client.android");
        activity = Robolectric.buildActivity(Wait4SmsecActivity.class, smc).setup().get();
        assertEquals(app.getString(R.string.apm_blockscreen_desc_smc), ((TextView) activity.findViewById(R.id.messageLabel)).getText().toString());
    }
}
