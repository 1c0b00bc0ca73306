/*
 * Logs each uncaught exception at error level with its message, thread name and stack trace,
 * taking no other action.
 */
package com.talrolio.engine.library;

import android.util.Log;

// Logs uncaught exceptions
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(final Thread _t, Throwable _e)
    {
        Log.e("TalroLio UncaughtExceptionHandler", "Received exception '" + _e.getMessage() + "' from thread " + _t.getName(), _e);
    }
}
