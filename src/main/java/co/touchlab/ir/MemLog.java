/*
 * Keeps a bounded in-memory list of timestamped log lines that can be turned into one block of
 * text for an issue report. Entries come in through log, usually by way of the one-letter
 * shortcuts or the ua user-action calls that UserActionLog makes. Once the list grows past
 * bufferSize, the oldest entry is dropped. toString joins the entries under the instance lock, and
 * IssueReporter.sendMemLoggerReport sends the shared getInstance log this way. The public
 * constructor makes a separate log with its own size.
 */
package co.touchlab.ir;

import android.text.format.DateFormat;

import co.touchlab.ir.util.InternalLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

/**
 * The class that holds the 'log' data. Saves messages to memory for use in user action logging.
 */
public class MemLog {
    public static final int DEFAULT_BUFFER_SIZE = 300;

    /**
     * Created lazily on the first getInstance call and then shared by every caller of getInstance.
     */
    private static MemLog instance;

    /**
     * clear swaps in a new list rather than emptying this one.
     */
    LinkedList<MemLogItem> bufferList;
    /**
     * Starts at 0 before resize runs, so any nonzero size in a constructor passes resize's
     * inequality check.
     */
    int                    bufferSize;

    private MemLog() {
        bufferList = new LinkedList<MemLogItem>();
        // bufferSize is still 0 here, so resize takes its branch and sets the cap to 300.
        resize(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Singleton retrieval method for MemLogger
     * @return the shared MemLog instance
     */
    public static synchronized MemLog getInstance() {
        // Both the check and the creation run under the class lock, so concurrent first calls get
        // a single instance.
        if(instance == null) {
            instance = new MemLog();
        }
        return instance;
    }

    /**
     * Builds a log that is separate from the shared getInstance one, so its entries never reach
     * sendMemLoggerReport. With a size of 0, each entry is removed right after it is added.
     */
    public MemLog(int bufferSize)
    {
        bufferList = new LinkedList<MemLogItem>();
        resize(bufferSize);
    }

    /**
     * Clears the log
     * @return this log
     */
    public synchronized MemLog clear() {
        bufferList = new LinkedList<MemLogItem>();
        return this;
    }

    /**
     * Changing the size throws away every entry, even when growing, for example from 300 to 500.
     * Passing the current size keeps the list unchanged.
     */
    public MemLog resize(int newSize) {
        if(bufferSize != newSize) {
            bufferSize = newSize;
            clear();
        }
        return this;
    }

    /**
     * Handles all the work of creating a new MemLogItem, adding the item to the list,
     * and dropping the oldest item when the buffer size is exceeded.
     * @return this log
     */
    public synchronized MemLog log(MemLogItem.Verbosity verbosity, String tag, String msg, Throwable err) {
        try {

            StringBuilder sb = new StringBuilder();

            // When msg and err are both null, the stored message is an empty string rather than
            // null.
            if (msg != null) {
                sb.append(msg);
            }


            if(err != null) {
                // The newline goes in only when there is text before the trace, so a trace-only
                // entry starts with the exception line.
                if(sb.length() > 0) {
                    sb.append("\n");
                }

                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                err.printStackTrace(pw);
                pw.close();

                sb.append(sw.toString());
            }

            bufferList.add(new MemLogItem(verbosity, tag, sb.toString()));

            // Each call adds exactly one entry, so one removal is enough to restore the cap. With
            // a size of 300, the 301st add drops the first entry.
            if (bufferList.size() > bufferSize) {
                bufferList.removeFirst();
            }
        }
        catch(Exception e) {
            // Failures are logged and swallowed, so callers always get this back and can keep
            // chaining calls.
            InternalLog.logException(e);
        }

        return this;
    }

    /**
     * The v, d, i, w and e groups differ only in the verbosity they pass to log.
     */
    public MemLog v(String tag, String msg) {
        return log(MemLogItem.Verbosity.VERBOSE, tag, msg, null);
    }

    public MemLog v(String tag, String msg, Throwable err) {
        return log(MemLogItem.Verbosity.VERBOSE, tag, msg, err);
    }

    public MemLog v(String tag, Throwable err) {
        return log(MemLogItem.Verbosity.VERBOSE, tag, null, err);
    }

    public MemLog d(String tag, String msg) {
        return log(MemLogItem.Verbosity.DEBUG, tag, msg, null);
    }

    public MemLog d(String tag, String msg, Throwable err) {
        return log(MemLogItem.Verbosity.DEBUG, tag, msg, err);
    }

    public MemLog d(String tag, Throwable err) {
        return log(MemLogItem.Verbosity.DEBUG, tag, null, err);
    }

    public MemLog i(String tag, String msg) {
        return log(MemLogItem.Verbosity.INFO, tag, msg, null);
    }

    public MemLog i(String tag, String msg, Throwable err) {
        return log(MemLogItem.Verbosity.INFO, tag, msg, err);
    }

    public MemLog i(String tag, Throwable err) {
        return log(MemLogItem.Verbosity.INFO, tag, null, err);
    }

    public MemLog w(String tag, String msg) {
        return log(MemLogItem.Verbosity.WARN, tag, msg, null);
    }

    public MemLog w(String tag, String msg, Throwable err) {
        return log(MemLogItem.Verbosity.WARN, tag, msg, err);
    }

    public MemLog w(String tag, Throwable err) {
        return log(MemLogItem.Verbosity.WARN, tag, null, err);
    }

    public MemLog e(String tag, String msg) {
        return log(MemLogItem.Verbosity.ERROR, tag, msg, null);
    }

    public MemLog e(String tag, String msg, Throwable err) {
        return log(MemLogItem.Verbosity.ERROR, tag, msg, err);
    }

    public MemLog e(String tag, Throwable err) {
        return log(MemLogItem.Verbosity.ERROR, tag, null, err);
    }

    /**
     * This is for logging user actions.  For example a button click.
     */
    public MemLog ua(String tag, String userAction) {
        return log(MemLogItem.Verbosity.USER_ACTION, tag, userAction, null);
    }

    /**
     * This is for logging user actions.  For example a button click.
     */
    public MemLog ua(String tag, String userAction, Throwable err) {
        return log(MemLogItem.Verbosity.USER_ACTION, tag, userAction, err);
    }

    /**
     * This is for logging user actions.  For example a button click.
     */
    public MemLog ua(String tag, Throwable err) {
        return log(MemLogItem.Verbosity.USER_ACTION, tag, null, err);
    }

    /**
     * This 'serializes' the list to a String that can be sent to the server
     *
     * @return Buffer data as a String
     */
    @Override
    public String toString() {
        try {
            StringBuilder retStringB = new StringBuilder();
            appendList(retStringB);
            return retStringB.toString();
        }
        catch(Exception e) {
            InternalLog.logException(e);
        }

        // Returned only when building the text throws, so a report still carries some log text.
        return "[Log Error]";
    }

    /**
     * Iterates through the list and adds entries to the StringBuilder
     */
    private synchronized void appendList(StringBuilder builder) {
        for(MemLogItem item : bufferList) {
            // Entries with a null message are left out of the output.
            if (item.msg != null) {
                builder.append(item.toString()).append("\n");
            }
        }
    }

    private static class MemLogItem {
        public long timeStamp;
        public Verbosity verbosity;
        public String tag;
        public String msg;

        public enum Verbosity {
            VERBOSE("v"),
            DEBUG("d"),
            INFO("i"),
            WARN("w"),
            ERROR("e"),
            ASSERT("a"),
            USER_ACTION("u");

            String stringCode;

            Verbosity(String code) {
                this.stringCode = code;
            }

            public String getStringCode() {
                return stringCode;
            }
        }

        public MemLogItem() {
            update(Verbosity.VERBOSE, "", "");
        }

        public MemLogItem(Verbosity verbosity, String tag, String msg) {
            update(verbosity, tag, msg);
        }

        public MemLogItem update(Verbosity verbosity, String tag, String msg) {
            // The time is taken when the entry is created or reused, not when it is printed.
            this.timeStamp = System.currentTimeMillis();
            this.verbosity = verbosity;
            this.tag = tag;
            this.msg = msg;
            return this;
        }

        @Override
        public String toString() {
            // For timeStamp 1000, ERROR, tag "Net" and msg "fail", this gives "%%1000%%e/"
            // followed by the local date, a space, and "Net: fail". The raw millis sit between the
            // %% markers.
            return new StringBuilder().append("%%").append(timeStamp)
                    .append("%%").append(verbosity.getStringCode())
                    .append("/").append(DateFormat.format("yyyy-MM-dd hh:mm:ss", timeStamp).toString())
                    .append(" ").append(tag).append(": ").append(msg).toString();
        }
    }
}
