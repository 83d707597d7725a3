/*
 * Runs a connection speed test in three stages (latency, download, then upload) and reports
 * progress through callbacks and a final broadcast event. Each public start method picks the
 * active network and creates a driver object, either latency-only or the full chain. The driver
 * owns a collector that launches the background tasks, folds their results into one shared stats
 * object and moves it between named states. On each state the driver either forwards it or starts
 * the next stage. The outer fields hold the start time, the download URL and timeout, the running
 * download count and the list of launched tasks; these are shared by all drivers of one manager,
 * so overlapping runs share them.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.Config;
import com.sollevel.data.ConnectionQualityTestParams;
import com.sollevel.data.ConnectionsProfilerXml;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SpeedTestManager
{
	private static String tag = "OM.SMCSpeedTest";
	/**
	 * Every task launched by any collector is appended here so that cancel() can reach it; the
	 * list is cleared only in the constructor.
	 */
	private ArrayList<SpeedTestTask<URL, Integer, DownloadResult>> tasks = new ArrayList<SpeedTestTask<URL, Integer, DownloadResult>>();
	/**
	 * Holds the most recently launched upload task.
	 */
	SpeedTestTask<URL, Integer, DownloadResult> currentTask;
	/**
	 * Number of parallel downloads per batch; it is also the divisor for the batch time averages
	 * below.
	 */
	private final static int DOWNLOAD_THREADS = 8;
	private ConnectionManagerSM 	connectionManager;
	private BaseNetwork 		activeNetwork;
	private long             		startTime;
	private Context 			context;
	/**
	 * Bound to the main looper so that progress callbacks from worker threads change stats and
	 * notify listeners on the UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Location for background worker
	private URL downloadUrl;
	/**
	 * Downloads started but not yet reported complete; raised on each launch and lowered in
	 * onDownloadTestComplete, and zero marks the end of the download stage.
	 */
	private int activeDownloads = 0;
	/**
	 * In seconds: startDownloadTest stores the value it is given, which the caller derives from
	 * milliseconds divided by 1000.
	 */
	private long downloadTimeout = 0;

	/**
	 * When false, the lighter configured parameters are chosen unless the mode is FULL_TEST, and a
	 * failed upload still counts as a pass if download worked.
	 */
	private boolean fullTest = false;
	
	/**
	 * This interface is used to pass the SMCSpeedTestStats to the caller.
	 *
	 */
	public interface StatsCallback {
			public void onNotify(SMCSpeedTestStats stats);
	}
	/**
	 * This interface is used to pass the PingStats to the caller for latency test.
	 *
	 */
	public interface LatencyCallback {
		public void onNotify(PingStats stats);
	}

	public SpeedTestManager(Context context, boolean fullTest) {
		this.context = context;
		this.fullTest = fullTest;
		connectionManager = ConnectionManagerSM.getInstance(context);
		tasks.clear();
	}
	
	/**
	 * A result of 1 reports success and 0 reports failure; the event carries the stats, the mode,
	 * the network captured at start, and the start and end times.
	 */
	private void broadcastResult(final SMCSpeedTestStats stats, ISMCPreferenceProfile.EnumSpeedTestMode testMode, int result)
	{
		EventCenter.getInstance().broadcast(new OMSpeedTestCompleteEvent(stats, fullTest, testMode, activeNetwork, startTime, System.currentTimeMillis(),result));
	}
	
	/**
	 * Only tasks whose status is RUNNING are cancelled, with interruption, and then cleaned up;
	 * pending or finished tasks are left as they are.
	 */
	public void cancel() {
		for (SpeedTestTask<URL, Integer, DownloadResult> task : tasks) {
			if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
				task.cancel(true);
				task.doCleanUp();
			}

		}
	}

	/**
	 * The network is captured before the test starts so the final broadcast reports the network
	 * the test ran on.
	 */
	public void startLatencyTest(LatencyCallback callback) {
		ISMCPreferenceProfile.EnumSpeedTestMode testMode = ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY;
		activeNetwork = connectionManager.getActiveNetwork();
		new LatencyOnlyTest(callback).startTest();
	}

	public void startTest(StatsCallback listener, ISMCPreferenceProfile.EnumSpeedTestMode testMode) {
		activeNetwork = connectionManager.getActiveNetwork();
		new FullSpeedTest(listener, testMode).startTest();
	}

	/**
	 * This class starts the latency test
	 *
	 */
	private class LatencyOnlyTest implements  StatsCallback {
		/**
		 * Taken from the configuration; its download server list supplies the latency probe
		 * targets.
		 */
		private  ConnectionsProfilerXml 	profiler;
		private LatencyCallback callback;
		private SpeedTestCollector collector;

		LatencyOnlyTest(LatencyCallback callback) {
			this.callback = callback;
			profiler =  Config.getInstance(context).getConnectionProfiler();
			collector = new SpeedTestCollector(this);
		}
		/**
		 * Callback function from the collector
		 *
		 */
		@Override
		public  void onNotify(SMCSpeedTestStats stats) {
			// The collector reuses one stats object, so the callback receives the same instance on
			// every update.
			String state = stats.getState();

			// Start and progress updates go straight to the caller, and completion goes to the
			// caller and is also broadcast.
			if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_STARTED") || state.equals("com.iPass.OpenMobile.LATENCY_UPDATE"))
			{
				callback.onNotify(stats);
			} else if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
				Log.i(tag, "Latency test completed");
				callback.onNotify(stats);
				broadcastResult(stats, ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY, 1);
			} else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
				// A failure is only broadcast; the latency callback is not told.
				broadcastResult(stats, ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY, 0);
			}
		}
		
		/**
		 * Start latency test and send current updates to listener
		 *
		 */
		public void startTest() {
			// Sets the shared start time that broadcastResult later reports with the event.
			startTime = System.currentTimeMillis();
			ArrayList<URL> testServerList = profiler.getDownloadServerList(); 
			collector.runLatencyTest(testServerList);
		}	
	}	

	/**
	 * This class starts the latency, download and upload test.
	 * It will start the next test after the completion of the previous test.
	 *
	 */
	private class FullSpeedTest  implements  StatsCallback {
		private StatsCallback listener;
		private  ConnectionsProfilerXml 	profiler;
		private ISMCPreferenceProfile.EnumSpeedTestMode testMode;
		private SpeedTestCollector collector;
		private URL latencyServer;
		private ConnectionQualityEvaluator 	qualityCalculator;

		/**
		 * The collector is given this object as its listener, so each state change comes back
		 * through onNotify below.
		 */
		FullSpeedTest(StatsCallback listener, ISMCPreferenceProfile.EnumSpeedTestMode testMode) {
			this.listener = listener;
			profiler =  Config.getInstance(context).getConnectionProfiler();
			collector = new SpeedTestCollector(this);
			this.testMode = testMode;
			qualityCalculator = new ConnectionQualityEvaluator(profiler);
		}

		/**
		 * Builds the download URL from the server that won the latency test; for example a server
		 * URL plus "/" plus the configured resource name gives the file that every parallel task
		 * fetches.
		 */
		private void startDownloadTest() {
            String urlStartStringWith = "/";
			String testFileStr = "";
			long timeOutMS = 0;
			URL testUrl = null;
			ConnectionQualityTestParams testParams = null;

			if (latencyServer != null) {
                // The mini parameters are used only when fullTest is false and the mode is not
                // FULL_TEST; in every other case the full parameters are used.
                if ((!fullTest) && (testMode != ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST)) {
                    testParams = profiler.getQualityProfile().getMiniTestParams();
                } else {
                    testParams = profiler.getQualityProfile().getFullTestParams();
                }
				// If the chosen parameter set is not configured, the manual set is used instead.
				if (testParams == null)
				{
					Log.w(tag, "Configured Params for Mini/Full is null, falling back to manual test params");
					testParams = profiler.getQualityProfile().getManualTestParams();
				}
				testFileStr = testParams.getDownloadResource();
				timeOutMS = testParams.getDownloadTimeout();
				String testURLStr = latencyServer.toString() + urlStartStringWith + testFileStr;

				try {
					testUrl = new URL(testURLStr);

					// The millisecond timeout is cut down to whole seconds, so 15500 ms becomes 15
					// s.
					collector.startDownloadTest(testUrl, (int) (timeOutMS / 1000));
				} catch (MalformedURLException e) {
					Log.i(tag, "MalformedURLException: ",
							e.getMessage());
				}
			} else {
				Log.w(tag, "Latency test doesn't performed yet");
			}
		}

		/**
		 * Only runs once a latency server is known, because that server's host selects the upload
		 * target.
		 */
		private void startUploadTest() {
			int uploadSize = 0;

            ConnectionQualityTestParams testParams = null;

			if (latencyServer != null) {
			    if ((!fullTest) && (testMode != ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST)) {
                    testParams = profiler.getQualityProfile().getMiniTestParams();
                } else {
                    testParams = profiler.getQualityProfile().getFullTestParams();
                }
                if (testParams == null)
                {
                    Log.w(tag, "Configured Params for Mini/Full is null, falling back to manual test params");
                    testParams = profiler.getQualityProfile().getManualTestParams();
                }
                uploadSize = testParams.getUploadSize();

                // A configured size of zero falls back to 1024 * 1024 = 1048576 bytes.
                if (uploadSize == 0)
                {
                    Log.w(tag, "Configuration have uploadSize as zero");
                    uploadSize = 1024 * 1024;
                }
                long timeOutMS = testParams.getUploadTimeout();
        		ArrayList<URL> speedTestServerList = profiler.getUploadServerList(); 
				URL speedTestServer = null;
	
				// The loop does not stop at the first match, so if several upload servers share
				// the latency server's host, the last one wins.
				for (URL testServer:speedTestServerList) {
					if (testServer.getHost().equals(latencyServer.getHost())) {
						speedTestServer = testServer;
					}
				}
				// With no host match, the first configured upload server is used.
				if (speedTestServer == null) {
					speedTestServer = speedTestServerList.get(0);
				}
			Log.i(tag, "upload Url: ", speedTestServer.toString());
			collector.startUploadTest(speedTestServer, uploadSize, (int) (timeOutMS/1000));

			} else {
				Log.w(tag, "Latency test doesn't performed yet");
			}
		}

		/**
		 * Callback function from the collector
		 *
		 */
		@Override
		synchronized public void onNotify(SMCSpeedTestStats stats) {
			// Every state goes to the listener before the chaining logic, so the listener also
			// sees each stage's completion state.
			listener.onNotify(stats);
			String state = stats.getState();

			// Each completed stage starts the next one: latency leads to download, and download
			// leads to upload.
			if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED"))
			{
				Log.i(tag, "Latency test completed");
				// Stored before the download starts, because both the download URL and the upload
				// server choice depend on it.
				latencyServer = stats.getLatencyServer();
				startDownloadTest();
			} else if (state.equals("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
				Log.i(tag, "Download test completed");
				startUploadTest();
			} else if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
				Log.i(tag, "Upload test completed");
				// The quality grade is computed from the finished stats, and then the state is
				// rewritten so the listener is notified a second time with the overall completion.
				stats.speedQuality = qualityCalculator.getQualityType(stats);
				stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED";
				listener.onNotify(stats);
				broadcastResult(stats, testMode, 1);
			} 
			else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
			{
				// Any stage's failure ends the chain, since no further stage is started.
				broadcastResult(stats, testMode, 0);
			}
		}
		
		/**
		 * Start Full test and send current updates to listener
		 *
		 */
		public void startTest(){
			// Latency probes are sent to the download server list; the fastest responder then
			// serves as the base for the download and upload stages.
			startTime = System.currentTimeMillis();
			ArrayList<URL> testServerList = profiler.getDownloadServerList(); 
			collector.runLatencyTest(testServerList);
		}

	}
	
	/**
	 * This class implements the callbacks from different test tasks and calculated and collects all the statistics. 
	 */
	private class SpeedTestCollector implements DownloadTestListener, DownloadProgressListener, LatencyTestListener {
		/**
		 * One stats object is shared by all stages and changed in place; every notification hands
		 * out this same instance.
		 */
		private 	SMCSpeedTestStats 	stats = new SMCSpeedTestStats("com.iPass.OpenMobile.START_CONNECTION_TEST_STARTED");
		private 	StatsCallback 	listener;
		private long downloadTimeAccum;
		private int completedDownloads;
		private int successfulDownloads;
		private int failedDownloads;
		private long downloadStartTime;
		/**
		 * Set once the first good latency result arrives, so later probe results and progress
		 * updates are ignored.
		 */
		private boolean latencyDone;
		/**
		 * Probes still outstanding; a failure is reported only when this reaches zero without a
		 * success.
		 */
		private int pendingLatencyTasks;

		SpeedTestCollector(StatsCallback listener) {
			this.listener = listener;
			downloadTimeAccum = 0;
			downloadStartTime = 0;
			completedDownloads = 0;
			successfulDownloads = 0;
			failedDownloads = 0;
		}

		/**
		 * Parse the latency test ping command output string
		 * @param output
		 */
		private void parseLatency(String output)
		{
			// Empty or null output leaves the latency fields unchanged, so the caller's latency >
			// 0 check treats it as a failed probe.
			if (StringUtil.isNullOrEmpty(output))
			{
				Log.e(tag, "output cannot be empty");
				return;
			}
			final String LINEBREAK = "\n";

			// One line means a bare value and more lines mean a multi-line ping summary.
			String[] outputLines = output.split(LINEBREAK);
			if (outputLines != null && outputLines.length > 0) {
				if (outputLines.length == 1) {
					// single value such as [35ms]
					String latencyString = "";
					try {
						latencyString = outputLines[0];
						// Brackets and a "ms" suffix are stripped, so "[35ms]" becomes "35", which
						// then fills latency, average RTT and jitter alike.
						latencyString = latencyString.replaceAll("\\[|\\]", "");
						if ((latencyString != null) && (latencyString.contains("ms"))) {
							latencyString = latencyString.replace("ms", "");
						}
					}
					catch (Exception ex) {
						Log.e(tag, "exception:", ex.getMessage());
					}
					stats.jitter = NumberUtil.getFloat(latencyString);
					stats.averageRttTime = NumberUtil.getFloat(latencyString);
					stats.latency = NumberUtil.getFloat(latencyString);
				} else 
				{
					// The first summary line is split on ", " into parts; the first token of each
					// part gives packet count, success count, loss percent (with "%" removed) and,
					// from the fourth part's second token, the timeout count.
					String[] summaryParts = outputLines[0].split(", ");
					// The first 23 and last 2 characters of the second line are dropped, and the
					// remainder is split on "/"; its first three values become latency, average
					// RTT and jitter, in that order.
					String[] rttParts = outputLines[1].substring(23, outputLines[1].length()-2).split("/");
					stats.packetCount = NumberUtil.getInteger(summaryParts[0].split(" ")[0]);
					stats.successCount = NumberUtil.getInteger(summaryParts[1].split(" ")[0]);
					stats.packetLossPercentage = NumberUtil.getInteger(summaryParts[2].split(" ")[0].replace("%",""));
					stats.timeoutCount = NumberUtil.getInteger(summaryParts[3].split(" ")[1].replace("ms",""));

					stats.latency = NumberUtil.getFloat(rttParts[0]);
					stats.averageRttTime = NumberUtil.getFloat(rttParts[1]);
					stats.jitter = NumberUtil.getFloat(rttParts[2]);
				}
			}
		}
		/**
		 *
		 * If url list is not empty then launch latency test for each url else send test failed update
		 * @param latencyServers
		 */
		private void runLatencyTest(ArrayList<URL> latencyServers)
		{			
			Log.i(tag, "testLatency");
			// Reset so that a new run accepts results again.
			latencyDone = false;

			stats.startTime = System.currentTimeMillis();
			// An empty server list fails the test at once, with no tasks started.
			if (latencyServers.isEmpty()) {
				Log.w(tag, "no urls configured");
				stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
				listener.onNotify(stats);
			} else {
				stats.state = "com.iPass.OpenMobile.LATENCY_TEST_STARTED";
				listener.onNotify(stats);

				// Set before launching; each task that cannot be created is subtracted so the
				// count matches what can actually report back.
				pendingLatencyTasks = latencyServers.size();
				for (URL serverURL : latencyServers) {
					LatencyTask latencyTask = (LatencyTask) new LatencyTask(this).executeOnExecutor(serverURL);
					if (latencyTask == null) {
						Log.e(tag, "latency task cannot be created");
						pendingLatencyTasks--;
					} else {
						tasks.add(latencyTask);
					}
				}
			}
		}


		/**
		 *
		 * Start the first batch of parallel download tasks against the test url.
		 * @param testUrl 
		 * @param timeOutSeconds
		 */		
		void startDownloadTest(URL testUrl, long timeOutSeconds)
		{			
			Log.i(tag, "testDownload");
			stats.state = "com.iPass.OpenMobile.DOWNLOAD_TEST_STARTED";
			listener.onNotify(stats);

			// Nanosecond start mark, used later to decide whether the remaining time allows
			// another download.
			downloadStartTime = System.nanoTime();

			// Copied into the outer fields so the completion callback can reuse the timeout and
			// URL when it starts refill downloads.
			downloadTimeout = timeOutSeconds;

			downloadUrl = testUrl;

			// Launches DOWNLOAD_THREADS (8) tasks at once; activeDownloads is raised even when
			// creation returns null.
			for (int i=0; i<DOWNLOAD_THREADS; i++)	{
				activeDownloads++;
				DownloadTask currentTask = (DownloadTask) new DownloadTask(this, downloadTimeout)
						.executeOnExecutor(testUrl);
				if (currentTask == null) {
					Log.e(tag, "download task cannot be created");
				} else {
					tasks.add(currentTask);
				}
			}
		}


		
		/**
		 *
		 * Start the upload test against the given server
		 * @param url
		 * @param bufferSize 
		 * @param timeOutSeconds
		 */		
		 void startUploadTest(URL url, int bufferSize, final int timeOutSeconds)
		{
			Log.i(tag, "testUpload");
			stats.uploadServer = url;
			stats.state = "com.iPass.OpenMobile.UPLOAD_TEST_STARTED";
			listener.onNotify(stats);

			// The upload test creates and returns its own task; the collector is its listener for
			// progress and completion.
			UploadTest uploadTask = new UploadTest(context, bufferSize, timeOutSeconds, this);
			currentTask = uploadTask.testStart(url);
			if (currentTask == null) {
				Log.e(tag, "upload task cannot be created");
			} else {
				tasks.add(currentTask);
			}
		}

		/**
		 * Update download stats after each chunk download interval
		 * @param downloadBytesParam
		 * @param timeTakenParam 
		 * @param progressParam 
		 */	
		@Override
		synchronized public void onDownloadProgress(final long downloadBytesParam,
				final long timeTakenParam, final int progressParam) {
			// The running sums and the rate are changed on the main thread, which keeps these
			// updates in order with other posted updates.
			mainHandler.post(new Runnable() {
				public void run() {
					stats.downloadStartTime = stats.downloadStartTime + downloadBytesParam;
					stats.uploadStartTime = stats.uploadStartTime + timeTakenParam;
					// The summed time is divided by DOWNLOAD_THREADS, since eight tasks run at
					// once; for example 16 s summed across tasks counts as 2 s of elapsed
					// transfer.
					long nanoseconds = stats.uploadStartTime/DOWNLOAD_THREADS;
					Log.d(tag, "Download bytes ", Long.toString(stats.downloadStartTime), " timeTaken ", Long.toString(stats.uploadStartTime), " progress ", Integer.toString(progressParam));

					// The rate is left unchanged until both bytes and time have been reported.
					if ((stats.downloadStartTime > 0) 	&& (stats.uploadStartTime > 0) ) {
						stats.downloadRate = SpeedCalculator.calculate(stats.downloadStartTime, nanoseconds);
					}
					stats.state = "com.iPass.OpenMobile.DOWNLOAD_STATISTICS";
					// probeCount only grows, keeping the highest progress value seen so far.
					if (progressParam > stats.probeCount) {
						stats.probeCount = progressParam;
					}

					listener.onNotify(stats);
				}	
			});
		}

		/**
		 * Collect the result of a finished download task and start another one while there is still time
		 * @param downloadBytes
		 * @param timeTaken
		 * @param successful
		 */	
		@Override
		public void onDownloadTestComplete(final long downloadBytes, final long timeTaken, final boolean successful) {
			// Every completion, success or failure, lowers the active count and raises the
			// completed count.
			activeDownloads--;
			completedDownloads++;
			//the task is done manipulate the data and again update listener with current status
			if (successful)
			{
				successfulDownloads++;
				stats.downloadDataBytes = stats.downloadDataBytes + downloadBytes;
				downloadTimeAccum += timeTaken;
				// After each full batch of 8 successes, the batch's mean time is added; for
				// example 8 downloads of 2e9 ns each give an accum of 16e9 and add 2e9 ns.
				if (successfulDownloads % DOWNLOAD_THREADS == 0) {
                    stats.downloadTimeNanos = stats.downloadTimeNanos + downloadTimeAccum/DOWNLOAD_THREADS;
                    stats.averageDownloadRate =
                            SpeedCalculator.calculate(stats.downloadDataBytes, stats.downloadTimeNanos);
                    //reset average download time accum since we are calculating the average only over the last n active downloads
                    downloadTimeAccum = 0;
                }
				// Refills stop once 8 + 8/2 = 12 downloads have completed.
				if (completedDownloads < DOWNLOAD_THREADS + DOWNLOAD_THREADS/2) {
					long elapsedTime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - downloadStartTime);
					// A refill needs time left and a timeout of at least twice this task's
					// duration, both in truncated seconds; with a 10 s timeout, a 3 s task passes
					// (10 - 6 = 4) but a 6 s task does not (10 - 12 < 0).
					if (elapsedTime < downloadTimeout
							&& (downloadTimeout - TimeUnit.NANOSECONDS.toSeconds(2*timeTaken)) >= 0) {
						activeDownloads++;
						DownloadTask currentTask = (DownloadTask) new DownloadTask(this, downloadTimeout)
								.executeOnExecutor(downloadUrl);
						if (currentTask == null) {
							Log.e(tag, "download task cannot be created");
						} else {
							tasks.add(currentTask);
						}
					}
				}
			} else {
				failedDownloads++;
				// The stage fails early only when nothing is running and every completed download
				// failed.
				if ((activeDownloads == 0) && (failedDownloads == completedDownloads))
				{
					Log.e(tag, "Failed to download");
					stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
					listener.onNotify(stats);
					return;
				}
			}			
			// When the last download ends, the time of any partial batch is averaged over its
			// size; for example 11 successes leave 3, so accum / 3 is added.
			if (activeDownloads == 0) {
				int count = successfulDownloads % DOWNLOAD_THREADS;
				if (downloadTimeAccum != 0 && count != 0) {
					stats.downloadTimeNanos = stats.downloadTimeNanos + downloadTimeAccum / count;
				}

				Log.i(tag, "Download task finished "
						, Integer.toString(completedDownloads)
						, " succeed task "
						, Integer.toString(successfulDownloads)
						, " download bytes "
						, Long.toString(stats.downloadDataBytes)
						, " timeTaken "
						, Long.toString(stats.downloadTimeNanos));
				// A total of 1024 bytes or less is treated as a failed test rather than a rate.
				if (stats.downloadDataBytes > 1024 )
				{
					stats.averageDownloadRate = SpeedCalculator.calculate(stats.downloadDataBytes, stats.downloadTimeNanos);
					stats.state = "com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED";
					listener.onNotify(stats);
				} else {
					Log.e(tag, "Download byte is too low failing the test");
					stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
					listener.onNotify(stats);
				}
			}
		}
		/**
		 * onLatencyProgress 
		 * @param latency
		 */	
		@Override
		public void onLatencyProgress(final float latency) {
			mainHandler.post(new Runnable() {
				public void run() {			
					// Progress posted after the first good result is dropped, so it cannot
					// overwrite the completed state.
					if (!latencyDone) {			
						stats.state = "com.iPass.OpenMobile.LATENCY_UPDATE";
						stats.latencyUpdate = latency;
						listener.onNotify(stats);
					}
				}
			});
		}	

		/**
		 * onLatencyTestComplete 
		 * @param url
		 * @param output
		 * @param successful
		 */	
		@Override
		public void onLatencyTestComplete(URL url, String output,
				boolean successful) {
			// Once one probe has won, results from the remaining probes are ignored.
			if (!latencyDone) {			
				pendingLatencyTasks--;
				if (successful) {
					stats.state = "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED";
					stats.latencyServer = url;
					parseLatency(output);
					// A success whose parsed latency is not positive falls through and counts as
					// a failed probe.
					if (stats.latency > 0) {
						latencyDone = true;
						listener.onNotify(stats);
						return;
					}
				}
				// Failure waits for the last outstanding probe, so any single success can still
				// win.
				if (pendingLatencyTasks > 0) {
					return;
				}
				Log.e(tag, "Latency test failed");			
				stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
				listener.onNotify(stats);
			}
		}

		/**
		 * onUploadProgress 
		 * @param uploadBytes
		 * @param timeTaken 
		 * @param progressParam 
		 */	
		@Override
		synchronized public void onUploadProgress(final long uploadBytes, final long timeTaken, final int progressParam) {
			mainHandler.post(new Runnable() {
				public void run() {

					Log.d(tag, "Upload bytes ", Long.toString(uploadBytes), " timeTaken ", Long.toString(timeTaken), " progress ", Integer.toString(progressParam));

					// The rate uses only this report's bytes and time, not the running totals.
					if (timeTaken > 0) {
						stats.uploadRate = SpeedCalculator.calculate(uploadBytes, timeTaken);
					}
					stats.state = "com.iPass.OpenMobile.UPLOAD_STATISTICS";
					if (progressParam > stats.sampleCount) {
						stats.sampleCount = progressParam;
					}
					listener.onNotify(stats);
				}	
			});
		}

		/**
		 * onUploadTestComplete 
		 * @param uploadBytes
		 * @param timeTaken 
		 * @param successful 
		 */	
		@Override
		public void onUploadTestComplete(long uploadBytes, long timeTaken, boolean successful) {
			// A failed upload in a non-full test still completes when more than 1024 bytes were
			// downloaded; otherwise the whole test fails.
			if (!successful) {
				Log.e(tag, "Failed to upload");
				// its a minitest. download was successful
				if ((!fullTest) && (stats.downloadDataBytes > 1024)) {
					stats.state = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
				} else {
					stats.state = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
				}
			} else {
				// Totals are summed so the average rate covers everything this collector has
				// uploaded.
				stats.uploadDataBytes = stats.uploadDataBytes + uploadBytes;
				stats.uploadTimeNanos = stats.uploadTimeNanos + timeTaken;
				Log.i(tag, "Upload bytes " + Long.toString(uploadBytes), " timeTaken "+Long.toString(timeTaken));
				if ((stats.uploadDataBytes > 0) && (stats.uploadTimeNanos > 0)){
					stats.averageUploadRate = SpeedCalculator.calculate(stats.uploadDataBytes, stats.uploadTimeNanos);
				}
				stats.state = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
			}
			listener.onNotify(stats);
		}
	}
}
