/*
 * Tests for MemLog, the in-memory log that the report upload includes. They check the line format
 * and the level code of each write, that a capacity-bound log drops its oldest entries, how resize
 * and clear behave, and that UserActionLog helpers and listener wrappers write user-action lines
 * into the shared instance. The shared log is cleared before every test so that entries written by
 * earlier tests cannot satisfy the assertions.
 */
package co.touchlab.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MemLogTest {
    @Before
    public void clearSharedLog() {
        MemLog.getInstance().clear();
    }

    @Test
    public void writesEachLevelWithItsCodeTagAndStack() {
        // This instance is separate from the shared one, so only its own entries appear in its
        // output.
        MemLog log = new MemLog(10);
        // Each write returns the log, which lets the calls chain; ua writes a user action with the
        // code u.
        log.v("T", "verbose").d("T", "debug").i("T", "info").w("T", "warn").ua("UI", "tap")
                .e("T", "failed", new IllegalStateException("boom"));

        String[] lines = log.toString().split("\n");
        // Expected line form: %%digits%%, a level letter, a slash, a yyyy-MM-dd HH:mm:ss time,
        // then the tag, a colon and the message.
        assertTrue(lines[0].matches("%%\\d+%%v/\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d T: verbose"));
        assertTrue(lines[1].contains("%%d/") && lines[1].endsWith("T: debug"));
        assertTrue(lines[2].contains("%%i/") && lines[3].contains("%%w/"));
        assertTrue(lines[4].contains("%%u/") && lines[4].endsWith("UI: tap"));
        assertTrue(lines[5].contains("%%e/") && lines[5].endsWith("T: failed"));
        // The exception's toString follows on the next line, ahead of its stack.
        assertEquals("java.lang.IllegalStateException: boom", lines[6]);
    }

    @Test
    public void keepsOnlyTheNewestEntriesAndResizeDropsThem() {
        // With capacity 2, writing three entries drops the oldest, so "one" is gone while "two"
        // and "three" stay.
        MemLog log = new MemLog(2);
        log.i("T", "one").i("T", "two").i("T", "three");
        assertFalse(log.toString().contains("one"));
        assertTrue(log.toString().contains("two") && log.toString().contains("three"));

        // Resizing to the current capacity keeps the entries; resizing to 5 empties the log.
        log.resize(2);
        assertTrue(log.toString().contains("three"));
        log.resize(5);
        assertEquals("", log.toString());
        // clear also returns the log, and it empties it whatever was just written.
        log.i("T", "four").clear();
        assertEquals("", log.toString());
    }

    @Test
    public void userActionsGoToTheSharedLog() {
        ActivityController<android.app.Activity> activity = Robolectric.buildActivity(android.app.Activity.class);
        UserActionLog.buttonClicked("ok");
        // The test expects activityStarted to log under ACTIVITY_CREATED, and expects the
        // activity's class name, which is also Activity here, after the word Activity.
        UserActionLog.activityStarted(activity.get());
        UserActionLog.activityResumed(activity.get());

        final boolean[] called = new boolean[2];
        View view = new View(RuntimeEnvironment.getApplication());
        // The wrapper logs the click with its label and then calls onClickLogged, which sets
        // called[0].
        new UserActionLog.OnClickListener("save") {
            @Override public void onClickLogged(View v) { called[0] = true; }
        }.onClick(view);
        // The long-click wrapper returns onLongClickLogged's result, so consumed is true only if
        // that result is passed through.
        boolean consumed = new UserActionLog.OnLongClickListener("row") {
            @Override public boolean onLongClickLogged(View v) { called[1] = true; return true; }
        }.onLongClick(view);

        assertTrue(called[0] && called[1] && consumed);
        String text = MemLog.getInstance().toString();
        assertTrue(text.contains("%%u/"));
        assertTrue(text.contains("BUTTON_CLICK: Button ok clicked"));
        assertTrue(text.contains("ACTIVITY_CREATED: Activity Activity created"));
        assertTrue(text.contains("ACTIVITY_RESUMED: Activity Activity resumed"));
        assertTrue(text.contains("CLICK: View 'save' clicked"));
        assertTrue(text.contains("LONG_CLICK: View 'row' long clicked"));
    }
}
