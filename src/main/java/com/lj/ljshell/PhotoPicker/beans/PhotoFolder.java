/*
 * Serializable bean for one album: display name, directory path and photo list, all set through
 * setters. The list is stored as passed and stays null until setPhotoList is called.
 */
package com.lj.ljshell.PhotoPicker.beans;

import java.io.Serializable;
import java.util.List;

/**
 * 图片文件夹实体
 */
public class PhotoFolder implements Serializable {
    private String name; //文件夹名称
    private String dirPath; //文件夹路径
    private List<Photo> photoList; //图片列表

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public List<Photo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }
}
