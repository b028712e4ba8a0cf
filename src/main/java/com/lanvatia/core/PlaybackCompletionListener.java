/*
 * MediaPlayer completion listener that logs a caller location and then completes the assignment
 * with finish2. The location string joins the class, method and file names supplied to the
 * constructor with a line number read from the current stack.
 */
package com.lanvatia.core;

import android.media.MediaPlayer;

import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.util.logger.CubeLogger;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final CoreExecutor executor;
    final String className;
    final String methodName;
    final String sourceFile;
    final Assignment assignment;
    PlaybackCompletionListener(CoreExecutor executor, String className, String methodName, String sourceFile, Assignment assignment) {
        this.executor = executor;
        this.className = className;
        this.methodName = methodName;
        this.sourceFile = sourceFile;
        this.assignment = assignment;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The line number comes from the completion callback's own thread stack at the executor's
        // medStackIndex, not from the stack where the listener was built.
        int lineNumber = elements[executor.medStackIndex].getLineNumber();
        CubeLogger.log(null,
                className+"."+methodName+"("+ sourceFile+":"+lineNumber+")" + " media player complete.");
        // Unlike the message callbacks, there is no null check here, so the assignment must be
        // non-null.
        assignment.finish2();
    }
}
