package com.dalvavio.smsec.core.resources.apprequirements;

import android.content.Context;

import java.io.Serializable;

/**
 * The EULA at a URL, optionally with a tracking choice. Acceptance and the tracking choice are
 * kept in the wizard's preferences, where a later start finds them.
 */
public class EulaRequirement implements Serializable {
    final String url;
    private final boolean trackingOption;

    public EulaRequirement(String url, boolean trackingOption) {
        this.url = url;
        this.trackingOption = trackingOption;
    }

    public boolean isAccepted(Context context) {
        return RequirementWizardModel.preferences(context).getBoolean("eula_accepted", false);
    }

    public void accept(Context context) {
        RequirementWizardModel.preferences(context).edit().putBoolean("eula_accepted", true).apply();
    }

    public void reject(Context context) {
        RequirementWizardModel.preferences(context).edit().putBoolean("eula_accepted", false).apply();
    }

    public boolean hasTrackingOption(Context context) {
        return trackingOption;
    }

    public void setTrackingAccepted(Context context, boolean accepted) {
        RequirementWizardModel.preferences(context).edit().putBoolean("eula_tracking_accepted", accepted).apply();
    }
}
