package de.pelrenor.hotspotflat.retrofit.body;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every successful reply of the back end: the payload sits under "result".
 */
public class ResponseBody<T> {

    @SerializedName("result")
    private T result;

    public T getResult() {
        return result;
    }
}
