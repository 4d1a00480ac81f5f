/*
 * Drives the requirement wizard activity end to end under Robolectric. Each test builds a model of
 * an EULA, two runtime permissions and two one-entry settings lists, then launches the wizard and
 * clicks through its screens. It answers permission requests and flips app-op modes in place of
 * the user. App-op modes and shared preferences carry state between steps, so a pause and resume
 * is what makes the wizard re-check them. Tests also cover declining, back, fallback screens for
 * unresolvable settings intents, and restoring the model from saved state.
 */
package com.dalvavio.smsec.core.resources.apprequirements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import app.lib.core.base.resources.R;

@RunWith(RobolectricTestRunner.class)
public class RequirementWizardTest {
    /**
     * App-op names whose mode decides whether each settings requirement counts as met.
     */
    private static final String OVERLAY = "android:system_alert_window";
    private static final String WRITE_SETTINGS = "android:write_settings";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The write-settings requirement passes -1 and a null fallback action. The overlay requirement
     * gives a fourth text id and the application settings screen as its fallback, and later tests
     * rely on both differences.
     */
    private static RequirementWizardModel model(boolean tracking, boolean cancelable) {
        return new RequirementWizardModel(new EulaRequirement("https://docs.vendor.example/eula", tracking), R.string.menu_help,
                Arrays.asList(new PermissionRequirement(true, Manifest.permission.CAMERA), new PermissionRequirement(false, Manifest.permission.READ_CONTACTS)),
                Collections.singletonList(new SettingsRequirement(WRITE_SETTINGS, R.string.menu_help, R.string.loading, -1,
                        R.string.wizard_start, Settings.ACTION_MANAGE_WRITE_SETTINGS, null)),
                Collections.singletonList(new SettingsRequirement(OVERLAY, R.string.menu_help, R.string.loading, R.string.loading,
                        R.string.wizard_start, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_SETTINGS)), cancelable);
    }

    private ActivityController<RequirementWizardActivity> start(RequirementWizardModel model) {
        // The model travels as an extra under this key; an intent without it makes the activity
        // throw, as the last test shows.
        Intent intent = new Intent(app, RequirementWizardActivity.class).putExtra("PermissionWizard_BUNDLE_KEY", model);
        return Robolectric.buildActivity(RequirementWizardActivity.class, intent).setup();
    }

    private void setMode(String appOp, int mode) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(appOp, Process.myUid(), app.getPackageName(), mode);
    }

    private void allow(String appOp) {
        setMode(appOp, AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Resets both app ops so each test starts with both settings requirements unmet and grants
     * only what it allows itself.
     */
    @Before
    public void settingsNotYetGranted() {
        setMode(WRITE_SETTINGS, AppOpsManager.MODE_DEFAULT);
        setMode(OVERLAY, AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Registers a settings screen for exactly this intent, data included, so the wizard finds it
     * resolvable; without it the wizard goes to the fallback action.
     */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = intent.getAction();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Clicks start, checks that exactly the expected permissions were requested in that order, and
     * grants them before delivering the result, so the wizard sees them granted when it re-checks.
     */
    private static void answer(ActivityController<RequirementWizardActivity> wizard, String... expected) throws InterruptedException {
        RequirementWizardActivity activity = wizard.get();
        activity.findViewById(R.id.wizard_start).performClick();
        assertArrayEquals(expected, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(expected);
        Thread.sleep(250);
        activity.onRequestPermissionsResult(34, expected, new int[]{0});
    }

    @Test
    public void flowGoesEulaPermissionsSettingsThenFinishes() throws InterruptedException {
        ActivityController<RequirementWizardActivity> wizard = start(model(true, false));
        RequirementWizardActivity activity = wizard.get();
        assertEquals("https://docs.vendor.example/eula", shadowOf((WebView) activity.findViewById(R.id.eula_webview)).getLastLoadedUrl());
        ((SwitchCompat) activity.findViewById(R.id.eula_tracking_setting)).setChecked(true);
        // Accepting with the switch on stores the tracking choice in the model's preferences,
        // where later starts read it back.
        activity.findViewById(R.id.eula_accept).performClick();
        assertTrue(RequirementWizardModel.preferences(app).getBoolean("eula_tracking_accepted", false));

        assertEquals(2, ((ListView) activity.findViewById(R.id.permissionsOverviewListView)).getAdapter().getCount());
        answer(wizard, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        assertEquals(app.getString(R.string.wizard_start), ((Button) activity.findViewById(R.id.wizard_start)).getText().toString());
        activity.findViewById(R.id.wizard_start).performClick();
        // Once both permissions are granted, the next click starts the write-settings action for a
        // result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        allow(WRITE_SETTINGS);
        // Allowing the app op alone changes nothing; the pause and resume makes the wizard
        // re-check and move to the overlay step. That step shows its second long text because the
        // requirement supplies an id instead of -1.
        wizard.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.requirement_long_text_2).getVisibility());
        // The overlay action carries this app's package URI, so only an intent with that data
        // resolves.
        resolvable(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName())));
        activity.findViewById(R.id.wizard_start).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        allow(OVERLAY);
        wizard.pause().resume();
        assertTrue(activity.isFinishing());
        // A new wizard with the same model finishes at once, because the EULA acceptance, the
        // permissions and the app-op modes all persist.
        assertTrue(start(model(true, false)).get().isFinishing());
    }

    @Test
    public void eulaWithoutTrackingHidesSwitchAndDeclineExits() {
        RequirementWizardActivity activity = start(model(false, true)).get();
        assertEquals(View.GONE, activity.findViewById(R.id.eula_tracking_setting).getVisibility());
        activity.findViewById(R.id.eula_decline).performClick();
        assertTrue(activity.isFinishing());
        // Declining left the EULA unaccepted, so it is shown again. Accepting without tracking
        // writes no tracking key and opens the permission overview.
        activity = start(model(false, true)).get();
        activity.findViewById(R.id.eula_accept).performClick();
        assertFalse(RequirementWizardModel.preferences(app).contains("eula_tracking_accepted"));
        assertTrue(activity.findViewById(R.id.permissionsOverviewListView).isShown());
    }

    @Test
    public void optionalPermissionAnsweredAtOnceWarnsAndOpensAppSettings() {
        // Accepting the EULA directly skips its screen; with CAMERA granted, only the contacts
        // permission is left to request.
        new EulaRequirement(null, false).accept(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RequirementWizardActivity activity = start(model(false, false)).get();
        activity.findViewById(R.id.wizard_start).performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // -1 is PERMISSION_DENIED, the answer for a request the user declines.
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        // The warning dialog is posted to the main looper, so the looper must be idled before the
        // dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
    }

    @Test
    public void settingsFallBackToOtherScreensThenToast() {
        new EulaRequirement(null, false).accept(app);
        // With both permissions granted and write settings allowed, the overlay requirement is the
        // only pending step.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        allow(WRITE_SETTINGS);
        RequirementWizardActivity activity = start(model(false, false)).get();
        // Only the fallback screen resolves, not the overlay action with package data, so the
        // click starts the fallback.
        resolvable(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
        activity.findViewById(R.id.wizard_start).performClick();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // This overlay requirement has no fallback, so the click ends on the generic settings
        // screen.
        activity = start(new RequirementWizardModel(null, R.string.menu_help, Collections.<PermissionRequirement>emptyList(),
                Collections.<SettingsRequirement>emptyList(), Collections.singletonList(new SettingsRequirement(OVERLAY, R.string.menu_help,
                R.string.loading, -1, R.string.wizard_start, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, null)), false)).get();
        activity.findViewById(R.id.wizard_start).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The generic screen was started although nothing resolves it. Once checkActivities makes
        // unresolvable starts throw, the same click shows the no-settings toast instead.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.wizard_start).performClick();
        assertEquals(app.getString(R.string.no_settings_activity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDeniesAndDismissesPendingSoTheyAreNotAskedAgain() {
        new EulaRequirement(null, false).accept(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Back on the permission overview finishes the wizard and marks what is still pending as
        // answered.
        RequirementWizardActivity activity = start(model(false, false)).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A freshly built model is checked, so these results come from state the back press
        // persisted, not from the finished activity.
        RequirementWizardModel model = model(false, false);
        assertTrue(model.arePermissionRequirementsMet(app) && model.areSettingsMet(app));
        assertFalse(model.areLegacySettingsMet(app));
    }

    @Test
    public void recreatedActivityRestoresModelAndStartWithoutModelThrows() {
        new EulaRequirement(null, false).accept(app);
        Bundle saved = new Bundle();
        start(model(false, false)).saveInstanceState(saved);
        // The restored activity's intent has no model extra, so it must take the model from the
        // saved bundle.
        RequirementWizardActivity restored = Robolectric.buildActivity(RequirementWizardActivity.class, new Intent()).setup(saved).get();
        assertTrue(restored.findViewById(R.id.permissionsOverviewListView).isShown());
        try {
            // With no model in either the intent or saved state, creation throws
            // IllegalStateException, and fail() runs only if it does not.
            Robolectric.buildActivity(RequirementWizardActivity.class, new Intent().putExtra("other", 1)).setup();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Wizard must not be null false false false true false", e.getMessage());
        }
    }
}
