package com.weldezo.utils

import com.hypertrack.hyperlog.f_2

import e.b.p.c_2

internal object LogErrorConsumer : c_2<Throwable> {
    override fun accept(throwable: Throwable) {
        // Falls back to fixed text when the throwable has no message.
        f_2.d("RxBus", throwable.message ?: "publish, doOnError")
    }
}
