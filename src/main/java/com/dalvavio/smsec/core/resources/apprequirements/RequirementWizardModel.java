/*
 * Holds the steps of the requirement wizard and works out, from live state, which step comes next.
 * The permission, legacy-settings and settings lists are copied at construction and scanned in
 * order on every query. An entry stays pending until it is met, or until the user has denied or
 * dismissed it; the requirement classes keep those flags in the preferences file that this class
 * opens. arePermissionsGranted is a different test from arePermissionRequirementsMet: it ignores
 * denials and also ignores groups that are not required.
 */
package com.dalvavio.smsec.core.resources.apprequirements;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What RequirementWizardActivity asks for, in the extra PermissionWizard_BUNDLE_KEY: a EULA (or
 * null), permissions, legacy settings and settings.
 */
public class RequirementWizardModel implements Serializable {
    private final EulaRequirement eula;
    private final int introductionText;
    private final ArrayList<PermissionRequirement> permissionRequirements;
    private final ArrayList<SettingsRequirement> legacySettings;
    private final ArrayList<SettingsRequirement> settings;
    private final boolean cancelable;

    public RequirementWizardModel(EulaRequirement eula, int introductionText, List<PermissionRequirement> permissionRequirements,
                                  List<SettingsRequirement> legacySettings, List<SettingsRequirement> settings, boolean cancelable) {
        this.eula = eula;
        this.introductionText = introductionText;
        // The lists are copied into ArrayLists, which are Serializable, so the model can be put in
        // an intent extra whatever list types the caller passes.
        this.permissionRequirements = new ArrayList<>(permissionRequirements);
        this.legacySettings = new ArrayList<>(legacySettings);
        this.settings = new ArrayList<>(settings);
        this.cancelable = cancelable;
    }

    /**
     * One private preferences file is shared by the EULA, permission and settings requirements.
     * Every acceptance, denial and dismissal flag lands here and persists across app starts.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("RequirementWizard", Context.MODE_PRIVATE);
    }

    public EulaRequirement getEulaRequirement() {
        return eula;
    }

    public void loadEula(WebView webView) {
        // Needs a non-null EULA, so call it only after getEulaRequirement has returned one.
        webView.loadUrl(eula.url);
    }

    public int getIntroductionText() {
        return introductionText;
    }

    public List<PermissionRequirement> getPermissionRequirements() {
        return permissionRequirements;
    }

    /**
     * @return whether every required permission is granted
     */
    public boolean arePermissionsGranted(Context context) {
        for (PermissionRequirement requirement : permissionRequirements) {
            // Optional groups never block this check. With one required group granted and one
            // optional group refused, it returns true.
            if (requirement.required && !requirement.isGranted(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether every permission requirement is granted or denied
     */
    public boolean arePermissionRequirementsMet(Context context) {
        // Met means nothing is pending, not that everything is granted: a group the user denied
        // counts as handled.
        return getNextPermissionRequirement(context) == null;
    }

    /**
     * @return the first permission requirement neither granted nor denied, or null
     */
    public PermissionRequirement getNextPermissionRequirement(Context context) {
        for (PermissionRequirement requirement : permissionRequirements) {
            // Groups that are not required are returned here too, so the wizard asks for them once
            // until they are granted or denied.
            if (!requirement.isGranted(context) && !requirement.isDenied(context)) {
                return requirement;
            }
        }
        return null;
    }

    public boolean areLegacySettingsMet(Context context) {
        return getNextLegacySettingsRequirement(context) == null;
    }

    /**
     * @return the first legacy setting neither met nor dismissed, or null
     */
    public SettingsRequirement getNextLegacySettingsRequirement(Context context) {
        return next(legacySettings, context);
    }

    public boolean areSettingsMet(Context context) {
        return getNextSettingsRequirement(context) == null;
    }

    /**
     * @return the first setting neither met nor dismissed, or null
     */
    public SettingsRequirement getNextSettingsRequirement(Context context) {
        return next(settings, context);
    }

    /**
     * Shared scan for both settings lists. It returns the first entry whose app op is not allowed
     * and that was not dismissed, so the order of the list sets the order in which the wizard
     * asks.
     */
    private static SettingsRequirement next(List<SettingsRequirement> requirements, Context context) {
        for (SettingsRequirement requirement : requirements) {
            if (!requirement.isMet(context) && !requirement.isDismissed(context)) {
                return requirement;
            }
        }
        return null;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
