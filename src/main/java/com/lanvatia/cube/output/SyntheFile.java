/*
 * Wraps the audio file a synthesis wrote; SynthTask waits until the assignment holds one.
 */
package com.lanvatia.cube.output;

import java.io.File;

/**
 * 合成音频文件
 */
public class SyntheFile {
    private final File syntheFile;

    public SyntheFile(File syntheFile) {
        this.syntheFile = syntheFile;
    }

    public File getSyntheFile() {
        return syntheFile;
    }
}
