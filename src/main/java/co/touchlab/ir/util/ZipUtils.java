/*
 * Builds a flat zip from the regular files sitting directly in one directory, streaming each file
 * through IOUtils.copy into its own entry.
 */
package co.touchlab.ir.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    /**
     * Writes each file directly in the directory as an entry of the zip, under its own name.
     */
    public static void createZipFileFromDirectory(File directory, File zipFile) throws IOException
    {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        try
        {
            for (File file : directory.listFiles())
            {
                // Subdirectories are skipped, so nested content never reaches the zip.
                if (!file.isFile())
                    continue;

                zip.putNextEntry(new ZipEntry(file.getName()));
                FileInputStream in = new FileInputStream(file);
                try
                {
                    IOUtils.copy(in, zip);
                }
                finally
                {
                    in.close();
                }
                // Each entry is closed before the next one starts; the finally close also finishes
                // the archive.
                zip.closeEntry();
            }
        }
        finally
        {
            zip.close();
        }
    }
}
