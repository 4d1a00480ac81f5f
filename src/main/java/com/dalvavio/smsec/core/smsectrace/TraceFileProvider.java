package com.dalvavio.smsec.core.smsectrace;

import android.content.Context;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

/**
 * Hands the log files to other apps as content URIs. The authority is the one the manifest
 * declares for this provider, noted when Android attaches it.
 */
public class TraceFileProvider extends FileProvider {
    private static String authority;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    public static String getAuthority() {
        return authority;
    }
}
