/*
 * Routes events through one shared PublishSubject: publish pushes any object, listen filters by
 * class, and subscribers receive only events published after subscribing.
 */
package com.weldezo.utils

import android.annotation.SuppressLint

import io.reactivex.Observable

import io.reactivex.subjects.PublishSubject

object RxBus {
    private val publisher = PublishSubject.create<Any>()

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType).doOnError(NoOpErrorConsumer)

    @SuppressLint("CheckResult")
    fun publish(event: Any) {
        publisher.doOnError(LogErrorConsumer)
        publisher.onNext(event)
    }
}
