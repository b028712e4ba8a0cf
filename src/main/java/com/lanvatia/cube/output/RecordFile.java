/*
 * Wraps the recorded audio file that is passed along with a launch result.
 */
package com.lanvatia.cube.output;

import java.io.File;

/**
 * 录音文件
 */
public class RecordFile {
    private final File recordFile;

    public RecordFile(File recordFile) {
        this.recordFile = recordFile;
    }

    public File getRecordFile() {
        return recordFile;
    }
}
