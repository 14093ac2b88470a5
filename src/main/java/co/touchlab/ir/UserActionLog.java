package co.touchlab.ir;

import android.app.Activity;
import android.view.View;

/**
 * 'User Actions' are a type of log message that we try to save any time we see a user event. Clicking a button, long
 * clicking a views, changing Activities, etc.
 */
public class UserActionLog {

    /**
     * All entries go to the shared MemLog at USER_ACTION level, with the tag naming the event.
     */
    public static void buttonClicked(String buttonIdentifier) {
        MemLog.getInstance().ua("BUTTON_CLICK", "Button " + buttonIdentifier + " clicked");
    }

    public static void viewClicked(String name) {
        MemLog.getInstance().ua("CLICK", "View '" + name + "' clicked");
    }

    public static void viewLongClicked(String name) {
        MemLog.getInstance().ua("LONG_CLICK", "View '" + name + "' long clicked");
    }

    public static void activityCreated(String activityName) {
        MemLog.getInstance().ua("ACTIVITY_CREATED", "Activity " + activityName + " created");
    }

    public static void activityResumed(String activityName) {
        MemLog.getInstance().ua("ACTIVITY_RESUMED", "Activity " + activityName + " resumed");
    }

    /**
     * Logged under ACTIVITY_CREATED, the same as activityCreated.
     */
    public static void activityStarted(Activity activity) {
        String className = pullClassName(activity);
        activityCreated(className);
    }

    public static void activityResumed(Activity activity) {
        String className = pullClassName(activity);
        activityResumed(className);
    }

    /**
     * Strips the package. For example, "com.app.MainActivity" gives "MainActivity", and a nested
     * class keeps its "$" part, as in "Main$Inner".
     */
    private static String pullClassName(Activity activity) {
        String className = activity.getClass().getName();
        int lastDot = className.lastIndexOf('.');
        if(lastDot > -1) {
            className = className.substring(lastDot + 1);
        }
        return className;
    }

    /**
     * Common onClick listener that will log the UI click event.  Can be used for buttons and other views.
     */
    public static abstract class OnClickListener implements View.OnClickListener {
        private String name;

        protected OnClickListener(String name) {
            this.name = name;
        }

        public abstract void onClickLogged(View v);

        @Override
        public void onClick(View v) {
            // Logged before delegating, so the click is recorded even if onClickLogged throws.
            viewClicked(name);
            onClickLogged(v);
        }
    }

    /**
     * Common onLongClick listener that will log the UI long click event.  Can be used for buttons and other views.
     */
    public static abstract class OnLongClickListener implements View.OnLongClickListener {
        private String name;

        protected OnLongClickListener(String name) {
            this.name = name;
        }

        public abstract boolean onLongClickLogged(View v);

        @Override
        public boolean onLongClick(View v) {
            viewLongClicked(name);
            // The subclass's result is passed through as the consumed flag.
            return onLongClickLogged(v);
        }
    }

}
