/*
 * Robolectric tests of IssueReporter's status check, run against a local IrServer fed a one-line
 * release table. Each test first calls serve, which writes the table and points
 * UploadManagerService's server URL property at the server's port. It then calls checkStatus or
 * checkStatusPromptDownload and checks the returned download id, the mode saved in Prefs, or the
 * dialog and the intent its buttons start. The only state shared within a test is the server
 * field, which tearDown stops.
 */
package co.touchlab.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.Prefs;

import irserver.IrServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusCheckTest {
    /**
     * Gives each test fresh files for the release table and the upload folder, removed after the
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    /**
     * Stays null when no server is running, so tearDown can tell whether anything needs stopping.
     */
    private IrServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Needed because the server-down test stops the server itself and clears this field.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the IR server stand-in with this app's latest release, and points the library at it. */
    private void serve(int latestVersion, String mode) throws Exception {
        File table = folder.newFile();
        // For serve(3, "Production") the table reads "<package> 3 apk-7 Production", with the
        // package taken from the Robolectric activity.
        Files.write(table.toPath(), (activity.getPackageName() + " " + latestVersion + " apk-7 " + mode).getBytes());
        // Port 0 lets the OS choose a free port, read back through getPort for the URL.
        server = new IrServer(0, table, folder.newFolder());
        // A JVM-wide property, so it stays set across tests until the next serve overwrites it.
        System.setProperty(UploadManagerService.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
    }

    @Test
    public void checkStatusStoresTheModeAndOffersANewerApk() throws Exception {
        serve(3, "Production");
        assertEquals("apk-7", IssueReporter.checkStatus(activity, new IssueParam("user", "1")));
        assertEquals("Production", Prefs.getMode(activity));
    }

    @Test
    public void checkStatusOffersNothingForTheLatestVersion() throws Exception {
        // With the latest version at 0 the app is not behind, so no download id comes back and the
        // prompt method gives null instead of a dialog, yet the mode is still stored.
        serve(0, "Alpha");
        assertNull(IssueReporter.checkStatus(activity));
        assertEquals("Alpha", Prefs.getMode(activity));
        assertNull(IssueReporter.checkStatusPromptDownload("New!", activity));
    }

    @Test
    public void checkStatusWithTheServerDownKeepsTheMode() throws Exception {
        serve(3, "Production");
        // The check then fails to connect, and nulling the field keeps tearDown from stopping the
        // server twice.
        server.stop();
        server = null;
        assertNull(IssueReporter.checkStatus(activity));
        // Without an answer the stored mode reads as Prefs.MODE_BETA rather than the table's
        // Production.
        assertEquals(Prefs.MODE_BETA, Prefs.getMode(activity));
    }

    private AlertDialog showPrompt() {
        AlertDialog dialog = IssueReporter.checkStatusPromptDownload("Version 3 is out", activity);
        dialog.show();
        assertEquals("New Download Version", shadowOf(dialog).getTitle());
        assertEquals("Version 3 is out", shadowOf(dialog).getMessage());
        return dialog;
    }

    @Test
    public void promptDownloadOpensTheDownloadPage() throws Exception {
        serve(3, "Beta");
        showPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the started intent is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download page URL ends with the download id from the table.
        assertEquals("https://apps.example/irdownload/apk-7", view.getDataString());
    }

    @Test
    public void promptNeverIsNotAskedAgainForThisVersion() throws Exception {
        serve(3, "Beta");
        // After the negative ("never") button the prompt is not offered again for this version,
        // but checkStatus still reports the newer apk, so that choice only suppresses the dialog.
        showPrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(IssueReporter.checkStatusPromptDownload("Version 3 is out", activity));
        assertEquals("apk-7", IssueReporter.checkStatus(activity));
    }
}
