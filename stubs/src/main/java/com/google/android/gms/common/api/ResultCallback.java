package com.google.android.gms.common.api;

/**
 * Part of the stand-in for the Play services location client (served only as an AAR, and only a
 * front for the Play services app, which no machine here has). It hands on to the platform
 * LocationManager of the client's Context.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
