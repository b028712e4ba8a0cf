/*
 * Three recording file formats; declaration order fixes each ordinal value.
 */
package com.lanvatia.media;

/**
 * 录音文件格式
 */
public enum AudioFormat {
    mp3, wav, pcm
}
