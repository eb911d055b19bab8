/*
 * Lets a fragment report a string resource as its name; NO_NAME marks none.
 */
package com.fensator.android.core.view.interfaces;

import android.support.annotation.StringRes;

public interface TitleFragment {

    int NO_NAME = -1;

    @StringRes
    int getFragmentName();

}
