package com.fensator.android.core.view.interfaces;

import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * Interface to propagate
 * {@link android.app.Activity#onActivityResult(int, int, Intent)}
 * event to all listeners implementing this interface.
 */
public interface ActivityResultListener {

    /**
     * Implementation own logging of propagated callback of
     * {@link android.app.Activity#onActivityResult(int, int, Intent)} method executed
     * itself in handled Activity class.
     *
     * @param requestCode Code to be sure that layer called the activity.
     * @param resultCode Code of the finished activity's purpose.
     * @param data May contains additional information about.
     */
    void onActivityResultPropagated(int requestCode, int resultCode, @Nullable final Intent data);

}
