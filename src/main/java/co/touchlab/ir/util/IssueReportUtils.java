package co.touchlab.ir.util;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

/**
 * Each report is a directory under files/irreports, named by its report id, until
 * UploadManagerService zips it into a .zip beside it.
 */
public class IssueReportUtils
{
    public static final String REPORTS_DIRECTORY = "irreports";
    public static final String DATA_FILE_NAME = "report.data";

    private static File findReportsDir(Context c)
    {
        File dir = new File(c.getFilesDir(), REPORTS_DIRECTORY);
        if (!dir.exists())
            dir.mkdirs();

        return dir;
    }

    public static File createIssueDirectory(Context c, String reportId)
    {
        File dir = new File(findReportsDir(c), reportId);
        dir.mkdirs();
        return dir;
    }

    public static File createIssueReportDataFile(File issueDirectory)
    {
        return new File(issueDirectory, DATA_FILE_NAME);
    }

    /**
     * Report directories and the zips left from earlier uploads, in no particular order.
     */
    public static File[] findAllIssueReports(Context c)
    {
        return findReportsDir(c).listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory() || file.getName().endsWith(".zip");
            }
        });
    }
}
