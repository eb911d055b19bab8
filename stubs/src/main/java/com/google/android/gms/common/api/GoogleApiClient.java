package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the Play services location client (served only as an AAR, and only a
 * front for the Play services app, which no machine here has). It hands on to the platform
 * LocationManager of the client's Context. connect() only begins connecting: the client is
 * connected, and reports onConnected, on the main looper; disconnect() also ends a connection in
 * progress. The client keeps the platform listeners registered through it.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Map<Object, android.location.LocationListener> registrations = new LinkedHashMap<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Platform listeners by the listener they hand fixes to.
     */
    public Map<Object, android.location.LocationListener> getRegistrations() {
        return registrations;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    if (connected) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
