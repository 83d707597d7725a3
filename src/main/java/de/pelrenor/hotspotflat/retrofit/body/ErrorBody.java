package de.pelrenor.hotspotflat.retrofit.body;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a failed reply: an error code (601 means the session is no longer valid) and a message
 * for the user.
 */
public class ErrorBody {

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    public ErrorBody() {
    }

    public ErrorBody(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
