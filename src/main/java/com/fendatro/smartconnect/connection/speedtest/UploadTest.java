/*
 * Measures upload throughput by sending a multipart/form-data POST body made of zero-filled
 * buffers to a URL for a fixed number of seconds. It reports the bytes written and the elapsed
 * nanoseconds to a LatencyTestListener. testStart launches UploadTask, which writes on a
 * background thread and keeps running totals in the volatile fields uploadTimeNanos and
 * uploadedBytes. ProgressUpdater reads those totals on the main looper every 500 ms to emit
 * progress percentages. A one-shot Timer thread waits for the task's result with a two-second
 * grace period and sends the single completion callback, falling back to the live totals if the
 * task overruns.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.sollevel.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Requests a file upload using SpeedTestTask and writes the total data uploaded (bytes) and
 * total upload time (nanoseconds) in a DownloadResult object at the end of the test
 */
class UploadTest {

    private static String uploadTestTag = "OM.UploadTest";
    /**
     * May be null; notifyComplete then only logs, and notifyProgress drops the update.
     */
    private LatencyTestListener listener;
    private final Handler handler;
    private UploadTask task;
    private Timer timer;
    private ProgressUpdater progressUpdater;
    /**
     * Percentage from 0 upward, derived from whole elapsed seconds in ProgressUpdater.run.
     */
    private int progress;
    /**
     * Number of zero bytes generated per outer round of the upload loop, sent in chunks of at most
     * 16 KiB.
     */
    private int bufferSize = 0;
    private final int durationSeconds;
    /**
     * Running totals written by the upload thread and read by the main-looper progress runnable
     * and the timer thread, hence volatile; upload resets both at its start.
     */
    private volatile long uploadTimeNanos;
    private volatile long uploadedBytes;

    public UploadTest(Context context, int uploadBufferSizeBytes, int testDurationSeconds,
                      LatencyTestListener testListener) {
        // ProgressUpdater runs are posted here, so periodic progress callbacks arrive on the main
        // thread.
        handler = new Handler(context.getMainLooper());
        listener = testListener;
        bufferSize = uploadBufferSizeBytes;
        durationSeconds = testDurationSeconds;

        task = new UploadTask();
        progressUpdater = new ProgressUpdater();
        // The timer is cancelled after its first run, so testStart can schedule the completion
        // wait only once per instance.
        timer = new Timer();
        progress = 0;
        uploadTimeNanos = 0;
        uploadedBytes = 0;
    }

    private void notifyComplete(long uploadedBytes, long uploadTime, boolean result) {

        if (listener != null) {
            listener.onUploadTestComplete(uploadedBytes, uploadTime, result);
        } else {
            Log.i(uploadTestTag, "Callback interface is null");
        }
    }

    private void notifyProgress(long uploadedBytes, long elapsedTimeNanos, int progress) {

        if (listener != null) {
            listener.onUploadProgress(uploadedBytes, elapsedTimeNanos, progress);
        }
    }

    /**
     * Both steps are needed: removeCallbacks drops a queued post, while the stop flag keeps a run
     * already in progress from posting itself again.
     */
    private void stopProgressUpdates() {

        progressUpdater.stop();
        handler.removeCallbacks(progressUpdater);
    }

    private class ProgressUpdater implements Runnable {

        boolean scheduled = false;
        boolean stopped = false;

        public ProgressUpdater() {
        }

        /**
         * Called from the UploadTask Async thread once at least one second
         * of upload time has elapsed; posts this runnable only once
         */
        private void schedule() {
            // Every written chunk past the first second calls this, so the flag keeps it to a
            // single post; later runs repost themselves.
            if (!scheduled) {
                scheduled = true;
                handler.post(this);
                Log.i(uploadTestTag, "schedule upload runnable");
            }
        }

        @Override
        public void run() {
            // Example: with durationSeconds 10 and 3.7 s elapsed, whole seconds truncate to 3 and
            // progress becomes 100 * 3 / 10 = 30.
            int upload_time_elapsed_seconds =
                    (int) TimeUnit.NANOSECONDS.toSeconds(uploadTimeNanos);
            progress = (int) (100 * upload_time_elapsed_seconds / durationSeconds);
            // The listener receives the computed value, then progress is incremented, so a
            // computed 99 is reported as 99 and still ends the reposting on the check below.
            notifyProgress(uploadedBytes, uploadTimeNanos, progress++);

            // Reposts every 500 ms until progress reaches 100 or stop() has been called.
            if (progress >= 100) {
                handler.removeCallbacks(this);
            } else if (!stopped) {
                handler.postDelayed(this, 500);
            }
        }

        void stop() {
            stopped = true;
        }
    }

    private class UploadTask extends SpeedTestTask<URL, Integer, DownloadResult> {

        private String logTag = "OM.UploadTestAsyncTask";

        private void closeInputStream(ByteArrayInputStream is) {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e(logTag, "Exception:", e.getMessage());
                }
            }

        }

        private void closeOutputStream(DataOutputStream os) {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    Log.e(logTag, "Exception:", e.getMessage());
                }
            }

        }

        /**
         * Writes one multipart part header, streams zero-filled blocks until the duration passes
         * or the task is cancelled, then writes the closing boundary. Timing starts just before
         * the output stream is opened.
         */
        private DownloadResult upload(URL urlToOpen) {
            HttpURLConnection connection = null;
            DataOutputStream outputStream = null;
            long startTime;
            final String crlf = "\r\n";
            final String twoHyphens = "--";
            // The boundary is a run of dashes plus the hex form of the boot-relative clock; for
            // example, 255 ms gives the suffix ff.
            final String boundary = "---------------------------" +
                    Long.toHexString(SystemClock.elapsedRealtime());
            int MAX_BUFFER_SIZE = 16 * 1024;
            long consumedSeconds = 0;
            long max_upload_time = TimeUnit.SECONDS.toNanos(durationSeconds);
            ByteArrayInputStream bs = null;
            boolean success = false;
            // Integer.MAX_VALUE is where DataOutputStream.size() saturates, so each size check
            // below leaves uploadedBytes unchanged once that counter has overflowed.
            int uploadCount = Integer.MAX_VALUE;

            uploadTimeNanos = 0;
            uploadedBytes = 0;

            try {

                String fileName = "File" + System.currentTimeMillis() + ".bin";
                String contentDisposition;

                contentDisposition = "Content-Disposition: form-data; name=\"media\";filename=\"" +
                        fileName + "\"" + crlf;


                String contentFooter = twoHyphens + boundary + twoHyphens + crlf;

                connection = (HttpURLConnection) urlToOpen.openConnection();
                // Max time to wait for an underlying socket connection to the HTTP server
                connection.setConnectTimeout(5 * 1000);
                // Maximum period of inactivity between two consecutive data packets
                connection.setReadTimeout(1 * 1000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // setChunkedStreamingMode(0) uses a default chunk length
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" +
                        boundary);

                startTime = System.nanoTime();

                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes(contentDisposition);
                uploadTimeNanos = System.nanoTime() - startTime;

                // Each outer round sends one bufferSize block, and the duration is checked only
                // between blocks, so a run can overshoot the duration by one block's write time.
                while (!isCancelled() && uploadTimeNanos < max_upload_time) {
                    byte[] sbuffer = new byte[bufferSize];
                    bs = new ByteArrayInputStream(sbuffer);
                    // Example: a bufferSize of 40000 is sent as chunks of 16384, 16384 and 7232
                    // bytes; the next read on the drained stream gives no positive count and ends
                    // the inner loop.
                    byte[] buffer = new byte[Math.min(bs.available(), MAX_BUFFER_SIZE)];
                    int bytesRead = bs.read(buffer);

                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        //  Total uploadTime nano seconds
                        uploadTimeNanos = System.nanoTime() - startTime;
                        consumedSeconds =
                                TimeUnit.NANOSECONDS.toSeconds(uploadTimeNanos);
                        // start progress updates once at least one second has been uploaded
                        if (consumedSeconds >= 1) {
                            progressUpdater.schedule();
                        }

                        // On cancellation, the closing boundary is still written so the body stays
                        // well formed, and the result reports success with the partial totals.
                        if (isCancelled()) {
                            outputStream.writeBytes(crlf);
                            outputStream.writeBytes(contentFooter);
                            outputStream.flush();
                            uploadCount = outputStream.size();
                            Log.i(logTag, "Task Cancelled uploadCount ",
                                    Integer.toString(uploadCount));

                            if (uploadCount != Integer.MAX_VALUE) {
                                uploadedBytes = uploadCount;
                            }

                            closeInputStream(bs);
                            closeOutputStream(outputStream);
                            stopProgressUpdates();
                            Log.w(logTag, "Upload time " + Long.toString(uploadTimeNanos));
                            // The finally block below still runs after this return, closing the
                            // streams and disconnecting.
                            return new DownloadResult(uploadedBytes, uploadTimeNanos, true);
                        }

                        outputStream.flush();
                        // size() counts every byte written through this stream, including the
                        // boundary and part header, so uploadedBytes includes the multipart
                        // overhead.
                        uploadCount = outputStream.size();
                        Log.d(logTag, "upload a chunk ", Integer.toString(uploadCount));
                        if (uploadCount != Integer.MAX_VALUE) {
                            uploadedBytes = uploadCount;
                        }
                        int bytesAvailable = Math.min(bs.available(), MAX_BUFFER_SIZE);
                        buffer = new byte[bytesAvailable];
                        //  read the next chunk into the buffer
                        bytesRead = bs.read(buffer, 0, bytesAvailable);
                    }
                    uploadTimeNanos = System.nanoTime() - startTime;
                }

                // Reached when the duration has elapsed or when cancellation is seen between
                // blocks.
                outputStream.writeBytes(crlf);
                outputStream.writeBytes(contentFooter);
                outputStream.flush();
                success = true;
            } catch (IOException e) {
                Log.e(logTag, "IOException: " + e.getMessage());
            } catch (OutOfMemoryError oOfMemoryError) {
                Log.e(logTag, "OutOfMemoryError: ", oOfMemoryError.getMessage());
            } catch (Exception ex) {
                Log.e(logTag, "Exception:", ex.getMessage());
                success = true;
            } finally {
                // Recomputes the byte total from the stream even after a failure, so a partial
                // upload is still counted.
                uploadCount = 0;
                if (outputStream != null) {
                    uploadCount = outputStream.size();
                }

                Log.i(logTag, "Task completed uploadCount ", Integer.toString(uploadCount));
                if (uploadCount != Integer.MAX_VALUE) {
                    uploadedBytes = uploadCount;
                }
                closeInputStream(bs);
                closeOutputStream(outputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }

            Log.i(logTag, "Exiting upload task");
            stopProgressUpdates();
            return new DownloadResult(uploadedBytes, uploadTimeNanos, success);
        }


        @Override
        public void doCleanUp() {
            // Besides the base cleanup, stops progress posts so that none continue after the task.
            super.doCleanUp();
            Log.d(logTag, "doCleanUp");
            stopProgressUpdates();
        }

        @Override
        protected DownloadResult doInBackground(URL... urls) {
            // Only the first URL is used, so at least one must be passed.
            return upload(urls[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            super.onPostExecute(result);
            // Only logs; the listener is notified by the timer in testStart, not here.
            if (result != null) {
                long uploadDataBytes = result.getDataBytes();
                long uploadTime = result.getTimeTaken();
                boolean status = result.getStatus();
                Log.i(logTag, "onPostExecute upload date: ", Long.toString(uploadDataBytes),
                        "time Taken", Long.toString(uploadTime),
                        "result: ", Boolean.toString(status));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Returns the started task so the caller can cancel it, which the upload loop sees through
     * isCancelled().
     */
    public SpeedTestTask<URL, Integer, DownloadResult> testStart(URL url) {

        task.executeOnExecutor(url);
        // Runs at once on the timer thread, so the blocking wait for the result does not block the
        // caller.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                long endTime = 0;
                long uploadDataBytes = 0;
                boolean result = false;
                long start = System.nanoTime();

                try {
                    DownloadResult downloadResult =
                            task.get(durationSeconds + 2, TimeUnit.SECONDS);
                    if (downloadResult != null) {
                        uploadDataBytes = downloadResult.getDataBytes();
                        endTime = downloadResult.getTimeTaken();
                        result = downloadResult.getStatus();
                        Log.i(uploadTestTag, "upload date: ",
                                Long.toString(uploadDataBytes), "time Taken",
                                Long.toString(endTime), "result: ",
                                Boolean.toString(result));
                    }
                } catch (InterruptedException ex) {
                    Log.e(uploadTestTag, "InterruptedException " + ex.toString());
                } catch (ExecutionException ex) {
                    Log.e(uploadTestTag, "ExecutionException " + ex.toString());
                } catch (CancellationException ex) {
                    Log.e(uploadTestTag, "CancellationException " + ex.toString());
                } catch (TimeoutException ex) {
                    // On timeout the task is left running; the live volatile totals and the time
                    // waited here are reported as a successful test at 100% progress.
                    Log.e(uploadTestTag, "TimeoutException " + ex.toString());
                    endTime = System.nanoTime() - start;
                    stopProgressUpdates();
                    notifyProgress(uploadedBytes, endTime, 100);
                    uploadDataBytes = uploadedBytes;
                    result = true;
                } finally {
                    // One completion callback is sent on every path; after an interrupt, an
                    // execution failure or a cancellation it carries zeros and false.
                    notifyComplete(uploadDataBytes, endTime, result);
                    timer.cancel();
                }
            }
        }, 0);
        return task;
    }
}
