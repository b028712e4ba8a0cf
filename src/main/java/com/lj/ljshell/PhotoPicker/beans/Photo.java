/*
 * Serializable holder for one media file path, set once in the constructor, with no setter.
 */
package com.lj.ljshell.PhotoPicker.beans;

import java.io.Serializable;

/**
 * 图片（或视频）实体
 */
public class Photo implements Serializable {
    private String path; //路径

    public Photo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
