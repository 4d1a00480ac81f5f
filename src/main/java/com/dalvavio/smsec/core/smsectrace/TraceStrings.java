package com.dalvavio.smsec.core.smsectrace;

import app.lib.core.base.resources.R;

/**
 * String ids of the trace settings.
 */
public final class TraceStrings {
    public static final int Log_verbose_titel = R.string.Log_verbose_titel;

    private TraceStrings() {
    }
}
