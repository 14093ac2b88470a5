// Stand-in for the IR server, which can't be had here: a small working replacement on the JDK's
// HTTP server that answers the library's status checks and keeps the reports it uploads.
package irserver;

import co.touchlab.appdebug.proto.Appdebug;
import co.touchlab.ir.util.IssueReportUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Answers POST /ir/checkAppStatus from a release table read at start, one line a package:
 * "package latestVersionCode apkDownloadId mode" ('#' starts a comment), and takes
 * POST /irupload/name, keeping the zip as dataDir/name.zip.
 */
public class IrServer {
    private final Map<String, String[]> releases = new HashMap<String, String[]>();
    private final File dataDir;
    private final HttpServer server;

    public IrServer(int port, File releaseTable, File dataDir) throws IOException {
        for (String line : Files.readAllLines(releaseTable.toPath())) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length == 4) {
                releases.put(fields[0], fields);
            }
        }
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ir/checkAppStatus", exchange -> answer(exchange, checkAppStatus(exchange)));
        server.createContext("/irupload/", exchange -> answer(exchange, upload(exchange)));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private byte[] checkAppStatus(HttpExchange exchange) throws IOException {
        Appdebug.AppStatusCheckTO check = Appdebug.AppStatusCheckTO.parseFrom(exchange.getRequestBody());
        Appdebug.AppStatusCheckReturnTO.Builder answer = Appdebug.AppStatusCheckReturnTO.newBuilder();
        String[] release = releases.get(check.getPackageName());
        if (release != null) {
            answer.setMode(Appdebug.VersionStatus.valueOf(release[3]));
            if (check.getVersion() < Integer.parseInt(release[1])) {
                answer.setApkDownloadId(release[2]);
            }
        }
        return answer.build().toByteArray();
    }

    private byte[] upload(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        byte[] zip = exchange.getRequestBody().readAllBytes();
        Appdebug.IssueReportTO report = Appdebug.IssueReportTO.getDefaultInstance();
        List<String> files = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals(IssueReportUtils.DATA_FILE_NAME)) {
                    report = Appdebug.IssueReportTO.parseFrom(in.readAllBytes());
                } else {
                    files.add(entry.getName());
                }
            }
        }
        Files.write(new File(dataDir, name + ".zip").toPath(), zip);
        System.out.println("report " + report.getReportId() + " package " + report.getPackageName()
                + " description \"" + report.getDescription() + "\" files " + files);
        return new byte[0];
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * IrServer port releaseTable dataDir
     */
    public static void main(String[] args) throws IOException {
        IrServer server = new IrServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("IR server stand-in on http://127.0.0.1:" + server.getPort());
    }
}
