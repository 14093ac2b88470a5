/*
 * Renders a throwable's stack and its causes as text and hashes that text with Hash.md5.
 */
package co.touchlab.ir.util;

public class ThrowableUtils
{
	public static String hashThrowable(Throwable t)
    {
        String stackString = stackFromThrowable(t);
        return Hash.md5(stackString);
    }

    public static String stackFromThrowable(Throwable t)
    {
        StringBuilder sb = new StringBuilder();

        appendStack(t, sb);

        return sb.toString();
    }

    private static void appendStack(Throwable t, StringBuilder sb)
    {
        final StackTraceElement[] stackTrace = t.getStackTrace();

        for (StackTraceElement stackTraceElement : stackTrace)
        {
            // Only class name and line number are kept, so traces that differ only in message or
            // method name hash alike.
            sb.append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getLineNumber()).append("\n");
        }

		// Recurses down the cause chain, appending each cause's frames after its wrapper's.
		if(t.getCause() != null)
			appendStack(t.getCause(), sb);
    }
}
