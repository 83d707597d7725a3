/*
 * Downloads one URL on a background thread in 4096-byte reads, counting bytes and elapsed
 * nanoseconds. It reports progress about once a second and stops early after timeoutSeconds. A
 * static counter shared by every DownloadTask is incremented in onPreExecute and decremented when
 * each download ends, so only the last task to finish reports 100 percent, and a task that times
 * out spreads its share of the progress through getDeltaProgress. onPostExecute forwards the
 * result to the listener.
 */
package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadTask extends SpeedTestTask<URL, Integer, DownloadResult> {
    /**
     * Shared by all instances; cancelling any task resets it to 0.
     */
    private static final AtomicInteger runningCount = new AtomicInteger();

    private static String logTag = "OM.DownloadAsyncTask";
    private DownloadProgressListener listener;
    private final long timeoutSeconds;

    public DownloadTask(DownloadProgressListener listener, long timeoutSeconds) {
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Close input stream.
     *
     * @param bis
     */
    private void closeStream(BufferedInputStream bis) {
        if (bis != null) {
            try {
                bis.close();
            } catch (Exception e) {
                Log.e(logTag, "Exception:", e.getMessage());
            }
        }
    }

    /**
     * Close buffer for saving file.
     *
     * @param baos ByteArrayOutputStream
     */
    private void closeBuffer(ByteArrayOutputStream baos) {
        if (baos != null) {
            try {
                baos.close();
            } catch (Exception e) {
                Log.e(logTag, "Exception:", e.getMessage());
            }
        }
    }

    /**
     * This method downloads the file from the given webserver url.
     *
     * @param url web url of the file to be downloaded.
     * @return
     */
    private DownloadResult downloadFile(URL url) {
        Log.i(logTag, "downloadFile: ", url.toString());
        HttpURLConnection urlConnection = null;
        BufferedInputStream bis;
        ByteArrayOutputStream baos;
        byte data[] = new byte[4096];
        int count;
        int lastCount;
        long total = 0;
        long startTime;
        long lastReportTime;
        long taskTime = 0;
        long seconds = 0;
        long bytesExpected;
        int percent = 0;
        boolean result = false;

        try {
            // Start downloading data
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Times are in milliseconds, and a timeout raises an IOException that the catch below
            // handles.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(4 * 1000);
            urlConnection.connect();

            lastCount = 0;
            total = 0;
            count = 0;
            bis = new BufferedInputStream(urlConnection.getInputStream());
            // This is -1 when the server sends no length; percent then stays 0.
            bytesExpected = urlConnection.getContentLength();
            startTime = System.nanoTime();
            lastReportTime = startTime;

            while ((count = bis.read(data)) > 0) {
                // Restart the report interval after a progress report
                if (lastCount != 0) {
                    lastReportTime = System.nanoTime();
                }
                baos = new ByteArrayOutputStream();

                // Read data in data buffer
                baos.write(data, 0, count);
                total += count;
                long now = System.nanoTime();
                taskTime = now - startTime;

                // Computes progress for current task.
                percent = bytesExpected > 0 ? (int) ((total * 100) / bytesExpected) : 0;
                seconds = TimeUnit.NANOSECONDS.toSeconds(taskTime);
                // toSeconds truncates, so with timeoutSeconds 10 a time of 10.9 s continues and
                // 11.0 s stops.
                if (seconds > timeoutSeconds) {
                    Log.i(logTag, "download timeout");
                    // getAndDecrement returns the count before it drops, so this task counts
                    // itself. Returning here skips the decrement at the end, so each task
                    // decrements only once.
                    reportProgress(total, taskTime, getDeltaProgress(runningCount.getAndDecrement(), percent));
                    closeStream(bis);
                    closeBuffer(baos);
                    // A timed-out download still counts as a success with the bytes read so far.
                    return new DownloadResult(total, taskTime, true);
                }

                // Report download progress every second.
                long diff = now - lastReportTime;
                if (TimeUnit.NANOSECONDS.toSeconds(diff) >= 1) {
                    reportProgress(total, taskTime, percent);
                    lastCount = 1;
                } else {
                    lastCount = 0;
                }

                closeBuffer(baos);

                // Check whether the download was cancelled
                if (isCancelled()) {
                    Log.i(logTag, "cancelled download");
                    // Cancelling stops the final 100 percent report for every task still running.
                    runningCount.set(0);
                    closeStream(bis);
                    return null;
                }
            }
            // close stream
            taskTime = System.nanoTime() - startTime;
            result = true;
            closeStream(bis);

        } catch (IOException ioe) {
            // A failure after some bytes arrive is reported as a partial success; with no bytes it
            // fails.
            result = total != 0;
            Log.e(logTag, String.format("IOException", ioe.getMessage()));
        } catch (OutOfMemoryError error) {
            result = total != 0;
            Log.e(logTag, String.format("OutOfMemoryError", error.getMessage()));
        } finally {
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }

        // Only the task that takes the counter from 1 to 0 reports 100. With 3 tasks, the first
        // two see 3 and 2 and stay silent.
        if (runningCount.getAndDecrement() == 1) {
            reportProgress(total, taskTime, 100);
        }

        return new DownloadResult(total, taskTime, result);
    }

    /**
     * Report download test progress
     *
     * @param total downloaded data bytes
     * @param taskTime time taken for download completion
     * @param percent download progress percentage
     */
    private void reportProgress(long total, long taskTime, int percent) {
        if (listener != null) {
            listener.onDownloadProgress(total, taskTime, percent);
        }
    }

    @Override
    protected DownloadResult doInBackground(URL... params) {
        // Only the first URL is downloaded.
        return downloadFile(params[0]);
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        super.onPostExecute(result);

        boolean status = false;
        long data = 0;
        long timeTaken = 0;
        // With no listener, nothing is reported.
        if (null != listener) {

            // A null result is reported as 0 bytes, 0 time and false.
            if (null != result) {
                data = result.getDataBytes();
                timeTaken = result.getTimeTaken();
                status = result.getStatus();
            }
            Log.i(logTag, "download data: ", Long.toString(data), "timeTaken: ",
                    Long.toString(timeTaken), "result: ", Boolean.toString(status));
            listener.onDownloadTestComplete(data, timeTaken, status);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the count covers tasks that have
        // started.
        runningCount.getAndIncrement();
    }

}
