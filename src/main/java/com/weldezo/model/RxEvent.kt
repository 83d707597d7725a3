/*
 * Groups the event payloads sent over RxBus: a notification, an internet banner toggle, and
 * nullable Places autocomplete and fetch responses, where null means the lookup failed.
 */
package com.weldezo.model

import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse

class RxEvent {
    data class ShowNotification(val title: String, val content: String, val type: String, val messageId: String)
    data class ShowNoInternetBanner(val shouldShow: Boolean)
    data class AutocompleteResponse(val autocompleteResponse: FindAutocompletePredictionsResponse?)
    data class FetchResponse(val placeResponse: FetchPlaceResponse?)
}
