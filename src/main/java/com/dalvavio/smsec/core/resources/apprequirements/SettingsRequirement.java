/*
 * Describes one special access that the user turns on in a system settings screen: the app op to
 * check, resource ids for the texts shown, and the intent actions that open the settings. isMet
 * asks AppOpsManager on each call, while a dismissal is a preferences flag keyed by the op name.
 * The getters take a Context but return the stored values unchanged.
 */
package com.dalvavio.smsec.core.resources.apprequirements;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import java.io.Serializable;

/**
 * A special access that the user grants in a settings screen, such as "android:system_alert_window";
 * it is met when the app op allows it.
 */
public class SettingsRequirement implements ExternalRequirement, Serializable {
    private final String appOp;
    private final int title;
    private final int description;
    private final int secondDescription;
    private final int buttonText;
    private final String settingsAction;
    private final String fallbackAction;

    /**
     * @param secondDescription -1 for none
     * @param fallbackAction    null for none
     */
    public SettingsRequirement(String appOp, int title, int description, int secondDescription, int buttonText,
                               String settingsAction, String fallbackAction) {
        this.appOp = appOp;
        this.title = title;
        this.description = description;
        this.secondDescription = secondDescription;
        this.buttonText = buttonText;
        this.settingsAction = settingsAction;
        this.fallbackAction = fallbackAction;
    }

    boolean isMet(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts. Any other mode the app op reports leaves the requirement
        // unmet.
        return appOps.checkOpNoThrow(appOp, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    boolean isDismissed(Context context) {
        // The key is dismissed_ followed by the op string, for example
        // dismissed_android:system_alert_window, stored in the same file as the EULA and
        // permission flags.
        return RequirementWizardModel.preferences(context).getBoolean("dismissed_" + appOp, false);
    }

    @Override
    public void dismiss(Activity activity) {
        RequirementWizardModel.preferences(activity).edit().putBoolean("dismissed_" + appOp, true).apply();
    }

    public int getTitle(Context context) {
        return title;
    }

    public int getDescription(Context context) {
        return description;
    }

    public int getSecondDescription(Context context) {
        return secondDescription;
    }

    public int getButtonText(Context context) {
        return buttonText;
    }

    /**
     * The settings screen for this app.
     */
    public Intent getSettingsIntent(Context context) {
        // The data URI is package: followed by this app's package name, so the settings screen
        // opens on this app's own entry.
        return new Intent(settingsAction, Uri.parse("package:" + context.getPackageName()));
    }

    public Intent getFallbackIntent(Context context) {
        // Returns null when no fallback action was given, so callers must check the result before
        // starting it.
        return fallbackAction == null ? null : new Intent(fallbackAction);
    }
}
