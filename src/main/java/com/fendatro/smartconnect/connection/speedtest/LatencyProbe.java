/*
 * Measures latency to a host as the time a non-blocking TCP connect to port 80 takes, not as an
 * ICMP echo. getLatency resolves the host into a ConnectAttempt, hands it to a newly started
 * ConnectThread, sleeps two seconds, then stops and joins that thread and formats whatever the
 * attempt recorded. The attempt is shared between the two threads, and the join makes the
 * connector's writes visible before getLatency reads them.
 */
package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.iPassThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

class LatencyProbe {

    static int port = 80;

    static class ConnectAttempt {

        SocketChannel channel;
        long startTime;
        long endTime = 0L;          // 0 if not completed
        InetSocketAddress address;  // may be null
        Exception error;            // may be null

        /**
         * A failed lookup leaves address null and stores the exception in error, so getLatency
         * never starts a connect for it.
         */
        ConnectAttempt(String host) {
            try {
                address = new InetSocketAddress(InetAddress.getByName(host), port);
            } catch (IOException e) {
                error = e;
            }
        }

        public String getLatency() {
            String latency;

            // An end time is checked before an error, so a finished connect wins. For example,
            // startTime 1000 and endTime 1042 give "42ms", and an immediate connect gives "0ms".
            // With neither an end time nor an error, the two-second wait ran out.
            if (endTime != 0L) {
                latency = Long.toString(endTime - startTime) + "ms";
            } else if (error != null) {
                latency = error.toString();
            } else {
                latency = "Timed out";
            }

            return latency;
        }
    }

    static class ConnectThread extends iPassThread {

        /**
         * Guarded by its own monitor, since startConnect adds to it on the caller's thread while
         * run drains it on the connector thread.
         */
        LinkedList pending;     // List<ConnectAttempt>
        volatile boolean finished;      // one-time flag
        Selector selector;

        ConnectThread() throws IOException {
            super("OM.Connector");
            this.pending = new LinkedList();
            this.finished = false;
            this.selector = Selector.open();
        }

        void startConnect(ConnectAttempt ca) {
            SocketChannel channel = null;
            IOException exception;

            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                boolean connected = channel.connect(ca.address);
                ca.channel = channel;
                ca.startTime = System.currentTimeMillis();

                // A connect that completes at once sets endTime to startTime and is closed without
                // ever reaching the selector.
                if (connected) {
                    // Connection succeeded already
                    ca.endTime = ca.startTime;
                    channel.close();
                } else {
                    // The channel is queued instead of registered here because registering blocks
                    // while another thread sits in select. The wakeup below makes select return so
                    // that run calls registerPending.
                    synchronized (pending) {
                        pending.add(ca);
                    }

                    // Wake up the selecting thread so it can register
                    // this ConnectAttempt.
                    selector.wakeup();
                }

                return;
            } catch (IOException x) {
                exception = x;
            }

            // Channel creation or connect failed
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
            }
            ca.error = exception;
        }

        /**
         * Runs on the connector thread only. Each attempt is registered for OP_CONNECT with itself
         * as the attachment, which is how processReadyKeys finds it again. A failed registration
         * closes the channel and records the error.
         */
        void registerPending() throws IOException {
            synchronized (pending) {
                while (pending.size() > 0) {
                    ConnectAttempt ca = (ConnectAttempt) pending.removeFirst();
                    try {
                        ca.channel.register(selector, SelectionKey.OP_CONNECT, ca);
                    } catch (IOException x) {
                        ca.channel.close();
                        ca.error = x;
                    }
                }
            }
        }

        void processReadyKeys() throws IOException {
            Set<SelectionKey> selectedKeys = selector.selectedKeys();
            Iterator<SelectionKey> i = selectedKeys.iterator();

            while (i.hasNext()) {
                SelectionKey key = i.next();
                // Selected keys stay in the set until removed, so without this the same key would
                // be handled again after the next select.
                i.remove();
                ConnectAttempt ca = (ConnectAttempt) key.attachment();
                SocketChannel channel = (SocketChannel) key.channel();

                try {
                    // finishConnect returns false while the connect is still in progress, and the
                    // key then stays registered for a later select. A refused connect throws here
                    // and ends up in error.
                    if (channel.finishConnect()) {
                        key.cancel();
                        ca.endTime = System.currentTimeMillis();
                        channel.close();
                    }
                } catch (IOException x) {
                    channel.close();
                    ca.error = x;
                }
            }
        }

        /**
         * The volatile flag plus wakeup lets a blocked select return so run sees the flag.
         */
        void stop() {
            finished = true;
            selector.wakeup();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    if (selector.select() > 0) {
                        processReadyKeys();
                    }
                    // Pending attempts are registered before the finished check, so one queued
                    // just before stop is still closed through selector.keys.
                    registerPending();
                    if (finished) {
                        for (SelectionKey key : selector.keys()) {
                            key.channel().close();
                        }
                        selector.close();
                        return;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getLatency(String hostname) throws IOException,
            InterruptedException {

        ConnectThread connector = new ConnectThread();
        connector.start();
        ConnectAttempt ca = new ConnectAttempt(hostname);
        if (ca.error == null) {
            connector.startConnect(ca);
        }
        // Fixed wait: a connect not finished within two seconds reports "Timed out".
        Thread.sleep(2000); // Wait for connect to finish
        connector.stop();
        connector.join();

        return ca.getLatency();
    }
}
