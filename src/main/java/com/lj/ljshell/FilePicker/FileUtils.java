/*
 * Groups indexed document files into folders for a picker. The first folder, "全部", holds every
 * match; after it comes one folder per dot-prefixed extension in a ';'-separated list. getFiles
 * rebuilds the static lists, waits until the scan has run for two seconds, then queries document
 * rows for those extensions. addPath places each returned path in its extension's folder and in
 * "全部".
 */
package com.lj.ljshell.FilePicker;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileUtils {
    /**
     * 文件夹列表，第 0 项为 “全部”，其后按扩展名分组
     */
    private static List<FileFolder> folderList;
    private static ArrayList<String> extensions;

    private static void addPath(String filePath) {
        /**
         * 把文件加入到对应的文件夹中
         */
        String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
        // The folder index is the extension index plus one, because index 0 is "全部"; with
        // ".doc;.pdf", "a.PDF" has extension index 1 and goes to folder 2.
        int folderIndex = extensions.indexOf((filename.substring(filename.lastIndexOf(".") + 1).toLowerCase()));

        if (folderIndex >= 0) {
            //更新 “全部”的数据
            FileFolder folderAll = folderList.get(0);

            FileFolder f = folderList.get(folderIndex + 1);


            File file = new File(filePath);
            // Missing or zero-length files are left out of both folders.
            if (!file.exists() || file.length() <= 0) {
                return;
            }

            FileInfo fileInfo = new FileInfo(filePath);
            fileInfo.setName(filename);
            f.getPhotoList().add(fileInfo);
            folderAll.getPhotoList().add(fileInfo);
        }
    }

    //fileType 为以 ; 分隔的扩展名列表，只处理以 . 开头的项
    static List<FileFolder> getFiles(Context context, String fileType) {
        folderList = new ArrayList<>();

        //初始化 “全部” 文件夹
        FileFolder folderAll = new FileFolder();
        folderAll.setName("全部");
        folderAll.setDirPath("全部");
        folderAll.setPhotoList(new ArrayList<>());
        folderList.add(folderAll);

        extensions = new ArrayList<>();
        String[] types = fileType.split(";");
        // Only items starting with a dot are used; ".PDF;.doc" gives extensions "pdf" and "doc"
        // and folders of the same names.
        for (String str : types) {
            if (str.charAt(0) == '.') {

                str = str.substring(1).toLowerCase();
                extensions.add(str);
                FileFolder folder = new FileFolder();
                folder.setName(str);
                folder.setDirPath(str);
                folder.setIsSelected(false);
                folder.setPhotoList(new ArrayList<>());

                folderList.add(folder);
            }

        }
        //扫描开始不足 2 秒时等待补足
        long dis = System.currentTimeMillis() - FileScanManager.getInstance().getBeginScanTime();
        if (dis < 2000) {
            try {
                Thread.sleep(2000 - dis);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        List<FileScanManager.FileInfo> doclist = FileScanManager.getInstance().query(FileScanManager.FILE_TYPE_DOC, extensions);
        // Rows arrive newest first, so each folder keeps that order.
        for (FileScanManager.FileInfo f : doclist) {
            addPath(f.mFilePath);
        }
        return folderList;
    }
}
