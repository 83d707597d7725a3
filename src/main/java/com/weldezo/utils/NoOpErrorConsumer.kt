/*
 * Ignores any throwable it receives; RxBus.listen attaches it to each listener stream.
 */
package com.weldezo.utils

import io.reactivex.functions.Consumer

internal object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {}
}
