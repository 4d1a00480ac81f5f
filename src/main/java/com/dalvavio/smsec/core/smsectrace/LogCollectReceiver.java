/*
 * Answers the SYNC_COLLECT_LOG broadcast by writing or sending this app's logs, but only when the
 * package checked in isSenderValid is installed and signed with the same single certificate as
 * this app. With SEND_LOG false and a LOG_PATH inside the log directory, it writes a hint file
 * when logging is off and hands the folder to SendTraceMail. With SEND_LOG true it asks
 * SendTraceMail to send the usual log files under the SYNC_SEND_LOG action.
 */
package com.dalvavio.smsec.core.smsectrace;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LogCollectReceiver extends BroadcastReceiver {

    @SuppressLint("PackageManagerGetSignatures")
    private static PackageInfo getPackageInfo(final Context context, String packageName) throws PackageManager.NameNotFoundException {
        // GET_SIGNATURES fills the signatures array that isSenderValid compares.
        return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }


    public synchronized static boolean isSenderValid(Context context) {
        // Check if certificate is same as from SMC
        PackageInfo smc_package;
        try {
            smc_package = getPackageInfo(context, "com.dalvavio.mobilecontrol.client.android");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // Exactly one signature is required on each package, so one signed with several
        // certificates is rejected.
        if (smc_package != null && smc_package.signatures != null && smc_package.signatures.length == 1) {
            final Signature smcSignature = smc_package.signatures[0];


            PackageInfo own_package;
            try {
                own_package = getPackageInfo(context, context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            if (own_package != null && own_package.signatures != null && own_package.signatures.length == 1) {
                final Signature signature = own_package.signatures[0];

                // Signature.equals compares the raw certificate bytes.
                if (signature.equals(smcSignature)) {
                    return true;
                } else {
                    SmsecTrace.error("LogCollectReceiver", "Invalid sender of broadcast!");
                }
            }
        } else {
            SmsecTrace.error("LogCollectReceiver", "SMC not found");
        }
        return false;
    }

    /**
     * The collect folder must lie in this app's log directory, so a broadcast can't choose where
     * files are written.
     */
    private static boolean isInLogDirectory(Context context, File folder) {
        try {
            // The trailing separator stops a sibling such as logs2 from matching a log directory
            // named logs; canonical paths resolve .. and symbolic links before the comparison.
            return (folder.getCanonicalPath() + File.separator).startsWith(new File(SmsecTrace.getLogDirectory(context)).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.dalvavio.SYNC_COLLECT_LOG".equals(intent.getAction())) {
            if (!isSenderValid(context)) {
                return;
            }

            final boolean sendOnly = intent.getBooleanExtra("SEND_LOG", false);
            final String logPath = intent.getStringExtra("LOG_PATH");

            // SEND_LOG true or a missing path takes the else branch; with SEND_LOG false and no
            // path, nothing happens.
            if (!sendOnly && logPath != null && !logPath.isEmpty()) {
                final File folder = new File(logPath);
                // The folder must already exist, since this receiver never creates it.
                if (folder.exists() && isInLogDirectory(context, folder)) {
                    if (!SmsecTrace.isLoggingEnabled()) {
                        final String packageName = context.getApplicationInfo().packageName;
                        // e.g. for package a.b the hint is settings.a.b.dalvavio.log; an existing
                        // file of that name is overwritten.
                        final File file = new File(folder, "settings." + packageName + ".dalvavio.log");
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            stream.write((context.getString(TraceStrings.Log_verbose_titel) + " deactivated! No logfile available for " + packageName + "!").getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            SmsecTrace.error("LogCollectReceiver", "could not create settings hint.");
                        }
                    }
                    // Runs even when the hint file could not be written.
                    SendTraceMail.sendLogFiles(context, folder, null);
                }
            } else {
                if (sendOnly) // send only the usual log files
                {
                    SendTraceMail.sendLogFiles(context, null, "com.dalvavio.SYNC_SEND_LOG");
                }
            }
        }
    }
}
