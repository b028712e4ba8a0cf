/*
 * Snapshot of one file's name, last-modified time and length, read from disk once in the
 * constructor; later changes to the file are not picked up, and the setters change only this
 * object.
 */
package com.lj.ljshell.FilePicker;

import java.io.File;
import java.io.Serializable;

/**
 * 文件信息：路径、名称、修改时间(data)与大小(size)，FileFolder.sort 按 data、size 排序
 */
public class FileInfo implements Serializable {
    private String path;
    private String name;
    long data; //修改时间
    long size; //文件大小

    public FileInfo(String path) {
        this.path = path;
        File file = new File(path);
        this.name = file.getName();
        // java.io.File returns 0 for a path that does not exist, so a missing file gets zero time
        // and size.
        this.data = file.lastModified();
        this.size = file.length();
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModifyTime() {
        return data;
    }

    public void setModifyTime(long modifyTime) {
        this.data = modifyTime;
    }
}
