/*
 * Serializable wrapper for one picked image path, handed to OnImagePickCompleteListener.
 */
package com.lj.ljshell.imagepicker.bean;

import java.io.Serializable;

/**
 * 选中的图片
 */
public class ImageItem implements Serializable {
    public String path;

    public ImageItem(String path) {
        this.path = path;
    }
}
