/*
 * Uploads stored issue reports to the IR server on a background thread, and offers static helpers
 * that post bytes to the same server. Each start command launches at most one worker. The worker
 * lists the reports, keeps five by modification time, zips any report directory and posts each zip
 * to the upload path, retrying refused uploads. When the pass ends, the worker stops the service
 * and clears the thread field so that a later start command can begin a new pass. The helpers
 * build URLs from a base address that a system property can override, and they turn error statuses
 * into exceptions.
 */
package co.touchlab.ir.process;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import co.touchlab.ir.util.IOUtils;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.NetUtils;
import co.touchlab.ir.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadManagerService extends Service
{
	/**
	 * Prefix used by callServerWithPayload; the method name and then each param follow it as path
	 * segments.
	 */
	public static final String SERVLET_PATH = "/ir";

	/**
	 * Prefix for report uploads, followed by the report name: abc.zip is posted to the base URL
	 * plus "/irupload/abc".
	 */
	public static final String UPLOAD_PATH = "/irupload";

	public static final String ISSUE_REPORT_DIRECTORY_KEY = "ISSUE_REPORT_DIRECTORY_KEY";

	/**
	 * System property that points the library at another IR server, e.g. http://127.0.0.1:8080.
	 */
	public static final String SERVER_URL_PROPERTY = "co.touchlab.ir.server";

	/**
	 * Non-null while a pass is running. It is only read and written in synchronized methods, so
	 * two start commands cannot launch two workers.
	 */
	private UploadIssueReportThread uploadThread;

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class for clients to access.
	 */
	public class LocalBinder extends Binder
	{
		public UploadManagerService getService()
		{
			return UploadManagerService.this;
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		try
		{
			startUpload();
		}
		catch(Exception e)
		{
			InternalLog.logException(e);
		}

		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	/**
	 * A start command that arrives during a pass finds the field set and returns without starting
	 * another worker.
	 */
	private synchronized void startUpload()
	{
		if(uploadThread == null)
		{
			uploadThread = new UploadIssueReportThread();
			uploadThread.start();
		}
	}

	/**
	 * Called from the worker's finally block, so the field is cleared after every pass, failed or
	 * not.
	 */
	private synchronized void cleanUp()
	{
		uploadThread = null;
	}

	private class UploadIssueReportThread extends Thread
	{

		public static final String GZ_SUFFIX = ".gz";
		public static final String TEMP_BUILDING_FILE_PREFIX = "__";

		public UploadIssueReportThread()
		{
			super();
		}

		@Override
		public void start()
		{
			InternalLog.log("starting");
			super.start();
		}

		@Override
		public void run()
		{
			try
			{
				File[] dirIssueReports = IssueReportUtils.findAllIssueReports(UploadManagerService.this);

				List<File> allIssueReports = new ArrayList<File>(dirIssueReports.length);
				// Ascending lastModified puts the oldest first, so the loop below keeps the five
				// oldest reports and removes the newer ones.
				Arrays.sort(dirIssueReports, new Comparator<File>() {
					@Override public int compare(File file, File file2) {
						return Long.compare(file.lastModified(), file2.lastModified());
					}
				});

				// keep at most five reports, delete the rest
				for(File report: dirIssueReports) {
					if (allIssueReports.size() < 5) {
						allIssueReports.add(report);
					} else {
						removeReport(report);
					}
				}

				InternalLog.log("Uploading "+allIssueReports.size()+" issue reports");

				for(File issueReportDirectory : allIssueReports) {
					sendFiles(issueReportDirectory);
				}

			}
			catch(Exception e)
			{
				InternalLog.logException(e);
			}
			finally
			{
				// Runs whether or not the pass threw; stopSelf is called from the worker thread,
				// before cleanUp.
				stopSelf();
				InternalLog.log("Stopped UploadManagerService");
				cleanUp();
			}
		}

		/**
		 * Deletes a directory's direct children first, because File.delete removes only an empty
		 * directory.
		 */
		private void removeReport(File report) {
			if(report.isFile()) {
				report.delete();
			} else if(report.isDirectory()) {
				final File[] files = report.listFiles();
				for(File file : files) {
					file.delete();
				}
				report.delete();
			}
		}


		/**
		 * Returns false if the device is offline or the upload fails; a report directory is zipped
		 * before it is posted.
		 */
		private boolean sendFiles(File issueReportDirectory)
		{
			int failCount = 0;
			boolean uploadErrors = false;

			if(!NetUtils.isOnline(UploadManagerService.this))
				return false;
			
			try
			{
                if(issueReportDirectory.isDirectory()) {
                    //create zip if directory
                    final File dataFile = new File(issueReportDirectory.getParent(), issueReportDirectory.getName()+".zip");
                    ZipUtils.createZipFileFromDirectory(issueReportDirectory, dataFile);
                    final File[] allFiles = issueReportDirectory.listFiles();
                    for(File file : allFiles) {
                        file.delete();
                    }
                    issueReportDirectory.delete();
                    issueReportDirectory = dataFile;
                }

				boolean uploaded = false;

				while(!uploaded)
				{
					File file = issueReportDirectory;

					if(!file.exists())
					{
						InternalLog.log("File DOESN'T exist!!!!");
						uploaded = true;
					}
					else
					{
						InternalLog.log("Uploading Data File: "+issueReportDirectory.getName()+"/"+file.getName());

						// Going offline between retries returns at once and leaves the zip on
						// disk.
						if(!NetUtils.isOnline(UploadManagerService.this))
							return false;

						boolean success = uploadFile(issueReportDirectory);

						if(success)
						{
                            file.delete();
							if(failCount > 0)
								--failCount;
							uploaded = true;
						}
						else
						{
							// Each refusal waits 3 s; the sixth one makes failCount 6, which
							// passes the limit of 5, so there are at most six attempts and about
							// 18 s of waiting.
							Thread.sleep(3000);
							++failCount;
						}

						if(failCount > 5)
						{
							InternalLog.log("Too many errors");
							uploadErrors = true;
							break;
						}
					}
				}
			}
			catch(Exception e)
			{
				// An IOException from uploadFile, or a zip failure, ends the attempt for this
				// report only.
				uploadErrors = true;
				InternalLog.log("failed writing tar file", e);
			}
			
			return !uploadErrors;
		}
		
		public boolean uploadFile(File file) throws IOException {
            // Drops the last four characters on the assumption that the name ends in ".zip", so
            // abc.zip gives abc.
            final String reportName = file.getName().substring(0, file.getName().length()-".zip".length());
			try {
				uploadReportToServer(reportName, IOUtils.loadIntoByteArray(file));
			} catch (HttpResponseException e) {
				// The server refused it, so sendFiles keeps the file and tries again.
				return false;
			}
			return true;
		}

	}

	private static String serverUrl()
	{
		// Falls back to a built-in base URL when the property is unset.
		return System.getProperty(SERVER_URL_PROPERTY, "https://tracker.example");
	}

	public static void uploadReportToServer(String reportName, byte[] datafile) throws IOException {
		StringBuilder sb = new StringBuilder();

        // The report name is appended without URL encoding.
        sb.append(serverUrl()).append(UPLOAD_PATH).append("/").append(reportName);

		postBytesToServer(datafile, sb.toString());
	}

	public static InputStream callServerWithPayload(String method, byte[] payload, String... params) throws IOException {
		StringBuilder sb = new StringBuilder();

		sb.append(serverUrl()).append(SERVLET_PATH).append("/").append(method);

		for(String param : params)
		{
			// The one-argument URLEncoder.encode uses the platform charset and turns spaces into
			// "+", so a param "a b" gives .../ir/method/a+b.
			sb.append("/").append(URLEncoder.encode(param));
		}

		return postBytesToServer(payload, sb.toString());
	}

	private static InputStream postBytesToServer(byte[] payload, String postUrl)
		throws IOException {
		HttpPost method = new HttpPost(postUrl);

		try {
			if(payload != null)
				method.setEntity(new ByteArrayEntity(payload));

			else {
				// A null payload still sends a body, a fixed short text.
				method.setEntity(new StringEntity("Hello"));

			}



		} catch (UnsupportedEncodingException e) {
			// StringEntity declares UnsupportedEncodingException, so it is rethrown as an
			// unchecked exception.
			throw new RuntimeException(e);
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			HttpResponse response = httpClient.execute(method);

			// The body is read whole, so the connection is released here. An error status
			// throws instead of passing its body off as the answer.
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			// A 3xx status counts as an error too.
			if(status >= 300)
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			return new ByteArrayInputStream(body);
		} finally {
			// The body has already been copied into memory, so the returned stream stays readable
			// after the shutdown.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Starting the service runs a pass over every stored report; the directory path only travels
	 * as an intent extra.
	 */
	public static void callMe(Context c, File issueReportDir) {
		Intent intent = new Intent(c, UploadManagerService.class);
		intent.putExtra(ISSUE_REPORT_DIRECTORY_KEY, issueReportDir.getAbsolutePath());
		c.startService(intent);
	}
}
