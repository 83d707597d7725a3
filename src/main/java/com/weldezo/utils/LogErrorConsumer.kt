/*
 * Logs Rx errors at debug level, tagged RxBus, with fixed text when no message exists.
 */
package com.weldezo.utils

import com.hypertrack.hyperlog.HyperLog

import io.reactivex.functions.Consumer

internal object LogErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        HyperLog.d("RxBus", throwable.message ?: "publish, doOnError")
    }
}
