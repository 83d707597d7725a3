/*
 * Waits off the main thread for a Places autocomplete task, then publishes its result on RxBus as
 * AutocompleteResponse from the main thread.
 */
package de.pelrenor.hotspotflat.feature.header

import android.content.Context
import android.os.AsyncTask

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.weldezo.model.RxEvent
import com.weldezo.utils.RxBus

import java.lang.ref.WeakReference

class GetAutocompleteResultAsync(
        context: WeakReference<Context>,
        private val task: Task<FindAutocompletePredictionsResponse>
) : AsyncTask<Unit, Unit, FindAutocompletePredictionsResponse?>() {
    override fun doInBackground(vararg params: Unit?): FindAutocompletePredictionsResponse? {
        return try {
            // Tasks.await blocks the worker thread until completion; a failed, cancelled or
            // interrupted task yields null instead.
            Tasks.await(task)
        } catch (e: Exception) {
            null
        }
    }

    override fun onPostExecute(result: FindAutocompletePredictionsResponse?) {
        super.onPostExecute(result)
        // Listeners of AutocompleteResponse get null on failure.
        RxBus.publish(RxEvent.AutocompleteResponse(result))
    }
}
