/*
 * End-to-end tests for crash and issue reports. Each test points the library at a local server
 * through the system property that serverUrl reads, fakes online or offline through the
 * ConnectivityManager shadow, starts UploadManagerService by hand with the intent the reporter
 * queued, and waits for it to stop itself. They cover collecting a report and uploading it,
 * keeping only the five oldest reports while offline, retrying an upload the server refused, and
 * installing the crash handler. The JVM-wide default uncaught handler is saved before each test
 * and restored after it.
 */
package co.touchlab.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.touchlab.appdebug.proto.Appdebug;
import co.touchlab.ir.process.AppMonitorDefaultExceptionHandler;
import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.IOUtils;
import co.touchlab.ir.util.Prefs;

import com.sun.net.httpserver.HttpServer;

import irserver.IrServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    private File reports;
    private File received;
    private IrServer server;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        reports = new File(context.getFilesDir(), "irreports");
        received = folder.newFolder();
        // Port 0 lets the system pick a free port; uploaded zips are expected to land in received.
        server = new IrServer(0, folder.newFile(), received);
        // serverUrl reads the property on every call, so setting it here redirects all later
        // posts.
        System.setProperty(UploadManagerService.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
        // The default handler is global to the JVM, and the crash test replaces it, so it is
        // restored in tearDown.
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null as the active network stands for being offline in these tests.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the service with the intent that sendIssueReport asked for, and waits for its upload. */
    private void runUploadService() throws Exception {
        Intent intent = shadowOf(context).getNextStartedService();
        // Resolving the intent confirms the service is declared in the manifest.
        assertNotNull(context.getPackageManager().resolveService(intent, 0));
        // startCommand runs onStartCommand, which starts the upload thread once.
        UploadManagerService service = Robolectric.buildService(UploadManagerService.class, intent)
                .create().startCommand(0, 1).get();
        // Polls for up to 200 × 50 ms = 10 s for stopSelf, which the thread's finally block always
        // calls.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static Appdebug.IssueReportTO readReport(File directory) throws Exception {
        // Each report directory holds the protobuf report in report.data.
        return Appdebug.IssueReportTO.parseFrom(IOUtils.loadIntoByteArray(new File(directory, "report.data")));
    }

    @Test
    public void sendMemLoggerReportCollectsEverythingAndUploadsIt() throws Exception {
        setOnline(true);
        // The shared log is cleared and given one line so that its dump in the report can be
        // checked.
        MemLog.getInstance().clear().i("Main", "before the crash");
        IssueReporter.saveFile(context, new ByteArrayInputStream("{}".getBytes()), "settings", "json", false);
        IssueReporter.sendMemLoggerReport(context, "Sync never ends", new IllegalStateException("sync"),
                new IssueParam("user", "42"));

        File[] directories = reports.listFiles();
        assertEquals(1, directories.length);
        Appdebug.IssueReportTO report = readReport(directories[0]);
        assertEquals(directories[0].getName(), report.getReportId());
        assertEquals("co.touchlab.ir", report.getPackageName());
        assertEquals("Sync never ends", report.getDescription());
        assertTrue(report.getStackTrace().startsWith("java.lang.IllegalStateException: sync"));
        assertEquals(32, report.getStackHash().length());
        assertEquals("42", report.getIssueParams(0).getValue());
        List<String> names = Arrays.asList(directories[0].list());
        // The file saved earlier is moved into the report directory, leaving irfiles empty.
        assertTrue(names.contains("settings.0.json"));
        String log = names.stream().filter(n -> n.startsWith("log.")).findFirst().get();
        assertTrue(new String(IOUtils.loadIntoByteArray(new File(directories[0], log))).contains("before the crash"));
        assertEquals(0, new File(context.getFilesDir(), "irfiles").list().length);

        runUploadService();
        // After a successful upload the zip is deleted and the directory is already gone, so
        // nothing is left.
        assertEquals(0, reports.list().length);
        // uploadFile strips .zip and posts to /irupload/<id>, and the server is expected to store
        // it as <id>.zip.
        assertTrue(new File(received, report.getReportId() + ".zip").exists());
    }

    @Test
    public void uploadKeepsTheFiveOldestReportsAndWaitsWhileOffline() throws Exception {
        setOnline(false);
        for (int i = 0; i < 7; i++) {
            IssueReporter.sendIssueReport(context, "pkg", 1, "report " + i, null, null, null, null);
        }
        String[] oldest = new String[5];
        for (File directory : reports.listFiles()) {
            // substring(7) skips the seven characters of "report " to get the index back.
            int index = Integer.parseInt(readReport(directory).getDescription().substring(7));
            // Times one million ms apart that grow with the index make indexes 0 to 4 the oldest.
            directory.setLastModified(1000000L * (index + 1));
            if (index < 5) {
                oldest[index] = directory.getName();
            }
        }
        Arrays.sort(oldest);

        // While offline the run keeps the five oldest, deletes the two newest, and sendFiles
        // returns before zipping, so the directories remain.
        runUploadService();
        String[] kept = reports.list();
        Arrays.sort(kept);
        assertEquals(Arrays.asList(oldest), Arrays.asList(kept));
        assertEquals(0, received.list().length);

        setOnline(true);
        // Once online, the five kept directories are each zipped, uploaded and removed.
        runUploadService();
        assertEquals(0, reports.list().length);
        String[] uploaded = received.list();
        Arrays.sort(uploaded);
        for (int i = 0; i < 5; i++) {
            assertEquals(oldest[i] + ".zip", uploaded[i]);
        }
    }

    @Test
    public void aRefusedUploadIsKeptAndSentAgain() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        HttpServer refusesOnce = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches the upload path prefix, so every report post reaches this handler.
        refusesOnce.createContext("/irupload/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The first post gets 503 and later ones get 200; -1 means no response body.
            exchange.sendResponseHeaders(posts.incrementAndGet() == 1 ? 503 : 200, -1);
            exchange.close();
        });
        refusesOnce.start();
        System.setProperty(UploadManagerService.SERVER_URL_PROPERTY, "http://127.0.0.1:" + refusesOnce.getAddress().getPort());
        try {
            setOnline(true);
            IssueReporter.sendMemLoggerReport(context, "refused once", null);
            runUploadService();
            // The 503 makes postBytesToServer throw, so uploadFile returns false, sendFiles sleeps
            // 3 s and posts again, giving two posts.
            assertEquals(2, posts.get());
            assertEquals(0, reports.list().length);
        } finally {
            refusesOnce.stop(0);
        }
    }

    @Test
    public void crashHandlerSendsAReportThenCallsThePreviousHandler() throws Exception {
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> passedOn[0] = throwable;
        Thread.setDefaultUncaughtExceptionHandler(previous);

        Prefs.setMode(context, "Production");
        // In Production mode replaceExceptionHandler installs nothing, so the previous handler
        // stays in place.
        AppMonitorDefaultExceptionHandler.replaceExceptionHandler(context, null);
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());

        Prefs.setMode(context, Prefs.MODE_BETA);
        AppMonitorDefaultExceptionHandler.replaceExceptionHandler(context,
                c -> Collections.singletonList(new IssueParam("screen", "main")));
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // A second install call sees its own handler already set and leaves it as is.
        AppMonitorDefaultExceptionHandler.replaceExceptionHandler(context, null);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

        // The throw on a fresh thread reaches the default handler, which reports the crash and
        // then calls the previous handler.
        Thread crashing = new Thread(() -> { throw new UnsupportedOperationException("crash"); });
        crashing.start();
        crashing.join();

        assertTrue(passedOn[0] instanceof UnsupportedOperationException);
        Appdebug.IssueReportTO report = readReport(reports.listFiles()[0]);
        // The handler passes the throwable's class name as the description.
        assertEquals("java.lang.UnsupportedOperationException", report.getDescription());
        // The first param comes from the callback given at install.
        assertEquals("screen", report.getIssueParams(0).getName());
        assertFalse(report.getStackHash().isEmpty());
    }
}
