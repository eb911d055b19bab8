/*
 * Declares four-level logging of varargs messages, with a flag read by isLogging and set by
 * setLogging.
 */
package com.fensator.android.core.tools;

public interface Logger {

    boolean isLogging();

    void setLogging(boolean on);

    void debug(Object... messages);

    void info(Object... messages);

    void warning(Object... messages);

    void error(Object... messages);

}
