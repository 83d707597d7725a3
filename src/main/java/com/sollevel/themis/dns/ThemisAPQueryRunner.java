/*
 * Runs batches of prepared DNS queries on a fixed pool of three threads and hands the finished
 * workers to a ThemisAPQueryResponseProcessor. sendDnsQuery posts an APQueryEvent to the handler
 * thread that the singleton starts in its constructor. onEvent then wraps each APQueryData in a
 * ThemisDnsWorker, submits it, and polls until all are done or about eight seconds have passed.
 * Each worker sends its query in up to three attempts and records the raw response in volatile
 * fields that the waiting thread reads. processResponses is called once per batch after the wait,
 * whether or not every worker finished.
 */
package com.sollevel.themis.dns;

import com.cytaren.themis.dns.JniHelper.AccessPoint;
import com.cytaren.themis.dns.JniHelper.CellularNetwork;
import com.cytaren.themis.dns.JniHelper.PreparedQuery;
import com.cytaren.themis.dns.JniHelper.ThemisMessageHeader;
import com.sollevel.themis.DNSUtil;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * Runs queries against various available themis servers.
 * 
 * Waits for the requests to complete (or time out), then sends the aggregated response to ThemisAPQueryResponseProcessor
 * 
 * 
 */
public class ThemisAPQueryRunner extends iPassHandlerThread {

  private static String TAG = "OM.ThemisDns.APQueryRunner";

  /**
   * The total budget is split across the retries; with the defaults, 6000 / 3 gives a
   * first-attempt timeout of 2000.
   */
  public static int DNS_REQ_TIMEOUT = 3 * 2000;
  public static int MAX_RETRIES = 3;
  public static int MAX_THREADS_IN_POOL = 3;
  /**
   * Static, so every batch shares the same three threads. With more than three queries the rest
   * wait in the pool queue, which uses up part of the eight-second wait.
   */
  private static final ExecutorService mDnsWorkerPool = Executors.newFixedThreadPool(MAX_THREADS_IN_POOL);

  private static ThemisAPQueryRunner mInstance;

  /**
   * Lazily creates the single runner; synchronized so two callers cannot start two handler
   * threads.
   */
  public synchronized static ThemisAPQueryRunner getInstance() {
    if (mInstance == null) {
      mInstance = new ThemisAPQueryRunner();
    }

    return mInstance;
  }

  /**
   * The handler thread starts here, so the instance returned by getInstance is already running.
   */
  private ThemisAPQueryRunner() {
    super(TAG);
    super.start();
  }

  /**
   * Returns true once the event is posted, not when the query finishes; results arrive later
   * through the processor's callback. It returns false only if posting threw.
   */
  public boolean sendDnsQuery(List<APQueryData> data, ThemisAPQueryResponseProcessor processor) {
    try {
      postEvent(new APQueryEvent(data, processor));
      return true;
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      return false;
    }
  }

  /**
   * The start time is taken before any work is submitted, so the reported query time covers
   * queueing, the wait and the parsing.
   */
  private void processQueries(List<APQueryData> queryDataList, ThemisAPQueryResponseProcessor processor) {
    List<ThemisDnsWorker> workers = new LinkedList<ThemisAPQueryRunner.ThemisDnsWorker>();

    long startAt = System.currentTimeMillis();

    for (APQueryData queryData : queryDataList) {
      ThemisDnsWorker themisDnsWorker = new ThemisDnsWorker(queryData);
      workers.add(themisDnsWorker);
      submitWork(themisDnsWorker);
    }

    waitForWorkers(workers);
    Log.v(TAG, "Wait over for all queries, initiating response processing...");
    processor.processResponses(workers, startAt);

  }

  /**
   * Stops at the first worker still running; an empty list counts as done.
   */
  private boolean areAllWorkersDone(List<ThemisDnsWorker> workers) {
    boolean done = true;
    for (ThemisDnsWorker worker : workers) {
      done &= worker.isDone();
      if (!done) {
        break;
      }
    }
    return done;
  }

  private void waitForWorkers(List<ThemisDnsWorker> workers) {
    // Polls once a second, for at most 8 seconds
    int sleepCount = 0;
    int totalSleepSlots = 8;
    while (sleepCount < totalSleepSlots) {
      try {
        // Sleeps before the first check, so even a batch that finishes at once waits a full
        // second. A worker still running after eight checks is processed with whatever its fields
        // hold at that moment.
        Thread.sleep(1000);

        if (!areAllWorkersDone(workers)) {
          Log.v(TAG, "waitForWorkers sleepCount:", sleepCount);
          sleepCount++;
        } else {
          break;
        }
      } catch (InterruptedException e) {
        Log.e(TAG, e.getMessage());
        break;
      }
    }
  }

  /**
   * A rejected submission is only logged. That worker never runs and never reports done, so the
   * wait goes to its full length and the worker is then treated as failed.
   */
  private void submitWork(ThemisDnsWorker worker) {
    try {
      mDnsWorkerPool.submit(worker);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * A pool thread writes mSuccess, mDone and mResponse while the runner thread reads them, hence
   * volatile.
   */
  static class ThemisDnsWorker implements Callable<APQueryData> {

    private volatile boolean mSuccess;
    private volatile boolean mDone;
    private volatile String mResponse;
    APQueryData mQueryData;

    private ThemisDnsWorker(APQueryData queryData) {
      mSuccess = false;
      mDone = false;
      mResponse = new String();
      mQueryData = queryData;
    }

    private void processQuery() {
      // A missing or empty query fails without sending anything.
      if (mQueryData == null || mQueryData.mPreparedQuery == null || StringUtil.isNullOrEmpty(mQueryData.mPreparedQuery.query)) {
        mSuccess = false;
        Log.i(TAG, "Query data not proper...");
        return;
      }

      PreparedQuery query = mQueryData.mPreparedQuery;

      Log.i(TAG, "accessPoints = ", Arrays.toString(mQueryData.mAccessPoints));

      StringBuilder builder = new StringBuilder();

      DNSUtil dnsUtil = new DNSUtil();
      int timeout = DNS_REQ_TIMEOUT / MAX_RETRIES; // 6 secs / 3 = 2 secs

      for (int i = 0; i < MAX_RETRIES; i++) {

        mSuccess = dnsUtil.sendDNSRequest(query.query, timeout, builder);

        if (!mSuccess) {
          try {
            Thread.sleep(500);
            // Later attempts get more time: after the first failure the timeout is 2000 + 0 - 500
            // = 1500, and after the second it is 2000 + 1000 - 500 = 2500. An interrupted sleep
            // skips this update, so the next attempt reuses the previous timeout.
            timeout = DNS_REQ_TIMEOUT / MAX_RETRIES + (i * 1000) - 500;
          } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
          }
        } else {
          // The response is only stored on success, so a failed worker keeps the empty string and
          // isSuccessful reports false.
          mResponse = builder.toString();
          break;
        }
      }
    }

    @Override
    public APQueryData call() {
      try {
        processQuery();
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
      } finally {
        // Set in finally, so a query that throws still counts as done and does not hold up the
        // wait.
        mDone = true;
      }
      return mQueryData;
    }

    public ArrayList<ThemisAPRequest> getAPRequestList() {
      return mQueryData.mRequestList;
    }

    public ArrayList<ThemisCNRequest> getCNRequestList() {
      return mQueryData.mCNRequestList;
    }

    public ThemisMessageHeader getHeader() {
      return mQueryData.mHeader;
    }

    public String getResponse() {
      return mResponse;
    }

    public boolean isDone() {
      return mDone;
    }

    /**
     * Needs both the success flag and a non-empty response.
     */
    public boolean isSuccessful() {
      return (mSuccess && !StringUtil.isNullOrEmpty(mResponse));
    }
  }

  /**
   * One prepared query with the AP and CN requests it covers. The request lists are what end up in
   * the payload's succeeded or pending lists.
   */
  static class APQueryData {
    final private ThemisMessageHeader mHeader;
    final private PreparedQuery mPreparedQuery;
    final private AccessPoint[] mAccessPoints;
    final private CellularNetwork[] mCellularNetworks;
    ArrayList<ThemisAPRequest> mRequestList;
    ArrayList<ThemisCNRequest> mCNRequestList;

    APQueryData(ThemisMessageHeader header, PreparedQuery query, AccessPoint[] aps, ArrayList<ThemisAPRequest> requests,
        CellularNetwork[] cns, ArrayList<ThemisCNRequest> cnRequestList) {
      mHeader = header;
      mPreparedQuery = query;
      mAccessPoints = aps;
      mRequestList = requests;
      mCNRequestList = cnRequestList;
      mCellularNetworks = cns;

    }
  }

  class APQueryEvent extends AbstractEvent {

    public final List<APQueryData> mApQueryData;
    public final ThemisAPQueryResponseProcessor mThemisAPQueryResponseProcessor;

    public APQueryEvent(List<APQueryData> apQueryData, ThemisAPQueryResponseProcessor responseProcessor) {
      super("APQueryEvent");
      mApQueryData = apQueryData;
      mThemisAPQueryResponseProcessor = responseProcessor;

    }

  }

  @Override
  protected void onEvent(AbstractEvent abstractEvent) {
    try {
      // Exact class match, so only APQueryEvent itself is handled and other events are ignored.
      // The whole batch runs on this thread, which stays blocked during the wait.
      if (abstractEvent != null && abstractEvent.getClass().equals(APQueryEvent.class)) {
        APQueryEvent queryEvent = (APQueryEvent) abstractEvent;
        processQueries(queryEvent.mApQueryData, queryEvent.mThemisAPQueryResponseProcessor);
      }
    } catch (Exception e) {
      Log.e(TAG, "raised exception while processing event:", e.getMessage());
    }
  }

}
