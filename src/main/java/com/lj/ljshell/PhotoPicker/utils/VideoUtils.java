/*
 * Scans the external video store and groups video paths by folder, reusing the Photo and
 * PhotoFolder types that the image picker uses. getVideos runs one MediaStore query and walks the
 * cursor once. Each video goes into the folder of its parent directory and also into an aggregate
 * folder held at index 0. Folders after index 0 appear in the order their first video is met:
 * newest-modified first, smaller file first on ties.
 */
package com.lj.ljshell.PhotoPicker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lj.ljshell.PhotoPicker.beans.Photo;
import com.lj.ljshell.PhotoPicker.beans.PhotoFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取手机内视频 管理类
 */

public class VideoUtils {

    /**
     * 获取 视频
     */
    public static List<PhotoFolder> getVideos(Context context)
    {
        //文件夹集合
        List<PhotoFolder> mFolderList = new ArrayList<PhotoFolder>();

        //“全部”文件夹（主要用于得到全部的视频）
        PhotoFolder uFolder = new PhotoFolder();
        uFolder.setName("\u5168\u90e8");
        uFolder.setDirPath("\u5168\u90e8");//无实际意义的路径
        uFolder.setPhotoList(new ArrayList<Photo>());
        mFolderList.add(uFolder);//为了保证“全部”文件夹在list集合的顶部

        ContentResolver mCntResv = context.getContentResolver();

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA
        };
        // There is no selection, so every video row is returned whatever its MIME type. Of the
        // three projected columns, only DATA is read below.
        Cursor mCursor = mCntResv.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null,  MediaStore.Video.Media.DATE_MODIFIED + " desc,_size asc");//_size asc代表小文件排在前面

        int index_path = mCursor.getColumnIndex(MediaStore.Video.Media.DATA);

        //遍历游标
        if (mCursor.moveToFirst())
        {
            do
            {
                String path = mCursor.getString(index_path);//获取视频路径
                File pf = new File(path);
                File parentFile = pf.getParentFile();
                // continue still evaluates moveToNext, so a path with no parent is skipped and the
                // walk goes on.
                if(parentFile == null)continue;

                //遍历文件夹，并是否添加视频进入
                String dirPath = parentFile.getAbsolutePath();
                int len = mFolderList.size();
                boolean isAdd = false;//默认不需要添加（文件夹集合 中没有此视频所在的文件夹）
                // Index 0 is skipped so the placeholder path of the aggregate folder can never
                // match a real directory.
                for(int i = 1; i < len; i++)
                {
                    if(mFolderList.get(i).getDirPath().equals(dirPath))
                    {//已经存在于文件夹集合中
                        isAdd = true;
                        Photo moreP = new Photo(path);
                        mFolderList.get(i).getPhotoList().add(moreP);//添加视频进入
                        // The same Photo instance sits in both the folder list and the aggregate
                        // list.
                        mFolderList.get(0).getPhotoList().add(moreP);//保证全部视频相加等于各个文件夹之和
                        break;
                    }
                }
                if(!isAdd)
                {//该文件夹没有添加入文件夹集合
                    //创建新文件夹
                    PhotoFolder newDir = new PhotoFolder();
                    //就添加一次视频即可
                    List<Photo> newPhotoList = new ArrayList<Photo>();//子文件夹的 视频集合
                    Photo firP = new Photo(path);
                    newPhotoList.add(firP);
                    newDir.setPhotoList(newPhotoList);
                    newDir.setDirPath(dirPath);
                    //先截取出文件夹名称
                    String dirName = dirPath.substring(dirPath.lastIndexOf(File.separator)+1, dirPath.length());
                    newDir.setName(dirName);
                    mFolderList.add(newDir);

                    //保证全部视频相加等于各个文件夹之和
                    mFolderList.get(0).getPhotoList().add(firP);
                }

            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return mFolderList;
    }

}
