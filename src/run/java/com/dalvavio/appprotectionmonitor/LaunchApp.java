/*
 * Runs the app's real start path under Robolectric and prints each step instead of asserting. It
 * resolves the launcher activity through the package manager and builds it with setup. It then
 * takes the service start that activity queued, drives that service by hand and lists the service
 * starts it made. A final stop command shows whether the service stopped itself.
 */
package com.dalvavio.appprotectionmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would: the launcher activity from the manifest, then
 * the service start it asks for, and prints what happened. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up the way the home screen does, so a change of launcher
        // in the manifest is followed without editing this class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Launcher finished: " + activity.isFinishing());

        // Robolectric records startService calls instead of running them. This takes the first one
        // queued, and the next line fails if the launcher queued none.
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("Service start asked for: " + start);
        Service service = Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start).create().get();
        // buildService with create does not deliver a start command, so onStartCommand is called
        // here directly with start id 1.
        service.onStartCommand(start, 0, 1);
        System.out.println("Activity it opened: " + shadowOf(app).getNextStartedActivity());
        // A wall-clock wait that lets the service's background work run before the queued starts
        // are read.
        Thread.sleep(1500);
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            System.out.println("Watchdog started: " + i.getComponent().flattenToShortString() + " " + i.getAction());
        }
        // A bare intent with the Stop_MonitorService action is enough, because onStartCommand is
        // called directly.
        service.onStartCommand(new Intent("Stop_MonitorService"), 0, 2);
        System.out.println("Monitor stopped: " + shadowOf(service).isStoppedBySelf());
    }
}
