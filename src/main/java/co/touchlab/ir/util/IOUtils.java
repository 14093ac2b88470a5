/*
 * Small stream and file helpers used by the zip writer and the uploader. Every copy funnels into
 * the package-private stream-to-stream loop, which moves 4096-byte chunks until read returns -1
 * and closes neither side. The file variants open their own stream and close it in a finally
 * block, so a failed write still releases the file. loadIntoByteArray reads a whole file into
 * memory and is what the upload path posts.
 */
package co.touchlab.ir.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils
{
    /**
     * Writes the stream into the file, replacing it. The input stays open for the caller.
     */
    public static void copy(InputStream in, File file) throws IOException
    {
        // FileOutputStream truncates an existing file, so any earlier content is replaced rather
        // than appended to.
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            copy(in, out);
        }
        finally
        {
            out.close();
        }
    }

    public static void copy(byte[] data, File file) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }

    public static byte[] loadIntoByteArray(File file) throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        try
        {
            // The file length is only a starting capacity; the stream grows if the file changes
            // while it is being read.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            copy(in, out);
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Closes and flushes neither stream, so the caller owns both ends.
     */
    static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, read);
        }
    }
}
