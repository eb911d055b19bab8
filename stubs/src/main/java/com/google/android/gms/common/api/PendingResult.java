package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Part of the stand-in for the Play services location client (served only as an AAR, and only a
 * front for the Play services app, which no machine here has). It hands on to the platform
 * LocationManager of the client's Context. A result worked out and handed to the
 * callback on the main looper.
 */
public class PendingResult<R> {

    private final Callable<R> result;

    public PendingResult(Callable<R> result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResult(result.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
