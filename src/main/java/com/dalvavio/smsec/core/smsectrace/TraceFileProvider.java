package com.dalvavio.smsec.core.smsectrace;

import androidx.core.content.FileProvider;

/**
 * Hands the log files to other apps as content URIs; its paths are in res/xml/trace_file_paths.xml.
 */
public class TraceFileProvider extends FileProvider {

    /**
     * @return the authority that the manifest declares for this provider
     */
    public static String getAuthority() {
        return "com.dalvavio.appprotectionmonitor.tracefileprovider";
    }
}
