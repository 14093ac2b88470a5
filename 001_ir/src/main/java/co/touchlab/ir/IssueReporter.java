/*
 * Collects diagnostic files for an app into a private staging folder named irfiles, then bundles
 * them with device, build and exception details into issue reports that go to
 * UploadManagerService. The saveFile overloads and their json, xml, txt, database, screenshot and
 * bitmap wrappers all lead to the InputStream saveFile. That method writes into irfiles under a
 * per-type size cap and then prunes old or excess files. A report is built either at once by
 * sendIssueReport, or in two steps: pendingIssueReport stages the files in pendingirfiles and
 * returns the report, and sendPendingIssueReport later moves them into the report's own folder and
 * ships it. The stream saveFile and the report methods are synchronized on the class, so a save
 * and a report build never interleave.
 */
package co.touchlab.ir;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.IOUtils;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.PackageUtils;
import co.touchlab.ir.util.Prefs;
import co.touchlab.ir.util.ThrowableUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class IssueReporter
{

    /**
     * Time in epoch milliseconds of the last stale-file sweep. Starting at 0 means the first
     * unforced check always runs, since the current time minus 0 exceeds the interval.
     */
    private static long lastFileCheck = 0;
    /**
     * Any file in irfiles last modified more than 90000 ms ago, that is 90 seconds, is deleted by
     * the next sweep in cleanStaleFiles.
     */
    public static final int MAX_FILE_AGE = 90000; // Max file age in milliseconds
    /**
     * Minimum gap between unforced sweeps, so the sweep that saveFile triggers runs at most once
     * per 10000 ms.
     */
    public static final int CHECK_STALE_FILES_INTERVAL = 10000;// 10seconds

    /**
     * One 2048-byte copy buffer per thread, created lazily by copy, so copies on different threads
     * never share a buffer.
     */
    private static ThreadLocal<byte[]> bufferTL = new ThreadLocal<byte[]>();

    /**
     * Filled from Prefs on first use and then reused; it is read and written only inside the
     * synchronized getDeviceId.
     */
    private static String deviceId;
    private static Boolean betaMode;
    
    /**
     * Synchronized so two threads can't both find the cache null and load the id twice. Later
     * calls return the cached value without touching Prefs.
     */
    private static synchronized String getDeviceId(Context c)
    {
        if (deviceId == null)
            deviceId = Prefs.getDeviceId(c);
        
        return deviceId;
    }
    
    public static Prefs.Mode getMode(Context c)
    {
        return Prefs.getMode(c);
    }

    public static Prefs.VersionStatus getVersionStatus(Context c)
    {
        return Prefs.getVersionStatus(c);
    }
    

    /**
     * Copies until end of stream and returns the byte count, or throws FileTooBigException once more
     * than fileLimit bytes are read. Flushes the output but closes neither stream.
     */
    private static long copy(InputStream inputStream, OutputStream outputStream, long fileLimit) throws IOException,
            FileTooBigException
    {
        long bytesCopied = 0;
        byte[] buffer = bufferTL.get();
        if (buffer == null)
        {
            buffer = new byte[2048];
            bufferTL.set(buffer);
        }

        // The limit is checked after each chunk is counted but before it is written. With full
        // 2048-byte reads and a limit of 3000, the first chunk is written (total 2048), and the
        // second brings the total to 4096 and throws before any of it is written.
        for (int read = 0; (read = inputStream.read(buffer)) != -1;)
        {
            bytesCopied += read;
            if (bytesCopied > fileLimit)
                throw new FileTooBigException();

            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
        return bytesCopied;
    }

    /**
     * Opening the FileOutputStream truncates any existing file of that name. The stream is closed
     * even when the copy throws or hits the limit, while the input stream stays open for the
     * caller.
     */
    private static long copy(InputStream inputStream, File file, long fileLimit) throws IOException,
            FileTooBigException
    {
        long bytesCopied = 0;
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try
        {
            bytesCopied = copy(inputStream, fileOutputStream, fileLimit);
        }
        finally
        {
            fileOutputStream.close();
        }

        return bytesCopied;
    }

    /**
     * Deletes files in irfiles that are too old, or that push the running size total past the
     * budget from the app settings, counting the newest files first. Unforced calls run at most
     * once per CHECK_STALE_FILES_INTERVAL, while force skips that gate.
     */
    private static void cleanStaleFiles(Context c, boolean force)
    {
        File filesDir = findIrFilesDir(c);

        long now = System.currentTimeMillis();
        long lastStaleFileCheck = (now - lastFileCheck);

        if ((lastStaleFileCheck > CHECK_STALE_FILES_INTERVAL) || (force))
        {
            lastFileCheck = now;

            File[] files = filesDir.listFiles();

            // Newest first means the size budget keeps the most recent files. With a 1000-byte
            // budget and files of 600, 300 and 400 bytes from newest to oldest, the totals are
            // 600, 900 and 1300, so only the oldest is deleted.
            Arrays.sort(files, new Comparator<File>()
            {
                public int compare(File f1, File f2)
                {
                    // in reverse order
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            long runningTotal = 0;
            long maxFileSizeTotal = Prefs.getAppSettings(c).getTotalFilesSize();

            for (File file : files)
            {
                long fileAge = (now - file.lastModified());
                // A file's length is added before any delete and stays in the total, so once the
                // budget is passed, every older file is deleted too.
                runningTotal = runningTotal + file.length();

                if ((fileAge > MAX_FILE_AGE) || (runningTotal > maxFileSizeTotal))
                {
                    file.delete();
                }
            }
        }
    }

    /**
     * Writes the stream into irfiles as name.timestamp.type, or as name.0.type without a
     * timestamp, so a repeat save of the same name without a timestamp overwrites the earlier
     * file. It does nothing unless Prefs reports the mode as active. An oversize input leaves no
     * file. Errors are logged, not thrown, and the input stream is not closed here.
     */
    public synchronized static void saveFile(Context c, InputStream inputStream, String fileName, String fileType,
            boolean addTimeStamp)
    {
        try
        {
            if (!Prefs.isModeActive(c))
                return;

            File filesDir = findIrFilesDir(c);

            long now = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder();
            sb.append(fileName);
            // For example, fileName crash, type txt and now = 12345 give crash.12345.txt, or
            // crash.0.txt when addTimeStamp is false.
            sb.append(".").append(addTimeStamp ? now : 0);
            sb.append(".").append(fileType);

            // The cap is looked up per file type in the app settings and passed to copy as its
            // byte limit.
            long fileTypeMaxSize = Prefs.getAppSettings(c).getFileTypeMaxSize(fileType);

            File saveFileObj = new File(filesDir, sb.toString());
            try
            {
                copy(inputStream, saveFileObj, fileTypeMaxSize);
            }
            catch (FileTooBigException e)
            {
                MemLog.e("saveFile:FileTooBigException", "Reached max file size for file:" + fileName
                        + " with a limit of " + fileTypeMaxSize + "bytes.", e);
                // Removes the partial file written before the limit was reached, so no truncated
                // copy is kept.
                saveFileObj.delete();
            }

            // Runs after the write, so the new file takes part in the sweep; as the newest, it is
            // counted first against the size budget.
            cleanStaleFiles(c, false);
        }
        catch (Exception e)
        {
            InternalLog.logException(e);
        }
    }

    public static void saveFile(Context c, String input, String fileName, String fileType, boolean addTimeStamp)
    {
        // The string is encoded with the platform default charset through getBytes().
        saveFile(c, new ByteArrayInputStream(input.getBytes()), fileName, fileType, addTimeStamp);
    }

    /**
     * A null or nonexistent file is skipped silently. The stream opened here is closed in finally,
     * whatever saveFile did with it.
     */
    public static void saveFile(Context c, File file, String fileName, String fileType, boolean addTimeStamp)
    {
        if (file == null)
            return;

        if (!file.exists())
            return;

        FileInputStream fileInput = null;
        try
        {
            fileInput = new FileInputStream(file);
            saveFile(c, fileInput, fileName, fileType, addTimeStamp);
        }
        catch (FileNotFoundException e)
        {
            InternalLog.logException(e);
        }
        finally
        {
            try
            {
                if (fileInput != null)
                {
                    fileInput.close();
                }
            }
            catch (IOException e)
            {
                InternalLog.logException(e);
            }
        }
    }

    public static void saveJson(Context c, String jsonValue, String fileName, boolean addTimeStamp)
    {
        saveFile(c, jsonValue, fileName, "json", addTimeStamp);
    }

    public static void saveXml(Context c, String xmlValue, String fileName, boolean addTimeStamp)
    {
        saveFile(c, xmlValue, fileName, "xml", addTimeStamp);
    }

    public static void saveTxt(Context c, String txtValue, String fileName, boolean addTimeStamp)
    {
        saveFile(c, txtValue, fileName, "txt", addTimeStamp);
    }

    /**
     * Copies the named database file into irfiles with type db. It returns false only when opening
     * or closing the database file throws, because the inner saveFile catches and logs its own
     * errors, even when the mode is inactive and nothing is written.
     */
    public static boolean saveDatabase(Context c, String dbName, boolean addTimeStamp)
    {
        try
        {
            FileInputStream inp = null;
            try
            {
                File databasePath = c.getDatabasePath(dbName);

                inp = new FileInputStream(databasePath);
                saveFile(c, inp, dbName, "db", addTimeStamp);
            }
            finally
            {
                if (inp != null)
                {
                    inp.close();
                }
            }

            return true;
        }
        catch (Exception e)
        {
            InternalLog.logException(e);
            return false;
        }
    }

    /**
     * Captures only the content area the activity set, looked up by android.R.id.content inside
     * the window's decor view.
     */
    public static void saveScreenshot(Activity activity, String fileName, boolean saveAsPNG, boolean addTimeStamp)
    {
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        saveViewScreenshot(activity, fileName, saveAsPNG, addTimeStamp, view);
    }

    public static void saveViewScreenshot(Context c, String fileName, boolean saveAsPNG, boolean addTimeStamp, View view)
    {
        // A drawing cache the view already keeps is reused and left in place. Otherwise one is
        // built just for this capture and destroyed afterwards, so the view returns to its earlier
        // state.
        if (view.isDrawingCacheEnabled())
        {
            Bitmap b = view.getDrawingCache();
            saveBitmap(c, b, fileName, saveAsPNG, addTimeStamp);
        }
        else
        {
            view.buildDrawingCache();
            Bitmap b = view.getDrawingCache();
            saveBitmap(c, b, fileName, saveAsPNG, addTimeStamp);
            view.destroyDrawingCache();
        }
    }

    /**
     * Compresses the bitmap into a temporary file in the cache directory, named by the current
     * millisecond, then copies it into irfiles through saveFile and deletes it. PNG uses quality
     * 100 and JPEG 90. Any exception is logged, not thrown.
     */
    public static void saveBitmap(Context c, Bitmap bitmap, String fileName, boolean saveAsPNG, boolean addTimeStamp)
    {
        try
        {
            File imageFile = new File(c.getCacheDir(), System.currentTimeMillis() + (saveAsPNG ? ".png" : ".jpg"));

            FileOutputStream imgOut = new FileOutputStream(imageFile);

            try
            {
                if (saveAsPNG)
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, imgOut);
                }
                else
                {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imgOut);
                }
            }
            catch (RuntimeException e)
            {
                // No image, e.g. a null drawing cache: the temporary file goes, and the error is
                // logged below.
                imageFile.delete();
                throw e;
            }
            finally
            {
                imgOut.close();
            }

            FileInputStream imageInpt = new FileInputStream(imageFile);
            saveFile(c, imageInpt, fileName, saveAsPNG ? "png" : "jpg", addTimeStamp);
            imageInpt.close();

            imageFile.delete();
        }
        catch (Exception e)
        {
            InternalLog.logException(e);
        }
    }

    /**
     * Creates irfiles under the app's private files directory when it is absent, so the folder
     * exists before a save or move uses it.
     */
    private static File findIrFilesDir(Context c)
    {
        File filesDir = new File(c.getFilesDir(), "irfiles");
        if (!filesDir.exists())
            filesDir.mkdirs();

        return filesDir;
    }

    /**
     * Same as findIrFilesDir but for pendingirfiles, the staging folder of a report prepared by
     * pendingIssueReport.
     */
    private static File findPendingIrFilesDir(Context c)
    {
        File filesDir = new File(c.getFilesDir(), "pendingirfiles");
        if (!filesDir.exists())
            filesDir.mkdirs();

        return filesDir;
    }

    /**
     * Turns a varargs array into a list. Calling with no params gives an empty array and so an
     * empty list, and an explicit null array also becomes an empty list.
     */
    private static ArrayList<IssueParam> buildParamList(IssueParam[] params)
    {
        if (params == null)
            return new ArrayList<IssueParam>(0);

        ArrayList<IssueParam> paramsList = new ArrayList<IssueParam>(params.length);
        for (IssueParam param : params)
        {
            paramsList.add(param);
        }

        return paramsList;
    }

    // Checks the IR status of this app through the UploadManagerService
    public synchronized static void checkStatus(Context c, IssueParam... params)
    {
        checkStatus(c, buildParamList(params));
    }

    public synchronized static void checkStatus(Context c, List<IssueParam> params)
    {
        UploadManagerService.callMeCheck(c, params);
    }

    public synchronized static void sendIssueReport(Context c, boolean force, String description, Throwable t,
            IssueParam... params)
    {
        sendIssueReport(c, force, description, t, buildParamList(params));
    }

    /**
     * Each report gets a fresh random UUID, used as its id and to create its own folder. If
     * prepareIssueReport returns null, shipIt throws a NullPointerException on the null report,
     * catches and logs it, and nothing is uploaded.
     */
    public synchronized static void sendIssueReport(Context c, boolean force, String description, Throwable t,
            List<IssueParam> params)
    {
        String issueId = UUID.randomUUID().toString();

        File issueReportDir = IssueReportUtils.createIssueDirectory(c, issueId);
        IssueReport reportValueObject = IssueReporter.prepareIssueReport(c, force, issueReportDir, issueId, t, params);
        shipIt(c, description, issueReportDir, reportValueObject);
    }

    public synchronized static IssueReport pendingIssueReport(Context c, boolean force, Throwable t,
            IssueParam... params)
    {
        return pendingIssueReport(c, force, t, buildParamList(params));
    }

    /**
     * Empties pendingirfiles first, so only one pending report's files exist at a time, then
     * prepares the report with that folder as its destination, which moves the irfiles contents
     * there. The report is not shipped until it is passed to sendPendingIssueReport.
     */
    public synchronized static IssueReport pendingIssueReport(Context c, boolean force, Throwable t,
            List<IssueParam> params)
    {
        String issueId = UUID.randomUUID().toString();

        File pendingDir = findPendingIrFilesDir(c);
        File[] files = pendingDir.listFiles();
        for (File file : files)
        {
            file.delete();
        }

        return IssueReporter.prepareIssueReport(c, force, pendingDir, issueId, t, params);
    }

    /**
     * Creates the report folder from the report's id, moves the staged files into it, then ships
     * it. Files saved after pendingIssueReport land in irfiles rather than the pending folder, so
     * they are not included.
     */
    public synchronized static void sendPendingIssueReport(Context c, IssueReport reportVO, String description)
    {
        File pendingDir = findPendingIrFilesDir(c);
        File issueReportDir = IssueReportUtils.createIssueDirectory(c, reportVO.reportId);
        moveAllFiles(pendingDir, issueReportDir);
        shipIt(c, description, issueReportDir, reportVO);
    }

    /**
     * A non-null description replaces the report's own description before serialization. The JSON
     * is written as the report folder's data file, and the folder is then handed to the upload
     * service. Any exception is logged rather than thrown.
     */
    private static void shipIt(Context c, String description, File issueReportDir, IssueReport reportValueObject)
    {
        try
        {
            // Add the user provided description to the report
            if (description != null)
                reportValueObject.description = description;

            // create and save the report data file
            byte[] reportByteArray = reportValueObject.toJson().getBytes();
            File irDataFile = IssueReportUtils.createIssueReportDataFile(issueReportDir);
            IOUtils.copy(reportByteArray, irDataFile);

            // hand the report directory to the UploadManagerService
            if (issueReportDir != null)
                UploadManagerService.callMe(c, issueReportDir);

        }
        catch (Exception e)
        {
            InternalLog.logException(e);
        }
    }

    /**
     * Gathers the exception text and hash, the in-memory log, app, locale and device details and
     * the caller's params into a new report, then moves every file in irfiles into issueReportDir.
     * It returns null when package info is missing, when the mode is inactive and force is false,
     * or on any exception.
     */
    private synchronized static IssueReport prepareIssueReport(Context c, boolean force, File issueReportDir,
            String issueId, Throwable t, List<IssueParam> params)
    {
        try
        {
            String packageName = c.getPackageName();

            PackageInfo packageInfo = PackageUtils.loadPackageInfo(c);
            if (packageInfo == null)
                return null;

            // process exception
            String stackTrace = null;
            String stackHash = null;

            if (t != null)
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                pw.close();

                stackTrace = sw.toString();
                stackHash = ThrowableUtils.hashThrowable(t);
            }

            // The log text is read and the forced sweep runs before the mode check, so both happen
            // even when the method then returns null.
            String logTrace = MemLog.getInstance().toString();

            // The forced sweep drops files that are too old or over the size budget before the
            // rest are moved into the report.
            IssueReporter.cleanStaleFiles(c, true);

            // check if the mode is Active
            if (!force)
            {
                if (!Prefs.isModeActive(c))
                    return null;
            }

            IssueReport reportValueObject = new IssueReport();
            reportValueObject.reportId = issueId;
            reportValueObject.packageName = packageName;
            reportValueObject.version = packageInfo.versionCode;
            
            if (stackTrace != null)
                reportValueObject.stackTrace = stackTrace;
            if (stackHash != null)
                reportValueObject.stackHash = stackHash;
            

            if (logTrace != null)
            {
                ByteArrayInputStream logIn = new ByteArrayInputStream(logTrace.getBytes());
                // saveFile checks the mode again on its own, so with force set and the mode
                // inactive the log file is not written and the report carries no log.
                IssueReporter.saveFile(c, logIn, "log", "log", true);
            }

            // Both names are display names in the device's default locale, such as a language name
            // rather than a language code.
            reportValueObject.language = Locale.getDefault().getDisplayLanguage();
            reportValueObject.timeZone = TimeZone.getDefault().getDisplayName();

            reportValueObject.buildProduct = Build.PRODUCT + "/" + Build.MODEL;
            reportValueObject.buildManu = Build.MANUFACTURER;
            reportValueObject.buildVersion = Build.VERSION.RELEASE;
            reportValueObject.buildSdk = Build.VERSION.SDK_INT;

            // add the stored device id
            reportValueObject.deviceId = IssueReporter.getDeviceId(c);

            // add user provided params
            if (params != null)
            {
                for (IssueParam param : params)
                {
                    reportValueObject.addIssueParam(param.getName(), param.getValue());
                }
            }

            File inDir = findIrFilesDir(c);

            // Runs last so the log file saved above is among the files moved into the report
            // folder.
            moveAllFiles(inDir, issueReportDir);

            return reportValueObject;
        }
        catch (Exception e)
        {
            InternalLog.logException(e);
        }

        return null;
    }

    /**
     * Moves each top-level entry of fromDir into toDir under its own name, each by a single
     * rename.
     */
    private static void moveAllFiles(File fromDir, File toDir)
    {
        File[] files = fromDir.listFiles();
        for (File file : files)
        {
            file.renameTo(new File(toDir, file.getName()));
        }
    }

    /**
     * Thrown by copy once the byte limit is passed; saveFile catches it and deletes the partial
     * file.
     */
    private static class FileTooBigException extends Exception
    {
    }

}
