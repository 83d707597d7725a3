package de.pelrenor.hotspotflat.retrofit.error;

import com.google.gson.Gson;

import de.pelrenor.hotspotflat.retrofit.body.ErrorBody;
import de.pelrenor.hotspotflat.retrofit.body.ResponseBody;

import retrofit2.HttpException;

import rx.Observer;

/**
 * Observer of a back-end call: a reply goes to handleSuccess; a failed call goes to handleError,
 * with the ErrorBody that the server sent, or one made from the failure when there is none.
 */
public class ErrorHandler<T> implements Observer<ResponseBody<T>> {

    private final ErrorInterface<T> errorInterface;

    public ErrorHandler(ErrorInterface<T> errorInterface) {
        this.errorInterface = errorInterface;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        ErrorBody errorBody = null;
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            try {
                okhttp3.ResponseBody body = httpException.response() != null ? httpException.response().errorBody() : null;
                if (body != null) {
                    errorBody = new Gson().fromJson(body.string(), ErrorBody.class);
                }
            } catch (Exception parseError) {
                errorBody = null;
            }
            if (errorBody == null) {
                errorBody = new ErrorBody(httpException.code(), httpException.message());
            }
        } else {
            errorBody = new ErrorBody(0, e.getMessage());
        }
        errorInterface.handleError(errorBody);
    }

    @Override
    public void onNext(ResponseBody<T> result) {
        errorInterface.handleSuccess(result);
    }
}
