/*
 * Builds the folder list for audio picking. It merges audio entries from FileScanManager's
 * background scan with the MediaStore audio table, sorts them newest first, and groups them by
 * file extension. getFiles waits until the scan has run for two seconds, then fills a path-keyed
 * map in which MediaStore rows replace scan rows for the same path. It then passes each entry to
 * addPath, which adds it to both its extension group and the shared root folder. The root folder
 * comes first in the result and the extension groups follow in HashMap order.
 */
package com.lj.ljshell.FilePicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AudioUtils {
    /**
     * Common record for both sources so they can be merged and sorted together; the MediaStore
     * date is converted from seconds to milliseconds when the record is filled.
     */
    static class AudioFileInfo {
        String mPath;
        String mName;
        long   mModifyDate;
    }


    /**
     * The catch only logs, so on a failure the caller still gets the list built so far, at least
     * the root folder. Every folder is marked sorted, so FileFolder.sort() leaves the newest-first
     * order built here untouched.
     */
    static List<FileFolder> getFiles(Context context) {
        List<FileFolder> folders = new ArrayList<>();
        try {
            FileFolder rootFolder = new FileFolder();
            rootFolder.setSorted();
            rootFolder.setName("全部");
            rootFolder.setDirPath("全部");
            // Shared by reference: addPath appends every accepted file here as well as to its
            // extension group.
            final List<FileInfo> allPhotoList = new ArrayList<>();
            rootFolder.setPhotoList(allPhotoList);
            folders.add(rootFolder);

            // give the background file scan at least two seconds before querying it
            long elapsed = System.currentTimeMillis() - FileScanManager.getInstance().getBeginScanTime();
            // Example: if the scan began 500 ms ago, the thread sleeps 1500 ms; the sleep blocks
            // the calling thread.
            if (elapsed < 2000) {
                try {
                    Thread.sleep(2000 - elapsed);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Keyed by path so a file reported by both sources appears once; later puts win, so
            // MediaStore rows override scan rows.
            Map<String, AudioFileInfo> queryPaths = new HashMap<>();
            List<FileScanManager.FileInfo> queryPathinfos = FileScanManager.getInstance().query(FileScanManager.FILE_TYPE_AUDIO, null);
            for (int i = 0; i < queryPathinfos.size(); i++) {
                FileScanManager.FileInfo info = queryPathinfos.get(i);
                AudioFileInfo fileInfo = new AudioFileInfo();
                fileInfo.mPath = info.mFilePath;
                fileInfo.mName = info.mFileName;
                fileInfo.mModifyDate = info.mFileModifyDate;
                queryPaths.put(fileInfo.mPath, fileInfo);
            }

            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATE_MODIFIED};
                String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " desc";
                // The provider returns rows newest first, but the merged list is re-sorted below
                // anyway.
                Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            AudioFileInfo fileInfo = new AudioFileInfo();
                            fileInfo.mPath = cursor.getString(0);
                            fileInfo.mName = cursor.getString(1);
                            // MediaStore DATE_MODIFIED is in seconds; for example 120 becomes
                            // 120000 ms.
                            fileInfo.mModifyDate = cursor.getLong(2) * 1000;
                            queryPaths.put(fileInfo.mPath, fileInfo);
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
            }

            List<AudioFileInfo> infos = new ArrayList<>(queryPaths.values());
            // Descending by date, so newer files come first; equal dates compare as 0, and because
            // Collections.sort is stable they keep their map iteration order.
            Collections.sort(infos, new Comparator<AudioFileInfo>() {
                public int compare(AudioFileInfo o1, AudioFileInfo o2) {
                    if (o1.mModifyDate == o2.mModifyDate) {
                        return 0;
                    }
                    return o1.mModifyDate > o2.mModifyDate ? -1 : 1;
                }
            });

            // Keyed by lower-case extension, not by directory.
            Map<String, FileFolder> maps = new HashMap<>();
            for (int i = 0; i < infos.size(); i++) {
                AudioFileInfo info = infos.get(i);
                addPath(info.mPath, info.mModifyDate, maps, rootFolder);
            }

            // HashMap iteration order is not defined by key or date, so the order of groups after
            // the root can vary.
            Collection<FileFolder> values = maps.values();
            Iterator<FileFolder> iterator = values.iterator();
            while (iterator.hasNext()) {
                folders.add(iterator.next());
            }
        }catch (Exception e){
            Log.e("AudioUtils", "Exception: " + e.toString());
        }
        return folders;
    }


    /**
     * Skips paths that no longer exist on disk or have no parent directory, so stale entries from
     * either source never reach the lists. Entries arrive sorted, so each group's list and the
     * root list end up newest first.
     */
    private static void addPath(String path, long modifyDate, Map<String, FileFolder> groupMap, FileFolder rootFolder) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            return;
        }
        String dirPath = parentFile.getAbsolutePath();

        if (dirPath.isEmpty()) {
            return;
        }

        // files are grouped by their lower-case extension
        String extName = "none";
        // Example: /sdcard/Music/Song.MP3 gives mp3; a path with no dot stays in the none group.
        int index = path.lastIndexOf(".");
        if (index != -1) {
            extName = path.substring(index+1);
            extName = extName.toLowerCase();
        }
        // The group's dirPath is the parent directory of the first file seen with that extension;
        // later files from other directories join the same group.
        FileFolder photoFolder = groupMap.get(extName);
        if (photoFolder == null) {
            photoFolder = new FileFolder();
            photoFolder.setSorted();
            photoFolder.setName(extName);
            photoFolder.setDirPath(dirPath);
            photoFolder.setIsSelected(false);
            photoFolder.setPhotoList(new ArrayList<FileInfo>());
            groupMap.put(extName, photoFolder);
        }

        // The same FileInfo object goes into both lists, so a change to it shows through both.
        FileInfo fileInfo = new FileInfo(path);
        fileInfo.setName(file.getName());
        fileInfo.setModifyTime(modifyDate);

        photoFolder.getPhotoList().add(fileInfo);
        rootFolder.getPhotoList().add(fileInfo);
    }
}
