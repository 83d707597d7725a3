package com.sollevel.net.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the result of an asynchronous HTTP request on the thread that created it. The HTTP
 * client posts message 1 with the response when data was received, or 2 when the request
 * failed.
 */
public abstract class AsyncHttpHandler extends Handler
{
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_ERROR = 2;

    /**
     * Binds to the calling thread's looper, or to the main looper when the thread has none.
     */
    public AsyncHttpHandler()
    {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_SUCCESS:
                onSuccess((HttpResponse) msg.obj);
                break;
            case MSG_ERROR:
                onError((HttpResponse) msg.obj);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    public abstract void onSuccess(HttpResponse response);

    public abstract void onError(HttpResponse response);
}
