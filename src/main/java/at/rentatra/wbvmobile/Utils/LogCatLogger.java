/*
 * Adapts the ILogger interface to Android logcat, mapping debug, info, warn and error to Log.d,
 * Log.i, Log.w and Log.e, with fatal also going to Log.e. Every message goes out under one tag
 * built in the constructor.
 */
package at.rentatra.wbvmobile.Utils;

import android.util.Log;

import at.evronix.pos.logger.ILogger;

public class LogCatLogger implements ILogger{

    private String TAG = "at.evronix.ecr.terminalconnector";

    /**
     * logTAG is appended straight to the fixed prefix, with no separator between them.
     */
    public LogCatLogger(String logTAG){
        this.TAG += logTAG;
    }


    @Override
    public void debug(Object message) {
        Log.d(this.TAG, message.toString());
    }

    @Override
    public void debug(Object message, Throwable throwable) {
        // Message and exception text are joined without a space: message "x" with exception
        // message "y" logs "xException: y". A null message or throwable throws
        // NullPointerException, here and in each overload below.
        Log.d(this.TAG, message.toString() + "Exception: "+throwable.getMessage());
    }

    @Override
    public void info(Object message) {
        Log.i(this.TAG, message.toString());
    }

    @Override
    public void info(Object message, Throwable throwable) {
        Log.i(this.TAG, message.toString() + "Exception: "+throwable.getMessage());
    }

    @Override
    public void warn(Object message) {
        Log.w(this.TAG, message.toString());
    }

    @Override
    public void warn(Object message, Throwable throwable) {
        Log.w(this.TAG, message.toString() + "Exception: "+throwable.getMessage());
    }

    @Override
    public void error(Object message) {
        Log.e(this.TAG, message.toString());
    }

    @Override
    public void error(Object message, Throwable throwable) {
        Log.e(this.TAG, message.toString() + "Exception: "+throwable.getMessage());
    }

    @Override
    public void fatal(Object message) {
        Log.e(this.TAG, message.toString());
    }

    @Override
    public void fatal(Object message, Throwable throwable) {
        Log.e(this.TAG, message.toString() + "Exception: "+throwable.getMessage());
    }
}
