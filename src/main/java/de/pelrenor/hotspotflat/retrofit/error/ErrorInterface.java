package de.pelrenor.hotspotflat.retrofit.error;

import de.pelrenor.hotspotflat.retrofit.body.ErrorBody;
import de.pelrenor.hotspotflat.retrofit.body.ResponseBody;

/**
 * The two outcomes of a back-end call, as ErrorHandler hands them on.
 */
public interface ErrorInterface<T> {
    void handleError(ErrorBody errorBody);

    void handleSuccess(ResponseBody<T> result);
}
