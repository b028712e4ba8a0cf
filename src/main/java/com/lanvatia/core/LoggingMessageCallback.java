/*
 * Engine callback that logs each payload at debug level and then wraps it as a JsonMessage. It
 * offers that message to the assignment, waiting up to 1000 ms. Unlike GuardedMessageCallback it
 * does not check executor.recording, so results are forwarded even after recorder errors.
 */
package com.lanvatia.core;

import android.util.Log;

import com.lanvatia.AIEngine;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.output.JsonMessage;

import java.util.concurrent.TimeUnit;

class LoggingMessageCallback implements AIEngine.aiengine_callback {
    final CoreExecutor executor;
    final Assignment assignment;
    LoggingMessageCallback(CoreExecutor executor, Assignment assignment) {
        this.executor = executor;
        this.assignment = assignment;
    }

    @Override public int run(byte[]id, int type, byte[]data, int size) {
        // Decodes the whole data array with the platform charset, not just the first size bytes,
        // and trims it for the log line only.
        Log.d("AAA", "======aiengine_callback======" + new String(data).trim());
        if(assignment != null) {
            JsonMessage message = new JsonMessage(id, data, size, assignment);
            assignment.offerMessage(message, 1000, TimeUnit.MILLISECONDS);
        }
        return 0;
    }
}
