/*
 * Robolectric tests for the IssueReporter save helpers that write into files/irfiles. They check
 * that the files are named as header.stamp.extension, that stale files are swept, that a database
 * is copied byte for byte and that a screenshot is saved as a PNG. Before each test, setUp resets
 * the private static sweep timestamp so that the first save in that test runs the sweep.
 */
package co.touchlab.ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;


import co.touchlab.ir.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class IssueReporterFilesTest {
    private Context context;
    private File irFiles;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        irFiles = new File(context.getFilesDir(), "irfiles");
        // The sweep runs at most once per interval in a process; let each test's first save run it.
        Field lastFileCheck = IssueReporter.class.getDeclaredField("lastFileCheck");
        lastFileCheck.setAccessible(true);
        lastFileCheck.setLong(null, 0);
    }

    private static ByteArrayInputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void saveFileNamesByHeaderAndSweepsStaleFiles() throws Exception {
        irFiles.mkdirs();
        File stale = new File(irFiles, "old.0.txt");
        IOUtils.copy("old".getBytes(), stale);
        // Setting the time one second past MAX_FILE_AGE makes the file count as stale to the
        // sweep.
        stale.setLastModified(System.currentTimeMillis() - IssueReporter.MAX_FILE_AGE - 1000);

        long before = System.currentTimeMillis();
        // With the last flag false the test expects the stamp 0 (notes.0.txt); with true it
        // expects a current millisecond stamp.
        IssueReporter.saveFile(context, bytes("a"), "notes", "txt", false);
        IssueReporter.saveFile(context, bytes("b"), "notes", "txt", true);

        // The first save ran the sweep, which deleted the backdated file.
        assertFalse(stale.exists());
        assertEquals("a", new String(IOUtils.loadIntoByteArray(new File(irFiles, "notes.0.txt"))));
        String[] names = irFiles.list();
        // Exactly two names remain: the stale file is gone and the two saves did not overwrite
        // each other.
        assertEquals(2, names.length);
        for (String name : names) {
            // The dot is escaped because split takes a regular expression.
            String[] parts = name.split("\\.");
            assertEquals("notes", parts[0]);
            long millis = Long.parseLong(parts[1]);
            // The stamp is either 0 from the false flag or a time taken no earlier than the start
            // of the test.
            assertTrue(millis == 0 || millis >= before);
        }
    }

    @Test
    public void saveDatabaseCopiesTheFileOrSaysItCannot() throws Exception {
        File dbFile = context.getDatabasePath("app.db");
        dbFile.getParentFile().mkdirs();
        // A real SQLite file is created so that saveDatabase has something to copy from the
        // databases directory.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE t (v TEXT)");
        db.execSQL("INSERT INTO t VALUES ('row')");
        db.close();

        // The copy is named after the database with a db extension, giving app.db.0.db, and must
        // match the source byte for byte.
        assertTrue(IssueReporter.saveDatabase(context, "app.db", false));
        assertArrayEquals(IOUtils.loadIntoByteArray(dbFile),
                IOUtils.loadIntoByteArray(new File(irFiles, "app.db.0.db")));
        // A name with no file behind it yields false instead of throwing.
        assertFalse(IssueReporter.saveDatabase(context, "missing.db", false));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveScreenshotWritesTheContentViewAsPng() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
        View root = activity.findViewById(android.R.id.content);
        // An exact measure and layout give the content root a known 40x30 size, which the decoded
        // bitmap must then have.
        root.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 40, 30);

        IssueReporter.saveScreenshot(activity, "screen", true, false);

        Bitmap png = BitmapFactory.decodeFile(new File(irFiles, "screen.0.png").getPath());
        assertEquals(40, png.getWidth());
        assertEquals(30, png.getHeight());
        // The centre pixel at (20, 15) shows that the red background was drawn.
        assertEquals(Color.RED, png.getPixel(20, 15));
    }
}
