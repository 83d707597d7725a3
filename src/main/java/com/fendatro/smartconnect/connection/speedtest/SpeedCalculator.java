package com.fendatro.smartconnect.connection.speedtest;

/**
 * Rate of a transfer in bytes per second, from the bytes moved and the time in nanoseconds.
 */
class SpeedCalculator {

    static double calculate(long bytes, long nanos) {
        return bytes * 1000000000.0 / nanos;
    }
}
