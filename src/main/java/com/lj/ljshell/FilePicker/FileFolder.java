/*
 * Serializable group of FileInfo entries with a display name and a directory path, used as one
 * selectable folder in the picker.
 */
package com.lj.ljshell.FilePicker;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileFolder implements Serializable {
    private String name; //文件夹名称
    private String dirPath; //文件夹路径
    private List<FileInfo> photoList; //文件列表
    private boolean isSelected;
    /**
     * Once true, sort() does nothing; setSorted lets a builder mark a list it has already ordered.
     */
    private boolean sorted = false;


    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean bSel) {
        this.isSelected = bSel;
    }

    public void setSorted() {
        sorted = true;
    }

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

    public List<FileInfo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<FileInfo> photoList) {
        this.photoList = photoList;
    }


    /**
     * Sorts in place and only once, descending by data with ties broken by descending size. The
     * list is held by reference, so every holder of it sees the new order.
     */
    public void sort() {
        if (sorted) {
            return;
        }

        sorted = true;
        Collections.sort(photoList, new Comparator<FileInfo>() {
            public int compare(FileInfo o1, FileInfo o2) {
                if (o1.data == o2.data) {
                    if (o1.size == o2.size) {
                        return 0;
                    }
                    return o1.size > o2.size ? -1 : 1;
                }
                return o1.data > o2.data ? -1 : 1;
            }
        });
    }
}
