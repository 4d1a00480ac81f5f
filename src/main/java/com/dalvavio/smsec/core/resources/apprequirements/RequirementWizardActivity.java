/*
 * Walks the user through a RequirementWizardModel one step at a time: an optional EULA, ungranted
 * permissions, permission requirements, legacy settings and settings, and closes once all are met.
 * The model arrives serialized in the intent or in saved state under PermissionWizard_BUNDLE_KEY.
 * Every onResume runs checkEula, which shows the EULA or calls advanceWizard to draw the first
 * unmet step. The buttons on each step request permissions (code 34) or open settings (code 12),
 * and each return leads back to advanceWizard.
 */
package com.dalvavio.smsec.core.resources.apprequirements;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvavio.smsec.core.smsectrace.SmsecTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import app.lib.core.base.resources.R;
import app.lib.core.base.resources.dialog.WarningDialogFragment;
import app.lib.core.base.util.AppUtils;
import app.lib.core.base.util.PermissionUtils;

public final class RequirementWizardActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set in onCreate; every step method reads it, so it must be present before onResume runs
     * checkEula.
     */
    private RequirementWizardModel wizard;
    /**
     * Time of the latest permission request, which onRequestPermissionsResult uses to spot an
     * answer that came back too fast for a dialog.
     */
    private long permissionRequestTime;
    /**
     * Rebound by showOverview on each inflation, so the step methods that use these buttons must
     * run after showOverview.
     */
    private Button startButton;
    private Button denyButton;
    private Timer timer = null;


    /**
     * Switches the overview layout from the list to one requirement's title and descriptions; a
     * null requirement leaves the screen unchanged.
     */
    private void showRequirement(final SettingsRequirement requirement) {
        if (requirement == null) {
            return;
        }

        final TextView permissionsOverviewIntroduction = findViewById(R.id.permissionsOverviewIntroduction);
        permissionsOverviewIntroduction.setVisibility(View.INVISIBLE);
        // These shrunken heights don't carry into later list steps, because showOverview
        // re-inflates the layout before every step.
        permissionsOverviewIntroduction.setHeight(1);

        TextView permissionsListHeader = findViewById(R.id.permissionsListHeader);
        permissionsListHeader.setVisibility(View.INVISIBLE);
        permissionsListHeader.setHeight(1);

        findViewById(R.id.permissionsOverviewListView).setVisibility(View.GONE);

        findViewById(R.id.requirement_header).setVisibility(View.VISIBLE);
        findViewById(R.id.requirement_long_text).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.requirement_header)).setText(requirement.getTitle(getApplicationContext()));

        // A value of -1 means no description: the layout's own text stays, and the second
        // description view is hidden instead.
        if (requirement.getDescription(getApplicationContext()) != -1) {
            ((TextView) findViewById(R.id.requirement_long_text)).setText(requirement.getDescription(getApplicationContext()));
        }

        if (requirement.getSecondDescription(getApplicationContext()) != -1) {
            TextView longText = findViewById(R.id.requirement_long_text_2);
            longText.setVisibility(View.VISIBLE);
            longText.setText(requirement.getSecondDescription(getApplicationContext()));
        } else {
            findViewById(R.id.requirement_long_text_2).setVisibility(View.GONE);
        }
    }

    private void requestRuntimePermissions(final String[] permissions) {
        permissionRequestTime = System.currentTimeMillis();
        // Code 34 is one of the two codes onRequestPermissionsResult accepts, so the wizard
        // advances after the answer.
        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 34);
    }

    /**
     * Runs on every resume. With no EULA requirement, or with the EULA accepted, control passes to
     * advanceWizard; otherwise the EULA layout replaces the wizard.
     */
    private void checkEula() {
        if (wizard.getEulaRequirement() == null) {
            advanceWizard();
            return;
        }
        if (wizard.getEulaRequirement().isAccepted(getApplicationContext())) {
            advanceWizard();
        } else {
            showEula();
        }
    }

    private void acceptEula() {
        // The switch is in the EULA layout even when hidden, so this read works; its value is
        // stored only if tracking is offered.
        boolean eulaTrackingAccepted = ((SwitchCompat) findViewById(R.id.eula_tracking_setting)).isChecked();
        if (timer != null) {
            timer.cancel();
        }
        wizard.getEulaRequirement().accept(getApplicationContext());

        if (wizard.getEulaRequirement().hasTrackingOption(getApplicationContext())) {
            wizard.getEulaRequirement().setTrackingAccepted(this, eulaTrackingAccepted);
        }
        // The rerun of checkEula now finds the EULA accepted and advances to the permission and
        // settings steps.
        checkEula();
    }

    /**
     * Inflates the overview afresh and rebinds both buttons, enabling them again after onPause
     * disabled them; every branch of advanceWizard calls this before its step method.
     */
    private void showOverview() {
        setContentView(R.layout.activity_wizard_overview);

        final TextView permissionsOverviewIntroduction = findViewById(R.id.permissionsOverviewIntroduction);
        permissionsOverviewIntroduction.setText(wizard.getIntroductionText());

        startButton = findViewById(R.id.wizard_start);
        denyButton = findViewById(R.id.wizard_button_deny);

        startButton.setEnabled(true);
        denyButton.setEnabled(true);
    }

    private void showEula() {
        setContentView(R.layout.activity_eula);
        WebView webView = findViewById(R.id.eula_webview);


        wizard.loadEula(webView);

        SwitchCompat eulaTrackingSwitch = findViewById(R.id.eula_tracking_setting);
        if (!wizard.getEulaRequirement().hasTrackingOption(getApplicationContext())) {
            eulaTrackingSwitch.setVisibility(View.GONE);
        }


        Button acceptButton = findViewById(R.id.eula_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                acceptEula();
            }
        });
        Button declineButton = findViewById(R.id.eula_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Declining records the rejection and exits the whole app, not just this screen.
                wizard.getEulaRequirement().reject(getApplicationContext());
                AppUtils.exitApp(RequirementWizardActivity.this);
            }
        });
    }

    /**
     * Lists the next permission requirement from the model. The Allow button fetches the next
     * requirement again at click time, and does nothing if none remains.
     */
    private void showPermissionsList() {
        findViewById(R.id.permissionsOverviewIntroduction).setVisibility(View.VISIBLE);
        findViewById(R.id.permissionsListHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.permissionsOverviewListView).setVisibility(View.VISIBLE);

        findViewById(R.id.requirement_header).setVisibility(View.GONE);
        findViewById(R.id.requirement_long_text).setVisibility(View.GONE);
        findViewById(R.id.requirement_long_text_2).setVisibility(View.GONE);

        final ListView permissionsList = findViewById(R.id.permissionsOverviewListView);
        final PermissionListAdapter adapter = new PermissionListAdapter(this, wizard.getNextPermissionRequirement(getApplicationContext()));
        permissionsList.setAdapter(adapter);
        final TextView permissionsListHeader = findViewById(R.id.permissionsListHeader);
        permissionsListHeader.setText(R.string.wizard_list_view_header_permission);

        // hide deny button
        denyButton.setVisibility(View.INVISIBLE);

        startButton.setText(R.string.wizard_action_button_allow);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final PermissionRequirement requirement = wizard.getNextPermissionRequirement(getApplicationContext());
                if (requirement == null) {
                    return;
                }
                requestRuntimePermissions(PermissionUtils.toPermissionArray(requirement.getPermissions()));
            }
        });
    }

    /**
     * Opens the requirement's settings intent with code 12; if starting it throws, the fallback
     * intent is started instead. With no requirement, the button keeps its generic label and its
     * click does nothing.
     */
    private void showLegacySettingsRequirement() {
        final SettingsRequirement requirement = wizard.getNextLegacySettingsRequirement(getApplicationContext());
        showRequirement(requirement);

        // hide deny button
        denyButton.setVisibility(View.INVISIBLE);

        startButton.setText(R.string.wizard_action_button_change_setting);
        if (requirement != null) {
            startButton.setText(requirement.getButtonText(getApplicationContext()));
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (requirement != null) {
                    try {
                        startActivityForResult(requirement.getSettingsIntent(getApplicationContext()), 12);
                    } catch (final Exception e) {
                        startActivityForResult(requirement.getFallbackIntent(getApplicationContext()), 12);
                    }
                }
            }
        });
    }

    /**
     * Tries intents in order, each only if it resolves: the requirement's settings intent, then
     * the fallback, then the general settings screen. A toast shows when none can be started.
     */
    private void showSettingsRequirement() {
        final SettingsRequirement requirement = wizard.getNextSettingsRequirement(getApplicationContext());
        showRequirement(requirement);

        // hide deny button
        denyButton.setVisibility(View.INVISIBLE);

        startButton.setText(R.string.wizard_action_button_change_setting);
        if (requirement != null) {
            startButton.setText(requirement.getButtonText(getApplicationContext()));
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (requirement != null) {
                    final Intent intent = requirement.getSettingsIntent(getApplicationContext());
                    if (intent != null && intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                        try {
                            startActivityForResult(intent, 12);
                            return;
                        } catch (SecurityException e) {
                        }
                    } else {
                        final Intent backup = requirement.getFallbackIntent(getApplicationContext());
                        if (backup != null && backup.resolveActivityInfo(getPackageManager(), 0) != null) {
                            startActivityForResult(backup, 12);
                            return;
                        }
                        try {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 12);
                            return;
                        } catch (ActivityNotFoundException | SecurityException e) {
                        }
                    }

                    Toast.makeText(RequirementWizardActivity.this, getString(R.string.no_settings_activity), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Lists every requirement whose isGranted returns false. Allow flattens all of their
     * permissions into one request, or advances if nothing is missing any more.
     */
    private void showMissingPermissions() {
        findViewById(R.id.permissionsOverviewIntroduction).setVisibility(View.VISIBLE);
        findViewById(R.id.permissionsListHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.permissionsOverviewListView).setVisibility(View.VISIBLE);

        findViewById(R.id.requirement_header).setVisibility(View.GONE);
        findViewById(R.id.requirement_long_text).setVisibility(View.GONE);
        findViewById(R.id.requirement_long_text_2).setVisibility(View.GONE);

        List<PermissionRequirement> missingPermissions = new ArrayList<>();
        for (PermissionRequirement requirement : wizard.getPermissionRequirements()) {
            if (!requirement.isGranted(getApplicationContext())) {
                missingPermissions.add(requirement);
            }
        }

        final ListView permissionsList = findViewById(R.id.permissionsOverviewListView);
        final PermissionListAdapter adapter = new PermissionListAdapter(this, missingPermissions);
        permissionsList.setAdapter(adapter);
        final TextView permissionsListHeader = findViewById(R.id.permissionsListHeader);
        permissionsListHeader.setText(R.string.wizard_list_view_header_permission);

        // hide deny button
        denyButton.setVisibility(View.INVISIBLE);

        startButton.setText(R.string.wizard_action_button_allow);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Recomputed at click time, so permissions granted since the list was built are
                // not asked for again.
                final List<String> missingPermissions = new ArrayList<>();
                for (final PermissionRequirement requirement : wizard.getPermissionRequirements()) {
                    if (!requirement.isGranted(getApplicationContext())) {
                        final String[] permissions = PermissionUtils.toPermissionArray(requirement.getPermissions());

                        for (final String s : permissions) {
                            missingPermissions.add(s);
                        }
                    }
                }
                if (missingPermissions.isEmpty()) {
                    advanceWizard();
                } else {
                    requestRuntimePermissions(missingPermissions.toArray(new String[missingPermissions.size()]));
                }
            }
        });
    }

    /**
     * Picks the first unmet step in a fixed order: ungranted permissions, permission requirements,
     * legacy settings, then settings. With all of them met, the screen closes, and on Lollipop and
     * later its task is removed too.
     */
    private void advanceWizard() {
        if (!wizard.arePermissionsGranted(getApplicationContext())) {
            showOverview();
            showMissingPermissions();
        } else if (!wizard.arePermissionRequirementsMet(getApplicationContext())) {
            showOverview();
            showPermissionsList();
        } else if (!wizard.areLegacySettingsMet(getApplicationContext())) {
            showOverview();
            showLegacySettingsRequirement();
        } else if (!wizard.areSettingsMet(getApplicationContext())) {
            showOverview();
            showSettingsRequirement();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    }

    /**
     * Dismisses each remaining settings requirement and denies each remaining permission
     * requirement, looping until the model returns null. The loops end only if dismiss and deny
     * change what getNext returns. If anything was pending, or the wizard is cancelable, only this
     * screen finishes; otherwise the app exits.
     */
    @Override
    public void onBackPressed() {
        boolean wizardStarted = false;

        ExternalRequirement extReq = wizard.getNextSettingsRequirement(getApplicationContext());
        if (extReq != null) {
            wizardStarted = true;
        }

        while (extReq != null) {
            extReq.dismiss(this);
            extReq = wizard.getNextSettingsRequirement(getApplicationContext());
        }

        RequirementList reqList = wizard.getNextPermissionRequirement(getApplicationContext());
        if (reqList != null) {
            wizardStarted = true;
        }

        while (reqList != null) {
            reqList.deny(this);
            reqList = wizard.getNextPermissionRequirement(getApplicationContext());
        }

        if (wizardStarted || wizard.isCancelable()) {
            finish();
        } else {
            AppUtils.exitApp(this);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_overview);

        // The intent extra takes precedence over saved state.
        if ((getIntent() == null) || (getIntent().getExtras() == null) || !getIntent().getExtras().containsKey("PermissionWizard_BUNDLE_KEY")) {
            if ((wizard == null) && (savedInstanceState != null) && savedInstanceState.containsKey("PermissionWizard_BUNDLE_KEY")) {
                wizard = (RequirementWizardModel) savedInstanceState.getSerializable("PermissionWizard_BUNDLE_KEY");
            } else {
                boolean intent_isnull = getIntent() == null;
                boolean intent_extra_isnull = ((!intent_isnull) && (getIntent().getExtras() == null));
                boolean intent_key_exists = ((!intent_extra_isnull) && (getIntent().getExtras().containsKey("PermissionWizard_BUNDLE_KEY")));
                boolean bundle_isnull = (savedInstanceState == null);
                boolean bundle_key_exists = ((!bundle_isnull) && (savedInstanceState.containsKey("PermissionWizard_BUNDLE_KEY")));

                // The booleans are: intent null, extras null, key in intent, saved state null, key
                // in saved state. For example, an intent with no extras and no saved state gives
                // "false true false true false".
                IllegalStateException e = new IllegalStateException("Wizard must not be null " + intent_isnull + " " + intent_extra_isnull + " "
                        + intent_key_exists + " " + bundle_isnull + " " + bundle_key_exists);
                SmsecTrace.logException("RequirementWizardActivity", e);
                SmsecTrace.reportException(e);
                // Throwing aborts the launch after the state has been logged and reported through
                // SmsecTrace.
                throw e;
            }
        } else {
            wizard = (RequirementWizardModel) getIntent().getExtras().getSerializable("PermissionWizard_BUNDLE_KEY");
        }
    }

    /**
     * The buttons stay disabled while another screen is on top, so no click lands then;
     * showOverview enables them again when the next step is drawn.
     */
    @Override
    protected void onPause() {
        if (timer != null) {
            timer.cancel();
        }

        if (startButton != null) {
            startButton.setEnabled(false);
        }
        if (denyButton != null) {
            denyButton.setEnabled(false);
        }
        super.onPause();
    }

    /**
     * The wizard advances whatever the outcome: a grant moves it on, and a denial draws the same
     * step again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == 12) || (requestCode == 34)) {
            // an answer this fast means the system did not show the dialog ("never ask again")
            if (System.currentTimeMillis() - 200L < permissionRequestTime) {
                WarningDialogFragment dialog = WarningDialogFragment.newInstance(R.string.permission_never_ask_again_warning_title, R.string.permission_never_ask_again_warning_text,
                        R.string.permission_never_ask_again_warning_button_open, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Only result code 10 from the dialog opens this app's system details
                        // page, where permissions can be changed by hand.
                        if (resultCode == 10) {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                        }
                    }
                });
                dialog.showDialog(getSupportFragmentManager());

            }
            advanceWizard();
        }
    }

    /**
     * This is where the wizard continues after settings screens return, since onActivityResult is
     * not overridden; checkEula re-checks the model and shows the next step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkEula();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stored under the key onCreate reads, so the model can be restored when the intent lacks
        // the extra.
        outState.putSerializable("PermissionWizard_BUNDLE_KEY", wizard);
        super.onSaveInstanceState(outState);
    }
}
