package co.touchlab.ir.process;

import android.content.Context;

import co.touchlab.ir.IssueParam;
import co.touchlab.ir.IssueReporter;
import co.touchlab.ir.util.ExceptionCallBack;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.Prefs;

import java.util.List;

/**
 * Uncaught exception handler that sends an issue report and then passes the exception on to the
 * previously installed default handler.
 */
public class AppMonitorDefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defExHandler;
    private Context context;
    private ExceptionCallBack callBack;

    public AppMonitorDefaultExceptionHandler(Context c, Thread.UncaughtExceptionHandler defExHandler, ExceptionCallBack callBack) {
        this.context = c;
        this.defExHandler = defExHandler;
        this.callBack = callBack;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            List<IssueParam> issueParams = null;
            // The callback is optional; without it the report is sent with no params.
            if (callBack != null) {
                issueParams = callBack.exceptionTrigger(context);
            }

            IssueReporter.sendMemLoggerReport(context, throwable.getClass().getName(), throwable, issueParams);
        } catch (Exception e) {
            InternalLog.logException(e);
        } finally {
            // Runs even when the report or callback fails, so the previously installed handler
            // still gets the crash.
            defExHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Installs this handler as the default one when in beta mode, unless it is already installed.
     *
     * @param c
     */
    public static void replaceExceptionHandler(Context c, ExceptionCallBack cb) {
        // The mode defaults to Beta when never set, so this installs unless another mode was
        // stored.
        if (Prefs.getMode(c).equals(Prefs.MODE_BETA)) {
            Thread.UncaughtExceptionHandler defExHandler = Thread.getDefaultUncaughtExceptionHandler();

            // Skips wrapping when already installed, so repeated calls do not chain this handler
            // onto itself and report one crash twice.
            if (!(defExHandler instanceof AppMonitorDefaultExceptionHandler)) {
                AppMonitorDefaultExceptionHandler exHandler = new AppMonitorDefaultExceptionHandler(c, defExHandler, cb);

                Thread.setDefaultUncaughtExceptionHandler(exHandler);
            }
        }
    }
}
