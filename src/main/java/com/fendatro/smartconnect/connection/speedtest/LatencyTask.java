/*
 * Runs the system ping against the URL's host and turns its output into a DownloadResult for the
 * listener. Each reply line is parsed for its time value, which goes to onLatencyProgress as it
 * arrives, while the lines after the "---" header become the result text. If ping exits non-zero,
 * the static pingFailed flag is set and LatencyProbe's TCP connect timing is used instead. Because
 * nothing clears that flag, every later task skips ping.
 */
package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;

class LatencyTask extends SpeedTestTask<URL, Integer, DownloadResult> {

    private static String TAG = "OM.LatencyTask";
    private DownloadTestListener listener;
    private static volatile boolean pingFailed = false;

    public LatencyTask(DownloadTestListener latencyListener) {
        listener = latencyListener;
    }

    private String measureLatency(String host) throws IOException, InterruptedException {
        LatencyProbe p = new LatencyProbe();
        return p.getLatency(host);
    }

    private DownloadResult buildResult(String pingOutput, URL server) {
        DownloadResult downloadResult = new DownloadResult(pingOutput, true);
        downloadResult.setServer(server);
        return downloadResult;
    }

    /**
     * For the substring "icmp_seq=1 ttl=57 time=12.3 ms", splitting on spaces and then on "="
     * gives the pairs icmp_seq/1, ttl/57 and time/12.3, and only 12.3 is reported; "ms" has no "="
     * and is skipped. A non-numeric time value stops parsing of that line at the
     * NumberFormatException.
     */
    private void parsePingOutput(String data) {
        Log.i(TAG, data);
        float pingTime = 0;
        String value = "";
        String key = "";
        String pingStringTime = "";
        int iIndex = data.indexOf("icmp_seq");

        if (iIndex != -1) {
            try {
            pingStringTime = data.substring(iIndex, data.length());
            String[] pingData = pingStringTime.split(" ");

            for (String v : pingData) {
                if (v != null) {
                    String[] split = v.split("=");
                    if (split.length == 2) {
                        key = split[0];
                        value = split[1];

                        if (key.compareToIgnoreCase("time") == 0) {
                                pingTime = Float.valueOf(value);
                                listener.onLatencyProgress(pingTime);
                        }
                    }
                }
            }
            } catch (IndexOutOfBoundsException ibe) {
                Log.e(TAG, "IndexOutOfBoundsException:", ibe.getMessage());
                Log.i(TAG, pingStringTime);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "NumberFormatException:", nfe.getMessage());
            }
        }
    }

    @Override
    protected DownloadResult doInBackground(URL... latencyUrl) {

        // After a failed ping, the probe's string, such as "42ms" or "Timed out", becomes the
        // result text with a true status.
        if (pingFailed) {
            try {
                return buildResult(measureLatency(latencyUrl[0].getHost().toString()), latencyUrl[0]);
            } catch (IOException e) {
                Log.e(TAG, "IOException:", e.getMessage());
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException:", e.getMessage());
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "IllegalArgumentException:", iae.getMessage());
            }
            return new DownloadResult("", false);
        }

        Process ping = null;

        try {
            // Ten echoes one second apart, each waiting at most one second for its reply.
            ping = Runtime.getRuntime().exec("ping -c 10 -i 1 -W 1 "+latencyUrl[0].getHost());
            InputStreamReader inputStream = new InputStreamReader(ping.getInputStream());
            LineNumberReader bufferedReader = new LineNumberReader(inputStream);
            boolean bData = false;
            String line;
            String output = new String();

            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("icmp_seq")) {
                    parsePingOutput(line);
                }
                if (bData) {
                    output += line + "\n";
                }
                // Set after the append, so the "---" line itself is left out and only the summary
                // lines after it are kept.
                if (line.startsWith("---")) {
                    bData = true;
                }
            }
            // A cancelled task returns null, which onPostExecute treats as nothing to report.
            if (isCancelled()) {
                Log.i(TAG, "cancelled latency task");
                return null;
            } else {
                // waitFor blocks until ping exits, and only exit code 0 keeps the ping summary as
                // the result.
                if(ping.waitFor() == 0) {
                    Log.i(TAG, "LatencyTask: ", output.trim());
                    return buildResult(output, latencyUrl[0]);
                } else {
                    Log.i(TAG, "ping test failed", output.trim());
                    pingFailed = true;
                    Log.i(TAG, "retrying ping test");
                    return buildResult(measureLatency(latencyUrl[0].getHost().toString()), latencyUrl[0]);
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException:", e.getMessage());
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException:", e.getMessage());
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "IllegalArgumentException:", iae.getMessage());
        } finally {
            if (ping != null) {
                // Runs on every path, including the returns above, so the ping process is ended.
                ping.destroy();
            }
        }

        // Reached only after a caught exception, including one from the probe fallback; this
        // result has empty text and no server.
        return new DownloadResult("", false);
    }

    @Override
    protected void onPostExecute(DownloadResult pingOutput) {
        // A null result from a cancelled run is not passed to the listener.
        if ((listener != null) && (pingOutput != null)) {
            listener.onLatencyTestComplete(pingOutput.getServer(),pingOutput.getPingOutput(), pingOutput.getStatus());
        }
        super.onPostExecute(pingOutput);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
