/*
 * Does the same for a Places fetch-place task: waits for it on a worker thread, then publishes the
 * result on RxBus as FetchResponse.
 */
package de.pelrenor.hotspotflat.feature.header

import android.content.Context
import android.os.AsyncTask

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.weldezo.model.RxEvent
import com.weldezo.utils.RxBus

import java.lang.ref.WeakReference

class GetFetchPlaceResultAsync(
        context: WeakReference<Context>,
        private val task: Task<FetchPlaceResponse>
) : AsyncTask<Unit, Unit, FetchPlaceResponse?>() {

    override fun doInBackground(vararg params: Unit?): FetchPlaceResponse? {
        return try {
            // Blocking wait; Tasks.await throws on the main thread, so it must stay in
            // doInBackground.
            Tasks.await(task)
        } catch (e: Exception) {
            // Any exception from the task becomes null.
            null
        }
    }

    override fun onPostExecute(result: FetchPlaceResponse?) {
        super.onPostExecute(result)
        RxBus.publish(RxEvent.FetchResponse(result))
    }
}
