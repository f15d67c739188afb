/*
 * Logs info, error and warning messages through LogFactory. Each message is tagged with the
 * caller's simple class name and prefixed with the caller's file, line, class and method. Both
 * helpers read the stack frame at fixed index 4.
 */
package com.mirabex.tunekast3.utils.smartlog;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class SmartLog {

    public void i(String message) {
        LogFactory.get().i(getTag(), formatMessage(message));
    }

    public void i(String message, Throwable throwable) {
        LogFactory.get().i(getTag(), formatMessage(message), throwable);
    }

    public void e(String message) {
        LogFactory.get().e(getTag(), formatMessage(message));
    }

    public void e(String message, Throwable throwable) {
        LogFactory.get().e(getTag(), formatMessage(message), throwable);

    }

    public void w(String message) {
        LogFactory.get().w(getTag(), formatMessage(message));

    }

    public void w(String message, Throwable throwable) {
        LogFactory.get().w(getTag(), formatMessage(message), throwable);
    }

    private String formatMessage(String message){
        // Index 4 depends on the exact call depth: this helper must be called directly from the
        // public methods, or the index lands on the wrong frame.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        return String.format(Locale.US, "%s:%d\n%s.%s\n%s",
                stackTraceElement.getFileName(),
                stackTraceElement.getLineNumber(),
                stackTraceElement.getClassName(),
                stackTraceElement.getMethodName(),
                message);
    }

    private String getTag(){
        String callerFullClassName = Thread.currentThread().getStackTrace()[4].getClassName();
        // For "a.b.Outer$Inner" the tag is "Outer", cut at the first '$' after the last dot; with
        // no dot, rightIndex is 0.
        int rightIndex = callerFullClassName.lastIndexOf('.') + 1;
        int leftIndex = callerFullClassName.indexOf('$', rightIndex);
        int rightIndexTag = leftIndex == -1 ? callerFullClassName.length() : leftIndex;
        return callerFullClassName.substring(rightIndex, rightIndexTag);
    }
}
