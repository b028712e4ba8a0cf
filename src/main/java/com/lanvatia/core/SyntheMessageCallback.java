/*
 * Engine callback for speech synthesis, keeping its running state in executor.synthBuffer across
 * calls. A binary message with data appends its bytes, and a zero-size binary message ends the
 * stream. At that end the buffered audio is written to a file chosen by
 * executor.resolveSynthesisFile, attached to the assignment, and reported through the synthesis
 * listener. Non-binary messages become JsonMessages offered to the assignment with a 1000 ms wait.
 * It always returns 0.
 */
package com.lanvatia.core;

import android.content.Context;
import android.util.Log;

import com.lanvatia.AIEngine;
import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.output.JsonMessage;
import com.lanvatia.cube.output.SyntheFile;
import com.lanvatia.cube.param.LaunchExtension;
import com.lanvatia.cube.util.constant.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

class SyntheMessageCallback implements AIEngine.aiengine_callback {
    final CoreExecutor executor;
    final Context context;
    final LaunchExtension extension;
    final Assignment assignment;
    final OnSyntheProcessListener syntheListener;
    SyntheMessageCallback(CoreExecutor executor, Context context, LaunchExtension extension, Assignment assignment, OnSyntheProcessListener processListener) {
        this.executor = executor;
        this.context = context;
        this.extension = extension;
        this.assignment = assignment;
        this.syntheListener = processListener;
    }

    @Override public int run(byte[]id, int type, byte[]data, int size) {
        if(AIEngineProxy.AIENGINE_MESSAGE_TYPE_BIN == type) {
            // Logging happens only when androidDebug is set in the shared config.
            if(executor.getConfig().isAndroidDebug()) {
                Log.d("CoreExecutor", "syn receive audio with id "+new String(id)+" "+size);
            }
            // A zero-size binary message marks the end of the audio stream, not an empty chunk.
            if(size == 0) {
                File audioFile = executor.resolveSynthesisFile(context, id, extension);
                SyntheFile synthesized = new SyntheFile(audioFile);
                // The file is attached to the assignment before writing, so the assignment holds
                // it even when the write below fails.
                assignment.setSyntheFile(synthesized);
                //write audio
                byte[] byteArray = executor.synthBuffer.toByteArray();
                int byteArraySize = executor.synthBuffer.size();
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(audioFile);
                    outputStream.write(byteArray, 0, byteArraySize);
                    outputStream.flush();
                    outputStream.close();
                    // The listener gets code 0 and the file only after the write, flush and close
                    // have all succeeded.
                    syntheListener.onAfterSynthe(0, null, assignment.getSyntheFile());
                }catch (Exception e) {
                    if(executor.getConfig().isAndroidDebug()) {
                        Log.e("CoreExecutor", "syn audio write error ", e);
                    }
                    // Close errors are ignored so that error 932015 is still reported to the
                    // listener.
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (Exception ignore) {
                    }
                    syntheListener.onError(932015, ErrorCode.getErrorMsg(932015, 2));
                }
            }
            else {
                // Appends exactly size bytes of this chunk to the shared buffer until the end
                // marker arrives.
                executor.synthBuffer.write(data, 0, size);
            }
        }
        else {
            JsonMessage message = new JsonMessage(id, data, size, assignment);
            assignment.offerMessage(message, 1000, TimeUnit.MILLISECONDS);
        }
        return 0;
    }
}
