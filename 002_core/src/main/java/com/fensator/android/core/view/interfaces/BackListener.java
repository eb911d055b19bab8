package com.fensator.android.core.view.interfaces;

/**
 * Interface to propagate {@link android.app.Activity#onBackPressed()}
 * event to all listeners implementing this interface.
 */
public interface BackListener {

    /**
     * Implementation own logging of propagated callback of
     * {@link android.app.Activity#onBackPressed()} method executed
     * itself in handled Activity class.
     *
     * @return Information for caller what to do next.
     * {@code TRUE} means canceling execution of own callback and
     * {@code FALSE} means to do not cancel execution.
     */
    boolean onBackPressedPropagated();

}
