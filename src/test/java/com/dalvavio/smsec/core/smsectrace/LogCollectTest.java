/*
 * Tests how the tracing code collects and sends logs. A broadcast asks the app to copy its log
 * files into a named log directory, which happens only when a given companion package is installed
 * with the app's own signature. It can also ask the app to send each copy back to that package as
 * a content URI with read access. The app's send-log receiver in turn copies an incoming URI into
 * the external cache. Each test starts with a main log, an empty secondary log, an archive and one
 * more log in the files directory, so counts and contents can be checked exactly.
 */
package com.dalvavio.smsec.core.smsectrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogCollectTest {
    /**
     * The companion package whose signature is compared with the app's own, and the permission
     * both receivers require.
     */
    private static final String SMC = "com.dalvavio.mobilecontrol.client.android";
    private static final String SYNC = "com.dalvavio.smsdkex.permission.SYNC";
    private final Application app = RuntimeEnvironment.getApplication();
    private File logDir;

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Gives this app the signature "0102" and installs the companion with the given one. An equal
     * signature makes the sender accepted, and any other makes it refused.
     */
    private void installSmc(Signature signature) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0102")};
        PackageInfo smc = new PackageInfo();
        smc.packageName = SMC;
        smc.signatures = new Signature[]{signature};
        shadowOf(app.getPackageManager()).installPackage(smc);
    }

    /**
     * Targets the broadcast at this package and idles the main looper, so the receiver has run
     * before any assertion.
     */
    private void collect(Intent intent) {
        app.sendBroadcast(intent.setAction("com.dalvavio.SYNC_COLLECT_LOG").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Named directories sit under the log root, the only place the receiver copies into.
     */
    private File collectDir(String name) {
        File dir = new File(SmsecTrace.getNamedLogDirectory(app, name));
        dir.mkdirs();
        return dir;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Before
    public void writeLogs() throws IOException {
        // FileProvider keeps the roots of the first test's files directory
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        logDir = new File(SmsecTrace.getLogDirectory(app));
        write(new File(logDir, SmsecTrace.getLogFileName()), "main log");
        // The secondary log is left empty so the tests can show that empty files are skipped.
        write(new File(logDir, SmsecTrace.getSecondaryLogName()), "");
        write(new File(logDir, "old.gz"), "archive");
        write(new File(app.getFilesDir(), "sse.log"), "sse");
    }

    @Test
    public void collectCopiesNonEmptyLogsAndHintsWhenLoggingIsOff() throws IOException {
        installSmc(new Signature("0102"));
        // A directory outside the log root must stay empty, even with an accepted sender.
        File outside = Files.createTempDirectory("collect").toFile();
        collect(new Intent().putExtra("LOG_PATH", outside.getPath()));
        assertEquals("only into the log directory", 0, outside.list().length);
        File target = collectDir("smc");
        collect(new Intent().putExtra("LOG_PATH", target.getPath()));
        List<String> names = Arrays.asList(target.list());
        // Four entries: the main log, the files-directory log renamed, the archive and a settings
        // hint file; the empty secondary log is not copied.
        assertEquals(4, names.size());
        assertTrue(names.containsAll(Arrays.asList("smsectrace.dalvavio.log", "sse.dalvavio.log", "old.gz")));
        String hint = read(Files.newInputStream(new File(target, "settings." + app.getPackageName() + ".dalvavio.log").toPath()));
        assertEquals("Verbose logging deactivated! No logfile available for " + app.getPackageName() + "!", hint);

        // With the tag loggable at verbose, no hint file is written, which leaves three copies.
        ShadowLog.setLoggable("SmsecTrace", Log.VERBOSE);
        File second = collectDir("smc2");
        collect(new Intent().putExtra("LOG_PATH", second.getPath()));
        assertEquals(3, second.list().length);
    }

    @Test
    public void senderMissingOrSignedOtherwiseIsRefused() throws PackageManager.NameNotFoundException {
        // Both receivers are declared with the sync permission, which has signature protection.
        for (Class<?> receiver : new Class<?>[]{LogCollectReceiver.class, SendTraceMail.SendLogFilesBroadCastReceiver.class}) {
            assertEquals(SYNC, app.getPackageManager().getReceiverInfo(new ComponentName(app, receiver), 0).permission);
        }
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager().getPermissionInfo(SYNC, 0).protectionLevel);
        File target = collectDir("smc");
        // With no companion installed nothing is copied. A companion signed differently is refused
        // as well, for both copying and sending.
        collect(new Intent().putExtra("LOG_PATH", target.getPath()));
        installSmc(new Signature("0a0b"));
        collect(new Intent().putExtra("LOG_PATH", target.getPath()).putExtra("SEND_LOG", true));
        assertEquals(0, target.list().length);
        assertTrue(sentLogs().isEmpty());
    }

    @Test
    public void sendLogSendsEachCopyAsReadableContentUri() throws IOException {
        installSmc(new Signature("0102"));
        // Without LOG_PATH the copies go to a fixed named directory, and SEND_LOG broadcasts each
        // copy to the companion's receiver class.
        collect(new Intent().putExtra("SEND_LOG", true));
        StringBuilder sent = new StringBuilder();
        for (Intent i : sentLogs()) {
            assertEquals(SMC, i.getComponent().getPackageName());
            assertEquals("com.dalvavio.smsec.core.smsectrace.SendTraceMail$SendLogFilesBroadCastReceiver", i.getComponent().getClassName());
            // Each send grants read access to a trace file provider URI, so the companion can open
            // it through the content resolver.
            assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(TraceFileProvider.getAuthority(), i.getData().getAuthority());
            sent.append(read(app.getContentResolver().openInputStream(i.getData()))).append(';');
        }
        // Contents arrive in this order: main log, files-directory log, archive; the empty
        // secondary log is never sent.
        assertEquals("main log;sse;archive;", sent.toString());
        assertEquals(new HashSet<>(Arrays.asList("smsectrace.dalvavio.log", "sse.dalvavio.log", "old.gz")),
                new HashSet<>(Arrays.asList(new File(SmsecTrace.getNamedLogDirectory(app, "dalvavio_log_collect")).list())));
    }

    /**
     * Keeps only the recorded broadcasts that carry the send-log action.
     */
    private List<Intent> sentLogs() {
        List<Intent> sent = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.dalvavio.SYNC_SEND_LOG".equals(i.getAction())) {
                sent.add(i);
            }
        }
        return sent;
    }

    @Test
    public void sendLogReceiverCopiesTheUriIntoTheCacheOnce() throws IOException {
        installSmc(new Signature("0102"));
        // A content URI for the main log, sent twice to the app's own send-log receiver.
        Uri uri = FileProvider.getUriForFile(app, TraceFileProvider.getAuthority(), new File(logDir, SmsecTrace.getLogFileName()));
        Intent send = new Intent("com.dalvavio.SYNC_SEND_LOG", uri).setClassName(app, SendTraceMail.SendLogFilesBroadCastReceiver.class.getName());
        app.sendBroadcast(send);
        app.sendBroadcast(send);
        shadowOf(Looper.getMainLooper()).idle();
        // The copy keeps the original file name and lands in the external cache.
        File copy = new File(app.getExternalCacheDir(), SmsecTrace.getLogFileName());
        assertEquals("main log", read(Files.newInputStream(copy.toPath())));
        // Only one "Received: " line is logged, so the second identical URI was not copied again.
        long added = ShadowLog.getLogsForTag("SendTraceMail").stream().filter(l -> l.msg.startsWith("Received: ")).count();
        assertEquals(1, added);
    }

    @Test
    public void copyUriNamesFileFromPathSegmentOrHint() throws IOException {
        // Without metadata, the name comes from the last path segment when that segment has an
        // extension. Otherwise a fixed name takes the hint's subtype as its extension, so
        // "image/png" gives ".png" and "image/pdf" gives ".pdf".
        assertEquals("report.txt", copyWithoutMetadata("content://absent/dir/report.txt", null).getName());
        assertEquals("_unknown_file_.png", copyWithoutMetadata("content://absent/dir/scan", "image/png").getName());
        File pdf = copyWithoutMetadata("content://absent/scan", "image/pdf");
        assertEquals("_unknown_file_.pdf", pdf.getName());
        assertEquals("data", read(Files.newInputStream(pdf.toPath())));
    }

    private File copyWithoutMetadata(String uri, String hint) {
        // Only an input stream is registered for the URI, so the resolver offers no metadata and
        // copyUriToFile must work out the file name itself.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8)));
        return SendTraceMail.copyUriToFile(app, Uri.parse(uri), hint);
    }
}
