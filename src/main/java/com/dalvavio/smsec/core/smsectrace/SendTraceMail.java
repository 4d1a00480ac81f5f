/*
 * Gathers trace log files into one copy directory and can broadcast each one as a content URI,
 * with read permission, to a fixed receiver class in another package. On the receiving side it
 * copies incoming content URIs into a cache file and records their paths. sendLogFiles copies a
 * fixed set of log files and then every file in the log directory that passes logFilter, renaming
 * the copies through toDalvavioLogName and moving the bytes with copyFile and copyStream.
 * SendLogFilesBroadCastReceiver handles the matching action, checks the sender and calls
 * copyUriToFile. It then adds the resulting path to the static receivedFiles list under that
 * list's lock.
 */
package com.dalvavio.smsec.core.smsectrace;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copies log files and hands them to another app by broadcast.
 */
public final class SendTraceMail {
    /**
     * Among the files sendLogFiles tries to copy and send; the null check there skips it while it
     * is unset, as is lastLogFile.
     */
    private static File lastSentFile = null;
    private static File lastLogFile = null;
    /**
     * Absolute paths of files taken in by the receiver, kept without duplicates and guarded by
     * synchronizing on the list itself; 3 is only the initial capacity.
     */
    private static final ArrayList<String> receivedFiles = new ArrayList<>(3);
    /**
     * Matches case-insensitively on the log suffix, ".gz" or ".zip", except one fixed zip name;
     * for example "App.ZIP" is accepted while a plain "trace.log" is rejected.
     */
    public static final FilenameFilter logFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            //noinspection SimplifiableIfStatement
            if (filename.toLowerCase().endsWith(".dalvavio.log")
                    || filename.toLowerCase().endsWith(".gz")
                    || (filename.toLowerCase().endsWith(".zip") && !filename.toLowerCase().endsWith("dalvavio_logs.zip"))) {
                return true;
            }
            return false;
        }
    };


    /**
     * Overwrites dest with the bytes of source and returns the count copied, which copyStream sets
     * to 0 on any read or write error; a missing source or an unopenable dest also yields 0, and
     * callers treat 0 as failure.
     */
    private static int copyFile(File source, File dest) {
        int bytesRead = 0;
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);

            bytesRead = copyStream(is, os);
        } catch (FileNotFoundException ex) {
            SmsecTrace.error("SendTraceMail", "can't open file stream.", ex);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    SmsecTrace.info("SendTraceMail", "closing output stream failed.");
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    SmsecTrace.info("SendTraceMail", "closing input stream failed.");
                }
            }
        }

        return bytesRead;
    }


    /**
     * Copies in 1 KiB chunks and closes both streams itself, so callers must not reuse them. For
     * 2500 bytes the reads return 1024, 1024 and 452, and the method returns 2500. An IOException
     * resets the total to 0 even after some bytes were written.
     */
    private static int copyStream(InputStream is, OutputStream os) {
        int sumRead = 0;
        try {
            byte[] buf = new byte[1024];
            while (true) {
                int numread = is.read(buf);
                // A read of -1 at end of stream ends the loop, and so does a read of 0.
                if (numread > 0) {
                    sumRead += numread;
                    os.write(buf, 0, numread);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            sumRead = 0;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    SmsecTrace.info("SendTraceMail", "closing input stream failed.", ex);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    SmsecTrace.info("SendTraceMail", "closing output stream failed.", ex);
                }
            }
        }

        return sumRead;
    }


    /**
     * Passes false, so the copy goes to the external cache directory.
     */
    public static File copyUriToFile(Context ctx, Uri uri, String hinttext) {
        return copyUriToFile(ctx, uri, hinttext, false);
    }


    @SuppressWarnings("unused")
    public static File copyUriToFile(Context ctx, Uri uri, @SuppressWarnings("SameParameterValue") String hintText, boolean fromInternalStorage) {
        File destfile = null;
        try {
            ContentResolver cr = ctx.getContentResolver();

            String fileName = "_unknown_file_";
            String title = null;

            Cursor cur = null;
            try {
                cur = cr.query(uri, null, null, null, null);
                if (cur != null) {
                    // The result of moveToFirst is not checked; on an empty cursor getString
                    // throws, and the catch below restores the placeholder name.
                    cur.moveToFirst();
                    int nameindex = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameindex >= 0) {
                        final String tmp = cur.getString(nameindex);
                        if (tmp != null) {
                            fileName = tmp;
                        }
                    }
                    int titleIndex = cur.getColumnIndex(MediaStore.Files.FileColumns.TITLE);
                    if (titleIndex >= 0) {
                        title = cur.getString(titleIndex);
                    }
                }
            } catch (Exception e) {
                // Content provider for this URI might enforce some permissions
                // or do not provide metadata/columns. Rescue in this case.
                fileName = "_unknown_file_";
                title = null;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            // For a URI ending in "report.pdf" that segment becomes the name; a segment with no
            // dot is not used.
            if (fileName.equals("_unknown_file_")) {
                // Try to rescue in case the metadata did not provide
                // name and thus title
                String rescueName = uri.getLastPathSegment();
                if ((rescueName != null) && (!rescueName.isEmpty()) && (rescueName.contains("."))) {
                    fileName = rescueName;
                }
            }

            // For example, hint "image/png" with title "Scan" gives "Scan.png" and hint
            // "application/pdf" gives ".pdf"; an unmatched hint or a null hint adds no extension.
            // Without a title the placeholder itself gets the extension.
            if (fileName.equals("_unknown_file_")) {
                // build a name from the title and an extension guessed from the hint
                String extension = "";
                if (hintText != null) {
                    if (hintText.contains("pdf")) {
                        extension = ".pdf";
                    } else if (hintText.contains("image")) {
                        if (hintText.contains("jpeg") || hintText.contains("jpg")) {
                            extension = ".jpg";
                        } else if (hintText.contains("png")) {
                            extension = ".png";
                        } else if (hintText.contains("bmp")) {
                            extension = ".bmp";
                        } else if (hintText.contains("gif")) {
                            extension = ".gif";
                        }
                    } else if (hintText.contains("text")) {
                        if (hintText.contains("log")) {
                            extension = ".log";
                        } else if (hintText.contains("text") || hintText.contains("txt")) {
                            extension = ".txt";
                        }
                    }
                }

                if (title != null) {
                    fileName = title + extension;
                } else {
                    fileName = fileName + extension;
                }
            }

            // no path separators in the file name
            fileName = fileName.replace('/', '_');
            // A 16 KiB buffer reused for every read in the loop below.
            byte[] data = new byte[16384];
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // copy the content into a file in the cache directory
                File cacheDir;
                // The two-argument overload and the receiver both pass false, so they write to the
                // external cache.
                if (fromInternalStorage) {
                    cacheDir = ctx.getCacheDir();

                } else {
                    cacheDir = ctx.getExternalCacheDir();
                }
                // After a write error null is returned, not the empty or partial file.
                destfile = new File(cacheDir, new File(fileName).getName());
                fos = new FileOutputStream(destfile);
                is = cr.openInputStream(uri);
                // If the provider gives no stream, the empty file just created is still returned.
                if (is != null) {
                    int readBytes;
                    do {
                        readBytes = is.read(data, 0, data.length);
                        if (readBytes > 0) {
                            fos.write(data, 0, readBytes);
                        }
                    } while (readBytes > -1);
                }
            } catch (IOException ioException) {
                SmsecTrace.warning("SendTraceMail", "Error writing file.");
                destfile = null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        SmsecTrace.warning("SendTraceMail", "", e);
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        SmsecTrace.warning("SendTraceMail", "", e);
                    }
                }
            }
        } catch (SecurityException e) {
            SmsecTrace.warning("SendTraceMail", "Access to passed file denied.");
            destfile = null;
        }

        return destfile;
    }


    /**
     * filename suffix is no more allowed to end with ".log"<br>
     * get a file name for a log file ending with ".dalvavio.log", unless it is an archive
     *
     * @param filename old
     * @return new name ending with .dalvavio.log
     */
    private static String toDalvavioLogName(String filename) {
        // Callers pass File.getName(), which is never null, so this branch only matters for other
        // callers.
        if (filename == null) {
            return null;
        }

        // Archives and names already carrying the log suffix keep their name apart from '/' being
        // replaced, so "a.gz" stays "a.gz".
        if (filename.endsWith(".zip") || filename.endsWith(".gz") || filename.endsWith(".dalvavio.log")) {
            return filename.replace('/', '_');
        }

        String tmpFilename = filename.replace('/', '_');
        // Strips every trailing ".log" before adding the new suffix, so "trace.log.log" becomes
        // "trace.dalvavio.log" and never "trace.log.dalvavio.log". A name like "x.txt" has nothing
        // stripped and becomes "x.txt.dalvavio.log".
        while (tmpFilename.endsWith(".log")) {
            tmpFilename = tmpFilename.substring(0, tmpFilename.lastIndexOf(".log"));
        }

        return tmpFilename + ".dalvavio.log";
    }


    /**
     * copies the log files and sends each of them by broadcast.
     *
     * @param ctx      The client's app context
     * @param logDir   The directory log files should be copied to. If null or not an existing directory,
     *                 a default directory is used.
     * @param receiver the broadcast action each file is sent with, or null to only copy the files
     */
    public static void sendLogFiles(Context ctx, File logDir, String receiver) {
        File[] logFileList;

        // The directory holding the three rotating log files, which are resolved against it below.
        String logBackupDir = SmsecTrace.getLogDirectory(ctx);
        String copyToLogDir;

        // A missing path, or a path that names a plain file, falls back to a named collect
        // directory.
        if ((logDir == null) || !logDir.exists() || !logDir.isDirectory()) {
            // no usable directory passed: fall back to the collect directory
            copyToLogDir = SmsecTrace.getNamedLogDirectory(ctx, "dalvavio_log_collect");
        } else {
            copyToLogDir = logDir.getAbsolutePath();
        }

        File logCopyDir = new File(copyToLogDir);
        // The result is ignored; if the directory can't be made, every copy fails and each
        // original file is sent instead.
        logCopyDir.mkdirs();

        File sseTraceFile = new File(ctx.getFilesDir(), "sse.log");

        // Only the last name part of the log file name is kept, so the file is looked up in
        // logBackupDir whatever path that name carries.
        File logFile = new File(logBackupDir, new File(SmsecTrace.getLogFileName()).getName());
        File logFile2 = new File(logBackupDir, SmsecTrace.getSecondaryLogName());
        File logFile3 = new File(logBackupDir, SmsecTrace.getTertiaryLogName());

        // The order is the three logs, the internal sse.log, then the two static fields; null
        // entries are skipped below.
        File[] filesToCopy = {logFile, logFile2, logFile3, sseTraceFile, lastLogFile, lastSentFile};
        //noinspection ConstantConditions
        for (File file : filesToCopy) {
            // Missing and empty files are skipped, so a copyFile result of 0 here means the copy
            // failed, not that the file was empty.
            if ((file != null) && (file.exists()) && file.length() > 0L) {
                // Files whose path already starts with the copy directory's path are sent in
                // place, without a renamed copy.
                if (!file.getPath().startsWith(copyToLogDir)) {
                    File dest = new File(copyToLogDir, toDalvavioLogName(file.getName()));
                    // On success the copy is sent; on failure the original file is sent.
                    if (copyFile(file, dest) > 0) {
                        file = dest;
                    } else {
                        SmsecTrace.info("copy file '" + file.getName() + "' failed.");
                    }
                }

                if (receiver != null) {
                    try {
                        // FileProvider throws IllegalArgumentException for a file outside its
                        // configured paths. Catching RuntimeException keeps one bad file from
                        // stopping the rest of the loop.
                        final Uri uri = FileProvider.getUriForFile(ctx, TraceFileProvider.getAuthority(), file);
                        final Intent i = new Intent(receiver);
                        i.setClassName(
                                "com.dalvavio.mobilecontrol.client.android",
                                "com.dalvavio.smsec.core.smsectrace.SendTraceMail$SendLogFilesBroadCastReceiver");
                        i.setData(uri);
                        // Read access is granted to the fixed package directly and is also carried
                        // on the intent through the flag below.
                        ctx.grantUriPermission("com.dalvavio.mobilecontrol.client.android",
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Only receivers holding this permission get the broadcast.
                        ctx.sendBroadcast(i, "com.dalvavio.smsdkex.permission.SYNC");
                    } catch (RuntimeException e) {
                        SmsecTrace.info("SendTraceMail", e);
                    }
                }
            }
        }

        // also send the remaining log files of the log directory
        File dir = new File(SmsecTrace.getLogDirectory(ctx));
        // Every filter match in the log directory gets the same copy-and-send handling as the loop
        // above.
        File[] files = dir.listFiles(logFilter);

        // listFiles returns null when the directory is missing or can't be read, and then nothing
        // more is sent.
        if (files != null) {
            //noinspection ConstantConditions
            for (File file : files) {
                if ((file != null) && (file.exists()) && file.length() > 0L) {
                    if (!file.getPath().startsWith(copyToLogDir)) {
                        File dest = new File(copyToLogDir, toDalvavioLogName(file.getName()));
                        if (copyFile(file, dest) > 0) {
                            file = dest;
                        } else {
                            SmsecTrace.info("copy file '" + file.getName() + "' failed.");
                        }
                    }

                    if (receiver != null) {
                        try {
                            final Uri uri = FileProvider.getUriForFile(ctx, TraceFileProvider.getAuthority(), file);
                            final Intent i = new Intent(receiver);
                            i.setClassName("com.dalvavio.mobilecontrol.client.android",
                                    "com.dalvavio.smsec.core.smsectrace.SendTraceMail$SendLogFilesBroadCastReceiver");
                            i.setData(uri);
                            ctx.grantUriPermission("com.dalvavio.mobilecontrol.client.android",
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            ctx.sendBroadcast(i, "com.dalvavio.smsdkex.permission.SYNC");
                        } catch (RuntimeException e) {
                            SmsecTrace.info("SendTraceMail", e);
                        }
                    }
                }
            }
        }
    }


    /**
     * Takes in files sent by another app's sendLogFiles broadcast and keeps a copy of each in the
     * cache. The constructor only logs.
     */
    @SuppressWarnings("WeakerAccess")
    public static class SendLogFilesBroadCastReceiver extends BroadcastReceiver {

        public SendLogFilesBroadCastReceiver() {
            SmsecTrace.info("SendTraceMail", "SendLogFilesBroadCastReceiver: ");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with any other action are ignored.
            if ("com.dalvavio.SYNC_SEND_LOG".equals(intent.getAction())) {
                // The sender check runs before anything is read from the intent; if it fails,
                // nothing is copied.
                if (!LogCollectReceiver.isSenderValid(context)) {
                    return;
                }
                SmsecTrace.info("SendTraceMail", "SyncActivityBroadCastReceiver.onReceive: ");
                Uri data = intent.getData();
                if (data != null) {
                    // Only content URIs are copied; file URIs and URIs of other schemes are
                    // dropped.
                    if (ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
                        // A null hint means content with no usable name gets no extension.
                        File f = SendTraceMail.copyUriToFile(context, data, null);
                        if (f == null) {
                            return;
                        }
                        // The list is static and shared across broadcasts, so it is updated under
                        // its own lock. The same file name received twice overwrites the cache
                        // copy, logs "Received but not added" and leaves the total unchanged.
                        synchronized (SendTraceMail.receivedFiles) {
                            String s = "";
                            if (!receivedFiles.contains(f.getAbsolutePath())) {
                                receivedFiles.add(f.getAbsolutePath());
                                s += "Received";
                            } else {
                                s += "Received but not added";
                            }
                            s += ": " + f.getAbsolutePath();
                            s += " for a total of " + receivedFiles.size();
                            SmsecTrace.info("SendTraceMail", s);
                        }
                    }
                }
            }
        }
    }
}
