/*
 * Exposes a Context to code that needs one without knowing the holder's type.
 */
package com.fensator.android.core.view.interfaces;

import android.content.Context;

public interface ContextHolder {

    Context getContext();

}
