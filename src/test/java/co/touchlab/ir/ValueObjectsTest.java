/*
 * Robolectric tests of the library's value objects and its throwable hash. They cover JSON round
 * trips of IssueReport, AppStatusCheckResponse and IssueReportResponse, how their string
 * constructors react to malformed input, and that ThrowableUtils.hashThrowable ignores exception
 * messages but not causes.
 */
package co.touchlab.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import co.touchlab.ir.util.ThrowableUtils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueObjectsTest {
    @Test
    public void issueReportRoundTripsThroughJson() {
        IssueReport report = new IssueReport();
        report.packageName = "com.app";
        report.version = 7;
        report.reportTime = new Date(1234L);
        // These strings mix newlines, tabs, quotes and backslashes, so the round trip checks that
        // escaping survives toJson and parsing.
        report.stackTrace = "a\n\tb \"C:\\x\"";
        report.description = "said \"hi\"\nthen left";
        report.logTrace = "I/Main: \"a\\b\"\nD/Main: done";
        report.addIssueParam("user", "42");
        report.addIssueParam("path", "\"C:\\x\"");
        report.buildSdk = 35;

        IssueReport back = new IssueReport(report.toJson());
        // Comparing the re-serialised JSON catches lost or reordered fields; the field checks
        // below catch values that escaping changed.
        assertEquals(report.toJson(), back.toJson());
        assertEquals(report.stackTrace, back.stackTrace);
        assertEquals(report.description, back.description);
        assertEquals(report.logTrace, back.logTrace);
        assertEquals("\"C:\\x\"", back.issueParams.get(1).getValue());
        // The date comes back with its exact millisecond value, 1234.
        assertEquals(1234L, back.reportTime.getTime());
        assertEquals("42", back.issueParams.get(0).getValue());
    }

    @Test
    public void issueReportKeepsFieldsReadBeforeABadOne() {
        // packageName comes before the unparseable version "x" and is kept; version stays at its
        // default 0, and reportId, which comes after the bad value, stays null even though it is
        // valid.
        IssueReport report = new IssueReport("{\"packageName\":\"com.app\",\"other\":1,\"version\":\"x\",\"reportId\":\"r\"}");
        assertEquals("com.app", report.packageName);
        assertEquals(0, report.version);
        assertNull(report.reportId);
    }

    @Test
    public void statusResponseRoundTripsAndRejectsAnUnknownMode() {
        AppStatusCheckResponse response = new AppStatusCheckResponse();
        response.mode = AppStatusCheckResponse.Mode.Active;
        response.apkDownloadId = "apk1";
        response.apkDownloadVersion = 3;
        response.versionStatus = AppStatusCheckResponse.VersionStatus.Beta;
        assertEquals(response.toJson(), new AppStatusCheckResponse(response.toJson()).toJson());
        // Input that is not JSON yields an empty object instead of an exception, while a mode name
        // outside the enum does throw.
        assertEquals("{}", new AppStatusCheckResponse("not json").toJson());
        assertThrows(IllegalArgumentException.class, () -> new AppStatusCheckResponse("{\"mode\":\"Gone\"}"));
    }

    @Test
    public void issueReportResponseReadsSuccessAndStaysFalseOnABadBuffer() {
        IssueReportResponse ok = new IssueReportResponse();
        ok.success = true;
        assertTrue(new IssueReportResponse(ok.toJson()).success);
        // A truncated buffer leaves success at false rather than throwing.
        assertFalse(new IssueReportResponse("{\"success\":").success);
    }

    @Test
    public void stackHashIgnoresMessagesButNotCauses() {
        Throwable[] thrown = new Throwable[3];
        for (int i = 0; i < 3; i++) {
            // All three are created on the same line, so their stack frames match; only index 2
            // has a cause, and the messages differ for every one.
            thrown[i] = new RuntimeException("message " + i, i == 2 ? new Error() : null);
        }
        String hash = ThrowableUtils.hashThrowable(thrown[0]);
        // The hash is 32 lowercase hex digits, and equal hashes for indexes 0 and 1 show that the
        // message is left out of it.
        assertTrue(hash.matches("[0-9a-f]{32}"));
        assertEquals(hash, ThrowableUtils.hashThrowable(thrown[1]));
        assertNotEquals(hash, ThrowableUtils.hashThrowable(thrown[2]));
    }
}
