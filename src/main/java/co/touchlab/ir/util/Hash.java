/*
 * Hashes strings to MD5 hex text using the JDK's MessageDigest.
 */
package co.touchlab.ir.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash
{
    /**
     * The MD5 of the string's UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String md5(String s)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                // %02x keeps leading zeros, so byte 10 becomes "0a" and -1 becomes "ff", and the
                // 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // The checked exception is rethrown unchecked, so md5 needs no throws clause.
            throw new RuntimeException(e);
        }
    }
}
