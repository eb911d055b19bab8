/*
 * Extends ContextHolder with launching an activity for a result and reaching the root view, so
 * helpers can act on a screen.
 */
package com.fensator.android.core.view.interfaces;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

public interface ContextOperator extends ContextHolder {

    @Override
    Context getContext();

    /**
     * Matches Activity's own signature, so an activity subclass implements it through inheritance.
     */
    void startActivityForResult(final Intent intent, final int requestCode,
                                @Nullable final Bundle options);

    View getRootView();

}
