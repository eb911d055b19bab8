/*
 * Hands the static configuration that this class inherits from Request to classes in this package;
 * the private constructor stops any outside subclassing.
 */
package com.fensator.android.resttools.rest.exceptions;

import com.fensator.android.resttools.rest.Request;
import com.fensator.android.resttools.rest.RestConfiguration;

abstract class ExceptionRequest extends Request {

    private ExceptionRequest() {
    }

    static RestConfiguration getConfiguration() {
        return sConfiguration;
    }
}
