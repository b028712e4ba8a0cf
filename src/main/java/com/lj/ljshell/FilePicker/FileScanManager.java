/*
 * Keeps a SQLite index of document and audio files found under the SD card path, and answers
 * queries on it by type and extension. beginScan posts a message to a Handler. Once the
 * "write_external_storage" permission is granted, the Handler opens the database and starts a
 * background thread. That thread walks directories breadth-first, inserts files with known
 * extensions and attaches a FileObserver to each directory it visits; these observers then insert
 * on create or move-in and delete on delete or move-out. endScan stops the walk, joins the thread,
 * stops every observer and closes the database.
 */
package com.lj.ljshell.FilePicker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lj.ljshell.ljshell;
import com.lj.ljshell.system.SystemPermission;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileScanManager {

    /**
     * Type codes stored in the fileType column; they are package-visible so callers such as
     * FileUtils can pass FILE_TYPE_DOC to query.
     */
    static int FILE_TYPE_DOC = 100;
    static int FILE_TYPE_AUDIO = 101;
    /**
     * Returned for extensions missing from mFileExtMap; insertFile drops such files, so this code
     * is never written to the database.
     */
    private static int FILE_TYPE_UNKNOWN = -1;
    /**
     * Maps a lower-case extension without the dot to a type code; it is filled in the constructor
     * and only read afterwards.
     */
    private Map<String, Integer> mFileExtMap = new HashMap<>();
    /**
     * Maps a directory path to its active observer, at most one per path; it is touched only
     * inside the synchronized monitor methods.
     */
    private Map<String, MonitorDir> mMapMonitorDir = new HashMap<>();
    /**
     * Table name substituted into every SQL statement with String.format or concatenation.
     */
    private String FILE_TABLE = "allfile";
    private static FileScanManager sFileScanManager = null;
    /**
     * Set by beginScan and cleared only by endScan, so repeated beginScan calls before endScan
     * start a single scan.
     */
    private boolean mInvokeBegin = false;

    private FileScanManager() {
        // Keys are lower case because getFileExt lower-cases before lookup, so "report.PDF" and
        // "report.pdf" both map to FILE_TYPE_DOC.
        mFileExtMap.put("txt", FILE_TYPE_DOC);
        mFileExtMap.put("xls", FILE_TYPE_DOC);
        mFileExtMap.put("ppt", FILE_TYPE_DOC);
        mFileExtMap.put("pdf", FILE_TYPE_DOC);
        mFileExtMap.put("doc", FILE_TYPE_DOC);
        mFileExtMap.put("zip", FILE_TYPE_DOC);
        mFileExtMap.put("docx", FILE_TYPE_DOC);
        mFileExtMap.put("xlsx", FILE_TYPE_DOC);
        mFileExtMap.put("pptx", FILE_TYPE_DOC);
        mFileExtMap.put("rar", FILE_TYPE_DOC);
        mFileExtMap.put("amr", FILE_TYPE_AUDIO);
        mFileExtMap.put("mp3", FILE_TYPE_AUDIO);
        mFileExtMap.put("wav", FILE_TYPE_AUDIO);
        mFileExtMap.put("m4a", FILE_TYPE_AUDIO);
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same object on every
     * later call.
     */
    public static FileScanManager getInstance() {
        if (sFileScanManager == null) {
            sFileScanManager = new FileScanManager();
        }
        return sFileScanManager;
    }

    public void beginScan() {
        try {
            if (mInvokeBegin) return;
            mInvokeBegin = true;
            // The real start is deferred to mHandler, which does the permission check and the
            // one-second retries; message 0 is the only message it handles.
            mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            Log.e("FileScanManager", "Exception on beginScan. Error:" + e.toString());
        }
    }


    public void endScan() {
        try {
            // Removing pending message 0 cancels a permission retry that has not fired yet.
            // ScanFile.endScan joins the walk thread before the database is closed, so the walk
            // cannot insert after close.
            mHandler.removeMessages(0);
            mScanFile.endScan();
            mFileDB.close();
            mInvokeBegin = false;
        } catch (Exception e) {
            Log.e("FileScanManager", "Exception on endScan. Error:" + e.toString());
        }
    }


    private ScanFile mScanFile = new ScanFile();
    private FileDataBase mFileDB = new FileDataBase();

    public List<FileInfo> query(int fileType, List<String> fileExts) {
        return mFileDB.query(fileType, fileExts);
    }

    /**
     * Start time of the latest walk, or the creation time of ScanFile if no walk has run;
     * FileUtils uses it to wait until a scan has run for two seconds.
     */
    long getBeginScanTime() {
        return mScanFile.mBeginScanTime;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // If opening fails there is no retry and mInvokeBegin stays true, so beginScan
                // does nothing until endScan is called.
                if (SystemPermission.QueryPermission.queryPermission("write_external_storage")) {
                    boolean bOpen = mFileDB.open();
                    if (bOpen) {
                        mScanFile.beginScan();
                    } else {
                        Log.e("FileScanManager", "Fail to open db");
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(0, 1000);//如果没权限，一秒后重试
                }
            }
        }
    };

    /**
     * Runs the directory walk on its own thread; mIsStopped is volatile so the loop sees the flag
     * that endScan writes from another thread.
     */
    private class ScanFile {
        private volatile boolean mIsStopped = false;
        private Thread mScanThread = null;
        private long mBeginScanTime = System.currentTimeMillis();

        private void beginScan() {
            try {
                mIsStopped = false;
                mBeginScanTime = System.currentTimeMillis();
                mScanThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Used as a FIFO queue: remove(0) takes the oldest path and scanDir
                        // appends subdirectories, so the walk goes level by level from the SD card
                        // root. mIsStopped is checked only between directories, so a stop waits
                        // for the current directory to finish.
                        List<String> waitToScan = new ArrayList<>();
                        waitToScan.add(ljshell.getSDCardPath());
                        while (!mIsStopped && waitToScan.size() > 0) {
                            String dirPath = waitToScan.remove(0);
                            scanDir(dirPath, waitToScan);
                        }
                    }
                });
                mScanThread.start();
            } catch (Exception e) {
                Log.e("beginScan", "Exception on endScan. Error:" + e.toString());
            }
        }

        private void endScan() {
            try {
                mIsStopped = true;
                // Blocks the caller until the walk leaves its loop; observers are cleared only
                // after that, so the walk cannot register new ones afterwards.
                mScanThread.join();
                mScanThread = null;
                clearMonitor();
            } catch (Exception e) {
                Log.e("ScanFile", "Exception on endScan. Error:" + e.toString());
            }
        }

        /**
         * Registers an observer on dirPath, inserts its visible files and appends its visible
         * subdirectories to children for later visits. A missing directory adds nothing.
         */
        private void scanDir(String dirPath, List<String> children) {
            try {
                File dirFile = new File(dirPath);
                if (!dirFile.exists()) return;
                addMonitor(dirPath);//将新目录添加到监控列表
                File[] files = dirFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Keeps directories and names containing a dot, because a name without an
                        // extension can never map to a known type; hidden entries are dropped in
                        // the loop.
                        return file.isDirectory() || file.getName().contains(".");
                    }
                });
                for (File file : files) {
                    if (file.isHidden()) continue;
                    if (file.isFile()) {
                        insertFile(file);
                    } else if (file.isDirectory()) {
                        String childPath = file.getAbsolutePath();
                        children.add(childPath);
                    }
                }
            } catch (Exception e) {
                Log.e("ScanFile", "Exception on scanDir. Error:" + e.toString());
            }
        }
    }

    /**
     * Owns the SQLite handle; every method locks mSyncDBObject, so the scan thread, observer
     * callbacks and query callers use the handle one at a time.
     */
    private class FileDataBase {
        private final Object mSyncDBObject = new Object();
        private SQLiteDatabase mDataBase = null;

        /**
         * Returns true at once if the database is already open. Otherwise it makes the
         * <sdcard>/<doc root> directory if needed, then opens scanfile.db there. It creates the
         * table and indexes with IF NOT EXISTS, so earlier rows survive a reopen. Returns false if
         * the directory cannot be made or any step throws.
         */
        private boolean open() {
            synchronized (mSyncDBObject) {
                try {
                    if (mDataBase != null) return true;
                    String sdcardPath = ljshell.getSDCardPath();
                    String rootDir = ljshell.getAppDocRootName();
                    String dbPath = sdcardPath + "/" + rootDir;
                    File dir = new File(dbPath);
                    if (!dir.exists()) {
                        boolean bMakeOk = dir.mkdirs();
                        if (!bMakeOk) return false;
                    }
                    dbPath += "/scanfile.db";
                    mDataBase = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                    // filePath is UNIQUE, which lets insertFileIntoDB treat a path as having at
                    // most one row.
                    String createTable = "CREATE TABLE IF NOT EXISTS %s ("
                            + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            + "filePath VARCHAR NOT NULL UNIQUE, "
                            + "fileName VARCHAR NOT NULL, "
                            + "fileExt VARCHAR NOT NULL, "
                            + "fileType INTEGER NOT NULL, "
                            + "fileModifyDate BIGINT NOT NULL"
                            + ")";
                    createTable = String.format(createTable, FILE_TABLE);
                    mDataBase.execSQL(createTable);
                    String createIndex = "CREATE INDEX IF NOT EXISTS index_filepath ON %s (filePath)";
                    createIndex = String.format(createIndex, FILE_TABLE);
                    mDataBase.execSQL(createIndex);
                    createIndex = "CREATE INDEX IF NOT EXISTS index_filetype ON %s (fileType)";
                    createIndex = String.format(createIndex, FILE_TABLE);
                    mDataBase.execSQL(createIndex);
                    // This composite index matches query's filter on fileType plus fileExt.
                    createIndex = "CREATE INDEX IF NOT EXISTS index_filetypeext ON %s (fileType, fileExt)";
                    createIndex = String.format(createIndex, FILE_TABLE);
                    mDataBase.execSQL(createIndex);
                } catch (Exception e) {
                    Log.e("FileDataBase", "Exception on open. Error:" + e.toString());
                    return false;
                }
            }
            return true;
        }

        private void close() {
            synchronized (mSyncDBObject) {
                try {
                    if (mDataBase != null) {
                        mDataBase.close();
                        // Nulling the handle lets a later open create a fresh one, and makes query
                        // return an empty list in the meantime.
                        mDataBase = null;
                    }
                } catch (Exception e) {
                    Log.e("FileDataBase", "Exception on close. Error:" + e.toString());
                }
            }
        }

        /**
         * Upsert by path: it looks up the id and updates the other columns if a row exists;
         * otherwise it inserts with a NULL id so AUTOINCREMENT assigns one. Any exception,
         * including a call while no database is open, is logged and yields false.
         */
        private boolean insertFileIntoDB(String filePath, String fileName, String fileExt, int fileType, long fileModifyDate) {
            synchronized (mSyncDBObject) {
                try {
                    String[] cols = new String[]{"id"};
                    Cursor cursor = mDataBase.query(FILE_TABLE, cols, "filePath=?", new String[]{filePath}, null, null, null);
                    if (cursor.moveToFirst()) {
                        int id = cursor.getInt(0);
                        String updateSql = "UPDATE %s SET fileName=?, fileExt=?, fileType=?, fileModifyDate=? WHERE id=?";
                        updateSql = String.format(updateSql, FILE_TABLE);
                        mDataBase.execSQL(updateSql, new Object[]{fileName, fileExt, fileType, fileModifyDate, id});
                    } else {
                        String insertSql = "INSERT OR IGNORE INTO %s VALUES (NULL, ?, ?, ?, ?, ?)";
                        insertSql = String.format(insertSql, FILE_TABLE);
                        mDataBase.execSQL(insertSql, new Object[]{filePath, fileName, fileExt, fileType, fileModifyDate});
                    }
                    cursor.close();
                } catch (Exception e) {
                    Log.e("FileScanManager", "Exception on insertFileIntoDB. Error:" + e.toString());
                    return false;
                }
                return true;
            }
        }

        /**
         * Deletes the row with exactly this path; a path with no row changes nothing, and errors
         * are only logged.
         */
        private void delFile(String filePath) {
            synchronized (mSyncDBObject) {
                try {
                    String delSql = "DELETE FROM %s WHERE filePath=?";
                    delSql = String.format(delSql, FILE_TABLE);
                    mDataBase.execSQL(delSql, new Object[]{filePath});
                } catch (Exception e) {
                    Log.e("FileScanManager", "Exception on delFile. Error:" + e.toString());
                }
            }
        }

        /**
         * Filters on the type code and an OR of bound extension parameters, and reads rows newest
         * first; only files that still exist are returned. Rows whose file has vanished are
         * deleted in the same locked section. Example: type 100 with ["pdf","doc"] gives
         * "fileType=100 AND (fileExt=? OR fileExt=?)". Returns an empty list if the database is
         * closed or an error occurs.
         */
        public List<FileInfo> query(int fileType, List<String> fileExts) {
            List<FileInfo> outFiles = new ArrayList<>();
            synchronized (mSyncDBObject) {
                if (mDataBase == null) return outFiles;
                try {
                    String where = "fileType=" + fileType;
                    String[] whereArgs = null;
                    // A null or empty list means no extension filter. Extensions must be lower
                    // case without the dot to match the stored values.
                    if (fileExts != null && fileExts.size() > 0) {
                        StringBuilder fileExtWhere = new StringBuilder();
                        for (int i = 0; i < fileExts.size(); ++i) {
                            if (i != 0) fileExtWhere.append(" OR ");
                            fileExtWhere.append("fileExt=?");
                        }
                        where += " AND (" + fileExtWhere + ")";
                        whereArgs = fileExts.toArray(new String[0]);
                    }
                    List<Integer> ids2Del = new ArrayList<>();
                    String[] cols = new String[]{"id", "filePath", "fileName", "fileExt", "fileModifyDate"};
                    Cursor cursor = mDataBase.query(FILE_TABLE, cols, where, whereArgs, null, null,
                            "fileModifyDate desc");
                    if (cursor.moveToFirst()) {
                        do {
                            int id = cursor.getInt(0);
                            FileInfo fileInfo = new FileInfo();
                            // Taken from the argument instead of the cursor, because the WHERE
                            // clause already limits rows to this type.
                            fileInfo.mFileType = fileType;
                            fileInfo.mFilePath = cursor.getString(1);
                            fileInfo.mFileName = cursor.getString(2);
                            fileInfo.mFileExt = cursor.getString(3);
                            fileInfo.mFileModifyDate = cursor.getLong(4);
                            File fileOnDisk = new File(fileInfo.mFilePath);
                            if (fileOnDisk.exists()) outFiles.add(fileInfo);
                            else ids2Del.add(id);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    if (ids2Del.size() > 0) {
                        // Ids are integers read from the table and are appended directly; for
                        // example, ids 3 and 7 give "DELETE FROM allfile WHERE id=3 OR id=7".
                        String delSql = "DELETE FROM " + FILE_TABLE + " WHERE ";
                        StringBuilder whereIds = new StringBuilder(delSql);
                        for (int i = 0; i < ids2Del.size(); ++i) {
                            if (i != 0) whereIds.append(" OR ");
                            whereIds.append("id=").append(ids2Del.get(i));
                        }
                        mDataBase.execSQL(whereIds.toString());
                    }
                } catch (Exception e) {
                    Log.e("FileScanManager", "Exception on query. Error:" + e.toString());
                }
                return outFiles;
            }
        }
    }

    /**
     * Record of one indexed file; by default it has the unknown type, empty strings and a zero
     * date.
     */
    class FileInfo {
        int mFileType = FILE_TYPE_UNKNOWN;
        String mFilePath = "";
        String mFileName = "";
        String mFileExt = "";
        long mFileModifyDate = 0;
    }

    /**
     * Derives name, extension and type from the path string alone; the modification time stays 0
     * unless the path is a regular file.
     */
    private FileInfo buildFileInfo(String filePath) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.mFilePath = filePath;
        fileInfo.mFileName = getFileName(filePath);
        fileInfo.mFileExt = getFileExt(filePath);
        fileInfo.mFileType = getFileType(filePath);
        try {
            File file = new File(filePath);
            if (file.isFile()) fileInfo.mFileModifyDate = file.lastModified();
        } catch (Exception e) {
            Log.e("FileScanManager", "Exception on getFileInfo. Error:" + e.toString());
        }
        return fileInfo;
    }

    private int getFileType(String filePath) {
        String fileExt = getFileExt(filePath);
        Integer fileType = mFileExtMap.get(fileExt);
        if (fileType == null) return FILE_TYPE_UNKNOWN;
        return fileType;
    }

    private String getFileExt(String filePath) {
        int index = filePath.lastIndexOf(".");
        // A dot at position 0, or no dot at all, gives ""; "/sd/a.PDF" gives "pdf".
        if (index > 0) return filePath.substring(index + 1).toLowerCase();
        return "";
    }

    private String getFileName(String filePath) {
        int index = filePath.lastIndexOf("/");
        // "/sd/a.pdf" gives "a.pdf"; a path with no slash, or only a leading one, gives "".
        if (index > 0) return filePath.substring(index + 1);
        return "";
    }

    /**
     * Used by observer callbacks, which only have a path string.
     */
    private void insertFile(String filePath) {
        File file = new File(filePath);
        insertFile(file);
    }

    private void insertFile(File file) {
        // Missing entries, non-files and unknown types are skipped; the stored path is absolute.
        if (file == null || !file.exists() || !file.isFile()) return;
        FileInfo fileInfo = buildFileInfo(file.getAbsolutePath());
        if (fileInfo.mFileType == FILE_TYPE_UNKNOWN) return;
        boolean bInsertOk = mFileDB.insertFileIntoDB(fileInfo.mFilePath, fileInfo.mFileName,
                fileInfo.mFileExt, fileInfo.mFileType, fileInfo.mFileModifyDate);
        if (!bInsertOk) Log.e("FileScanManager", "Fail to insert file into db");
    }

    /**
     * Watches one directory and records, when it is created, whether that directory held a
     * .nomedia file. Create and move-in events become inserts; delete and move-out events become
     * row deletes.
     */
    private class MonitorDir extends FileObserver {

        private String mDirPath;
        private boolean mHasNoMediaFile;

        MonitorDir(String path, int mask, boolean exist) {
            super(path, mask);
            mDirPath = path;
            mHasNoMediaFile = exist;
        }

        boolean hasNoMediaFile() {
            return mHasNoMediaFile;
        }

        @Override
        public void onEvent(int event, String path) {
            // A null path refers to the watched directory itself, so there is no child to handle.
            if (path == null) return;
            String fullPath = mDirPath + "/" + path;
            // Events are matched by exact value; any value other than these four codes goes to the
            // final branch.
            if (event == FileObserver.MOVED_TO || event == FileObserver.CREATE) {
                // insertFile stores only regular files with known extensions, so a newly created
                // directory adds no row here.
                insertFile(fullPath);
            } else if (event == FileObserver.DELETE) {
                mFileDB.delFile(fullPath);
            } else if (event == FileObserver.MOVED_FROM) {
                mFileDB.delFile(fullPath);
            } else {
                // 其他事件（如目录事件）：目录已不存在则取消监控，新目录则加入监控
                File file = new File(fullPath);
                if (!file.exists()) {
                    delMonitor(fullPath);
                } else if (file.isDirectory() && !file.isHidden()) {
                    addMonitor(fullPath);
                }
            }
        }
    }

    /**
     * Starts watching path for move-in, move-out, create and delete unless it is already watched,
     * and notes whether a .nomedia file exists at that moment. It is synchronized because the scan
     * thread and observer callbacks both call it.
     */
    private synchronized void addMonitor(String path) {
        try {
            if (mMapMonitorDir.get(path) != null) return;
            String noMediaFile = path + "/.nomedia";
            File file = new File(noMediaFile);

            MonitorDir dir = new MonitorDir(path, FileObserver.MOVED_FROM | FileObserver.MOVED_TO |
                    FileObserver.CREATE | FileObserver.DELETE, file.exists());
            dir.startWatching();
            mMapMonitorDir.put(path, dir);
        } catch (Exception e) {
            Log.e("FileScanManager", "Exception on addMonitor. Error:" + e.toString());
        }
    }

    /**
     * Stops and forgets the observer for this exact path; unwatched paths are ignored.
     */
    private synchronized void delMonitor(String path) {
        try {
            MonitorDir dir = mMapMonitorDir.get(path);
            if (dir == null) return;
            dir.stopWatching();
            mMapMonitorDir.remove(path);
        } catch (Exception e) {
            Log.e("FileScanManager", "Exception on delMonitor. Error:" + e.toString());
        }
    }

    /**
     * Stops every observer and empties the map; endScan reaches this only after the walk thread
     * has been joined.
     */
    private synchronized void clearMonitor() {
        try {
            Collection<MonitorDir> collMonitorDir = mMapMonitorDir.values();
            for (MonitorDir dir : collMonitorDir) dir.stopWatching();
            mMapMonitorDir.clear();
        } catch (Exception e) {
            Log.e("FileScanManager", "Exception on clearMonitor. Error:" + e.toString());
        }
    }

    /**
     * Gives false for unwatched paths; for watched ones it reports the .nomedia state at the time
     * the observer was added, not the current state.
     */
    private synchronized boolean hasNoMediaFile(String path) {
        try {
            MonitorDir dir = mMapMonitorDir.get(path);
            if (dir == null) return false;
            return dir.hasNoMediaFile();
        } catch (Exception e) {
            Log.e("FileScanManager", "Exception on hasNoMediaFile. Error:" + e.toString());
        }
        return false;
    }
}
