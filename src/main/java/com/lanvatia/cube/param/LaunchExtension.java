/*
 * Carries an optional audio file. RecordTask uses it in place of a resolved recording file when it
 * is non-null.
 */
package com.lanvatia.cube.param;

import java.io.File;

/**
 * 启动扩展：音频来自文件时给出该文件
 */
public class LaunchExtension {
    private final File audioSource;

    public LaunchExtension(File audioSource) {
        this.audioSource = audioSource;
    }

    public File getAudioSource() {
        return audioSource;
    }
}
