package com.weldezo.utils

import e.b.p.c_2

/**
 * Error consumer that ignores every throwable it receives.
 */
internal object NoOpErrorConsumer : c_2<Throwable> {
    override fun accept(throwable: Throwable) {}
}
