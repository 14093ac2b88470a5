package co.touchlab.ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import co.touchlab.appdebug.proto.Appdebug;
import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.IOUtils;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.Prefs;
import co.touchlab.ir.util.ThrowableUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Main controller for the library. Contains the methods used for sending reports.
 */
public class IssueReporter {
    /**
     * Number of ms after which collected data is considered stale and discarded.
     */
    public static final int MAX_FILE_AGE = 1000 * 90;
    /**
     * Minimum gap in ms between stale-file sweeps in saveFile. At 10 s, a burst of saves scans the
     * directory at most once per 10 s.
     */
    public static final int CHECK_STALE_FILES_INTERVAL = 1000 * 10;

    /**
     * Starts at 0, so the first save in the process always runs a sweep. It is only read and
     * written inside the synchronized saveFile.
     */
    private static long lastFileCheck = 0; //Save this so we only look for stale files after CHECK_STALE_FILES_INTERVAL

    /**
     * Saves a file into a directory
     *
     * @param context        The remember what context is
     * @param inputStream    Stream to save. Should remember to close
     * @param name           Name of the file. No extension
     * @param extension      File extension
     * @param saveWithHeader If we want to save it with a time header for how old it is
     */
    public static synchronized void saveFile(Context context, InputStream inputStream, String name, String extension,
            boolean saveWithHeader) {
        try {
            File f = findIrFilesDir(context);

            long now = System.currentTimeMillis();
            // File name is name.<millis or 0>.extension. For example, name "app" with extension
            // "db" saved at now=5000 gives "app.5000.db" with the header and "app.0.db" without
            // it. Without the header, repeated saves reuse the same name.
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            sb.append(".").append(saveWithHeader ? now : 0);
            sb.append(".").append(extension);

            File copyFile = new File(f, sb.toString());
            IOUtils.copy(inputStream, copyFile);

            // The sweep runs after the copy, so the file just written has a lastModified close to
            // now and is not old enough to be removed. Age comes from lastModified, not from the
            // name's timestamp. Files saved with 0 still expire after MAX_FILE_AGE (90 s).
            long timeSinceLastCheck = now - lastFileCheck;
            if(timeSinceLastCheck > CHECK_STALE_FILES_INTERVAL) {
                lastFileCheck = now;

                File[] fileList = f.listFiles();
                for(File check : fileList) {
                    long lastMod = check.lastModified();
                    long diff = now - lastMod;
                    if(diff > MAX_FILE_AGE) {
                        check.delete();
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are logged and swallowed, and the caller gets no signal.
            InternalLog.logException(e);
        }
    }

    /**
     * Copy the Database file into the files collected for the next report
     *
     * @param context        The remember what context is
     * @param dbName         Name of the Database
     * @param saveWithHeader If we want to save it with a time header for how old it is
     * @return Success or fail for the operation
     */
    public static boolean saveDatabase(Context context, String dbName, boolean saveWithHeader) {
        // saveFile logs its own errors, so a failed copy still yields true. false comes only from
        // resolving, opening or closing the database file.
        try {
            FileInputStream fis = null;
            try {
                File databasePath = context.getDatabasePath(dbName);
                fis = new FileInputStream(databasePath);
                // Stored in irfiles as <dbName>.<millis or 0>.db and attached to the next issue
                // report.
                saveFile(context, fis, dbName, "db", saveWithHeader);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (Exception e) {
            InternalLog.logException(e);
            return false;
        }

        return true;
    }

    /**
     * Grabs current screen
     *
     * @param ctx            Activity whose content view is captured
     * @param baseName       Name of the file. No extension
     * @param isPNG          Save as .png if true, otherwise as .jpg
     * @param saveWithHeader If we want to save it with a time header for how old it is
     */
    public static void saveScreenshot(Activity ctx, String baseName, boolean isPNG,
            boolean saveWithHeader) {
        final Window w = ctx.getWindow();
        final View decorView = w.getDecorView();
        // Captures only the app's content area, not the rest of the window decor.
        final View view = decorView.findViewById(android.R.id.content);

        saveViewScreenshot(ctx, baseName, isPNG, saveWithHeader, view);

    }

    /**
     * Grabs current screen.
     *
     * @param context        Context to retrieve the application wide 'files' directory
     * @param baseName       Name of the file. No extension
     * @param isPNG          Do we want to save the screenshot as a .png or .jpg?  Not sure one format has an advantage
     *                       over the other
     * @param saveWithHeader If we want to save it with a time header for how old it is
     * @param content        View to get the screenshot of
     */
    public static void saveViewScreenshot(Context context, String baseName, boolean isPNG,
            boolean saveWithHeader, View content) {
        // A cache the caller already enabled is reused and left in place. Otherwise a temporary
        // cache is built and destroyed after saving, so the view ends in the state it started in.
        if (content.isDrawingCacheEnabled()) {
            final Bitmap theBitmap = content.getDrawingCache();
            saveBitmap(context, theBitmap, baseName, isPNG, saveWithHeader);
        } else {
            content.buildDrawingCache();
            final Bitmap theBitmap = content.getDrawingCache();
            saveBitmap(context, theBitmap, baseName, isPNG, saveWithHeader);
            // Safe to drop only here because saveBitmap has already finished compressing the
            // bitmap.
            content.destroyDrawingCache();
        }
    }

    /**
     * Saves a generic bitmap
     */
    public static void saveBitmap(Context context, Bitmap theBitmap, String baseName,
            boolean isPNG, boolean saveWithHeader) {
        try {
            // The bitmap is compressed to a temporary file in the cache dir first. It is then
            // copied through saveFile into irfiles, and the temporary file is deleted. PNG is
            // lossless, so its quality 100 has no effect, while JPEG uses quality 90.
            final File internalFile = new File(context.getCacheDir(),
                    System.currentTimeMillis() + (isPNG ? ".png" : ".jpg"));
            final FileOutputStream imgOut = new FileOutputStream(internalFile);
            try {
                if (isPNG) {
                    theBitmap.compress(Bitmap.CompressFormat.PNG, 100, imgOut);
                } else {
                    theBitmap.compress(Bitmap.CompressFormat.JPEG, 90, imgOut);
                }
            } catch (final RuntimeException e) {
                // No image, e.g. a null drawing cache: the temporary file goes, and the error is
                // logged below.
                internalFile.delete();
                throw e;
            } finally {
                imgOut.close();
            }

            final FileInputStream imageInpt = new FileInputStream(internalFile);
            saveFile(context, imageInpt, baseName, (isPNG ? "png" : "jpg"), saveWithHeader);
            imageInpt.close();
            internalFile.delete();

        } catch (final Exception e) {
            InternalLog.logException(e);
        }
    }

    /**
     * Retrieve the 'irfiles' directory from files.  Creates it if it doesn't exist.
     *
     * @param ctx context to find the files directory
     * @return the 'irfiles' directory
     */
    private static File findIrFilesDir(Context ctx) {
        // Lives in the app's private files dir. Every file here is moved into the next issue
        // report or swept once stale.
        File ret = new File(ctx.getFilesDir(), "irfiles");
        if (!ret.exists()) {
            ret.mkdirs();
        }

        return ret;
    }

    /**
     * Checks the app status with the server.
     *
     * @param ctx         Context needed to reach any system levels stuff
     * @param issueParams Optional parameters to send up to the server
     * @return downloadId of the APK if there is an update available
     */
    public static synchronized String checkStatus(final Context ctx, IssueParam... issueParams) {
        // Varargs are wrapped into a list. Empty varargs give an empty list, so no params are
        // sent.
        return checkStatus(ctx, buildParamList(issueParams));
    }

    private static ArrayList<IssueParam> buildParamList(IssueParam[] issueParams) {
        ArrayList<IssueParam> paramList = new ArrayList<IssueParam>(issueParams.length);
        for(IssueParam param : issueParams) {
            paramList.add(param);
        }
        return paramList;
    }

    /**
     * Checks App Status and then requests Download ID if available.
     *
     * @param ctx         Context to getting app name, version and other build info.
     * @param issueParams List of keyPair values sent with the status check.
     * @return downloadId of the APK if there is an update available
     */
    public static synchronized String checkStatus(final Context ctx, List<IssueParam> issueParams) {
        // Returns null both when no update is offered and when anything fails, including the
        // server call or parsing. A mode sent by the server is stored before the download id is
        // returned.
        try {

            //We do a little work behind the scenes to send extra build info
            final Appdebug.AppStatusCheckTO.Builder statusBuilder = Appdebug.AppStatusCheckTO.newBuilder();

            final String packageName = ctx.getPackageName();

            // Null when the package cannot be found. The exception this causes below is caught,
            // and the method then returns null.
            final PackageInfo packageInfo = loadPackageInfo(ctx);

            statusBuilder.setPackageName(packageName)
                    .setVersion(packageInfo.versionCode);

            // Display names, so the values follow the device locale rather than fixed codes.
            statusBuilder.setLanguage(Locale.getDefault().getDisplayLanguage());
            statusBuilder.setTimeZone(TimeZone.getDefault().getDisplayName());

            statusBuilder.setBuildProduct(Build.PRODUCT);
            statusBuilder.setBuildManu(Build.MANUFACTURER);
            statusBuilder.setBuildVersion(Build.VERSION.RELEASE);
            statusBuilder.setBuildSdk(Build.VERSION.SDK_INT);

            // A null list is treated as no params.
            if (issueParams != null) {
                for (IssueParam param : issueParams) {
                    statusBuilder.addIssueParams(Appdebug.IssueParam.newBuilder()
                            .setName(param.getName())
                            .setValue(param.getValue())
                            .build());
                }
            }

            InputStream inputStream = UploadManagerService
                    .callServerWithPayload("checkAppStatus",
                            statusBuilder.build().toByteArray());

            Appdebug.AppStatusCheckReturnTO appStatusCheckReturnTO =
                    Appdebug.AppStatusCheckReturnTO.parseFrom(inputStream);

            // The stored mode changes only when the response carries one. Otherwise the previous
            // value stays.
            if (appStatusCheckReturnTO.hasMode()) {
                Prefs.setMode(ctx, appStatusCheckReturnTO.getMode().name());
            }

            if(appStatusCheckReturnTO.hasApkDownloadId()) {
                return appStatusCheckReturnTO.getApkDownloadId();
            }
        }
        catch(Exception e) {
            InternalLog.logException(e);
        }
        return null;
    }


    /**
     * Checks with the server to see if there is a new version that the user can download and install.  If there
     * is one, you get an AlertDialog to present to the user.
     *
     * @param notificationTitle Message shown in the dialog
     * @param ctx               Context needed to reach system stuff and start activities, etc.
     * @param issueParams       Optional parameters to send up to the server
     * @return AlertDialog ready to be shown if there is a new version, or null
     */
    public static synchronized AlertDialog checkStatusPromptDownload(final String notificationTitle, final Context ctx,
            IssueParam... issueParams) {
        return checkStatusPromptDownload(notificationTitle, ctx, buildParamList(issueParams));
    }

    /**
     * Checks with the server to see if there is a new version that the user can download and install.  If there
     * is one, you get an AlertDialog to present to the user.
     *
     * @param notificationTitle Message shown in the dialog
     * @param ctx               Context needed to reach system stuff and start activities, etc.
     * @param issueParams       Optional parameters to send up to the server
     * @return AlertDialog ready to be shown if there is a new version, or null
     */
    public static synchronized AlertDialog checkStatusPromptDownload(final String notificationTitle, final Context ctx,
            final List<IssueParam> issueParams) {
        // The server is contacted first, so the mode may update even when the user chose "Never".
        // The opt-out is checked only after an update is offered.
        final String downloadId = checkStatus(ctx, issueParams);
        if(downloadId != null) {
            final PackageInfo packageInfo = loadPackageInfo(ctx);
            // The opt-out is keyed by the installed versionCode, so it stops applying once the
            // installed versionCode changes.
            if(Prefs.neverCheckForVersion(ctx, packageInfo.versionCode)){
                return null;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

            alert.setTitle("New Download Version");
            alert.setMessage(notificationTitle);

            // Opens the download page for this id through ACTION_VIEW.
            alert.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final String downloadUrl = "https://apps.example/irdownload/" + downloadId;

                    final Uri myUrl = Uri.parse(downloadUrl);
                    final Intent update = new Intent(Intent.ACTION_VIEW).setData(myUrl);

                    ctx.startActivity(update);
                }
            });

            alert.setNeutralButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            // Records the opt-out for the installed versionCode. Later calls then return null
            // instead of a dialog.
            alert.setNegativeButton("Never", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Prefs.setNeverCheckForVersion(ctx, packageInfo.versionCode, true);
                }
            });

            return alert.create();
        }

        return null;
    }

    /**
     * Send a crash report to the server using a throwable and MemLog.  Don't call within the context
     * of a Service (duh!)
     *
     * @param ctx       Context needed to reach system stuff and start activities, etc.
     * @param msg       Text describing an issue
     * @param throwable Can pass in null if you don't have an Exception/Error
     * @param params    Optional parameters to send up to the server
     */
    public static synchronized void sendMemLoggerReport(Context ctx, String msg, Throwable throwable,
            IssueParam... params) {
        sendMemLoggerReport(ctx, msg, throwable, buildParamList(params));
    }

    /**
     * Send a crash report to the server using a throwable and MemLog.  Don't call within the context
     * of a Service (duh!)
     *
     * @param ctx         Context needed to reach system stuff and start activities, etc.
     * @param msg         Text describing an issue
     * @param throwable   Can pass in null if you don't have an Exception/Error
     * @param issueParams Optional parameters to send up to the server
     */
    public static synchronized void sendMemLoggerReport(Context ctx, String msg, Throwable throwable,
            List<IssueParam> issueParams) {
        // Returns silently, sending nothing, if package info cannot be loaded.
        final String pkgName = ctx.getPackageName();
        final PackageInfo pkgInfo = loadPackageInfo(ctx);
        if(pkgInfo == null) {
            return;
        }

        String stack = null;
        String hash = null;

        // Stack text and hash are sent only with a throwable. With null, the report carries just
        // the message and the log.
        if(throwable != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.close();
            stack = sw.toString();
            hash = ThrowableUtils.hashThrowable(throwable);
        }

        // Snapshots the shared MemLog at this moment without clearing it, so its entries can
        // appear again in later reports.
        sendIssueReport(ctx, pkgName, pkgInfo.versionCode, msg, stack, hash, MemLog.getInstance()
                .toString(), issueParams);
    }

    /**
     * This method does the work and hands the issue report to the upload service.
     *
     * @param ctx         Context needed to reach system stuff and start activities, etc.
     * @param pkgName     Package name for your application
     * @param versionCode Version number for your application
     * @param description A text description of the crash
     * @param stackTrace  A full stack trace string usually containing a Throwable stack trace
     * @param stackHash   Hash identifying the stack trace
     * @param logTrace    Log text saved as a file with the report
     * @param issueParams Optional parameters to send up to the server
     */
    public static synchronized void sendIssueReport(final Context ctx, String pkgName, Integer versionCode, final String description,
            final String stackTrace, final String stackHash, final String logTrace, List<IssueParam> issueParams) {

        // Order matters. The log is saved into irfiles first, then every file in irfiles is moved
        // into this report's directory, so the log, screenshots and databases travel together. Any
        // failure is logged and nothing is uploaded.
        try {

            //Generate an identifier for this crash
            final UUID reportId = UUID.randomUUID();

            final Appdebug.IssueReportTO.Builder issueBuilder = Appdebug.IssueReportTO.newBuilder();

            issueBuilder.setReportId(reportId.toString())
                    .setPackageName(pkgName)
                    .setVersion(versionCode);

            if (description != null) {
                issueBuilder.setDescription(description);
            }
            if (stackTrace != null) {
                issueBuilder.setStackTrace(stackTrace);
            }
            if (stackHash != null) {
                issueBuilder.setStackHash(stackHash);
            }
            // The log text goes out as a file with the report, not as a field of the report data.
            if (logTrace != null) {
                InputStream logStream = new ByteArrayInputStream(logTrace.getBytes());
                saveFile(ctx, logStream, "log", "log", true);
            }
            issueBuilder.setLanguage(Locale.getDefault().getDisplayLanguage());
            issueBuilder.setTimeZone(TimeZone.getDefault().getDisplayName());

            issueBuilder.setBuildProduct(Build.PRODUCT);
            issueBuilder.setBuildManu(Build.MANUFACTURER);
            issueBuilder.setBuildVersion(Build.VERSION.RELEASE);
            issueBuilder.setBuildSdk(Build.VERSION.SDK_INT);

            if(issueParams != null) {
                for (IssueParam param : issueParams) {
                    issueBuilder.addIssueParams(Appdebug.IssueParam.newBuilder()
                            .setName(param.getName())
                            .setValue(param.getValue())
                            .build());
                }
            }

            File directory = IssueReportUtils.createIssueDirectory(ctx, reportId.toString());
            File dataFile = IssueReportUtils.createIssueReportDataFile(directory);

            Appdebug.IssueReportTO issue = issueBuilder.build();

            // Moves everything pending, including files from earlier saves that are not yet stale.
            // irfiles ends up emptied for the next report.
            File[] copyFiles = findIrFilesDir(ctx).listFiles();
            for(File cp : copyFiles) {
                cp.renameTo(new File(directory, cp.getName()));
            }

            // The report data is written last, just before the directory is handed to the upload
            // service.
            byte[] payload = issue.toByteArray();
            IOUtils.copy(payload, dataFile);

            UploadManagerService.callMe(ctx, directory);
        }
        catch (Exception e) {
            InternalLog.logException(e);
        }
    }

    /**
     * Returns null when the package is not found. Callers must handle null.
     */
    private static PackageInfo loadPackageInfo(Context ctx) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            InternalLog.logException(e);
            InternalLog.log("Failed sending report");
        }

        return packageInfo;
    }
}
