/*
 * Keeps an SQLite index of files under a root directory so callers can list files of one type
 * newest first; each row holds the path, extension, type (document, audio or video) and
 * modification time. setRootPath sets the static paths, initialize builds the single instance, and
 * start opens or creates the database. A missing database file triggers a full scan on a
 * background thread; otherwise the last scan time is read back. Scans walk directories breadth
 * first and add only files modified since the previous saved scan time, with types taken by
 * reflection from the platform's hidden MediaFile class and everything else judged as a document
 * by extension.
 */
package com.lj.ljshell.FilePicker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FileRadarManager {
	public static final int TYPE_DOC = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_VIDEO = 2;

	private ArrayList<String> extensions;
	private ArrayList<String> audioexc;
	private FileFilter fileFilter;

	/**
	 * Default scan root, replaced by setRootPath.
	 */
	private static String mRootPath = "/sdcard/";
	private static String mDbPath = "";

	/**
	 * Static, so it applies to the instance created later. It also creates the database directory
	 * when missing; start reads mDbPath, so this must be called first.
	 */
	public static void setRootPath(String aPath,String dbPath) {
		mRootPath = aPath;
		mDbPath = dbPath;
		File dbDir = new File(mDbPath);
		if( !dbDir.exists() ) {
			dbDir.mkdirs();
		}
	}

	private SQLiteDatabase mDatabase = null;
	private volatile boolean mScanRunning = false;

	/**
	 * Lower time bound for the current scan: files not modified after it are filtered out. It is
	 * zero on the first scan, so every file passes.
	 */
	long mLastSearchTime;
	/**
	 * Time the current or last scan started; it is persisted as search_time and read by canQuery.
	 */
	volatile long mSaveSearchTime;
	/**
	 * Nonzero from the moment a scan is requested until scanAll finishes, which stops a second
	 * scan from starting.
	 */
	volatile long mStartCallTime;
	private Context ctx = null;

	private static FileRadarManager instance;

	/**
	 * Only the first call builds the instance, so a later call's context is ignored; getInstance
	 * returns null until this runs.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			instance = new FileRadarManager();
			instance.initReflect();
			instance.initDocExt();
			instance.ctx = context;
		}
	}

	public static FileRadarManager getInstance() {
		return instance;
	}

	public boolean enabled() {
		return mDatabase != null;
	}

	String methodName = "getBoolean";
	// 反射方法 一 start
	Method isAudioFileTypeMethod;
	Method isVideoFileTypeMethod;
	Method getFileTypeMethod;
	// 反射方法 一 end
	// 反射方法 二 start
	Class<?> mMediaFileType;
	Class<?> mMediaFile;
	// 反射方法 二 end

	String getFileType = "getFileType";
	String isAudioFileType = "isAudioFileType";
	String isVideoFileType = "isVideoFileType";

	Field fileType;

	public boolean start() {

		String dbFileName = mDbPath + "/filename.db";
		File f = new File(dbFileName);
		// Checked before openOrCreateDatabase creates the file, so a first run is detected and
		// scanned in full.
		boolean needScan = !f.exists();
		try {
			mDatabase = SQLiteDatabase.openOrCreateDatabase(dbFileName, null);

		} catch (Exception e) {
			mDatabase = null;
		}

		if (mDatabase == null) {
			return false;
		}

		mDatabase
				.execSQL("CREATE TABLE IF NOT EXISTS files (name VARCHAR PRIMARY KEY, ext VARCHAR, type SMALLINT ,mdf_dat BIGINT)");
		mDatabase
				.execSQL("CREATE TABLE IF NOT EXISTS keyvas (name VARCHAR PRIMARY KEY, value VARCHAR)");

		mStartCallTime = 0;
		mSaveSearchTime = 0;

		// The first run scans everything; later runs only restore the saved scan time and wait for
		// startToScan.
		if (needScan) {
			mStartCallTime = System.currentTimeMillis();
			new LJScanThread().start();
		} else {
			Cursor cursor = mDatabase.query("keyvas", new String[] { "value" },
					"name='search_time'", null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String ret = cursor.getString(0);
					mSaveSearchTime = Long.parseLong(ret);
				}
				cursor.close();
			}
		}

		return true;
	}

	public void startToScan() {
		if (mDatabase == null) {
			return;
		}

		// A nonzero start time means a scan is pending or running, so repeated calls do nothing.
		if (mStartCallTime != 0)
			return;

		mStartCallTime = System.currentTimeMillis();
		new LJScanThread().start();
	}

	/**
	 * Returns true when there is no database or no scan is pending. Returns false while a scan is
	 * requested but has not yet set mScanRunning. During a scan, returns true once more than 2
	 * seconds have passed since it started.
	 */
	public boolean canQuery() {
		if (mDatabase == null) {
			return true;
		}

		if (0 == mStartCallTime) {
			Log.d("LJService", "===+++=== canQuery 0");
			return true;
		} else if (!mScanRunning) {
			return false;
		} else if (System.currentTimeMillis() - mSaveSearchTime > (1000 * 2)) {
			Log.d("LJService", "===+++=== canQuery :" + System.currentTimeMillis());
			return true;
		}
		return false;
	}

	public Cursor query(int documentType, ArrayList<String> extensions) {
		Cursor ret = null;
		if (mDatabase != null) {
			// For extensions [pdf, doc] and type 0, the selection becomes "type=0 AND (ext=? OR
			// ext=?)" with the extensions bound as arguments. Rows come back newest first, and
			// null is returned when no database is open.
			String selectstr = "type=" + documentType;
			String[] selectArgs = null;
			if (extensions != null && extensions.size() > 0) {
				String extstr = "";
				selectArgs = new String[extensions.size()];
				for (int i = 0, count = extensions.size(); i < count; ++i) {
					if (i != 0) {
						extstr += " OR ";
					}
					extstr += "ext=?";
					selectArgs[i] = String.valueOf(extensions.get(i));
				}
				selectstr += (" AND (" + extstr + ")");
			}
			ret = mDatabase.query("files", new String[] { "name" }, selectstr,
					selectArgs, null, null, "mdf_dat desc");
		}
		return ret;
	}

	/**
	 * Synchronized so inserts are serialised. INSERT OR IGNORE keeps the existing row when a path
	 * is already stored, so its old modification time stays.
	 */
	private synchronized boolean insertDB(int documentType, String extension,
			String filePath, long modifyDate) {
		if (mDatabase != null) {
			mDatabase
					.execSQL("INSERT OR IGNORE INTO files VALUES (?, ?, ?, ?)",
							new Object[] { filePath, extension, documentType,
									modifyDate });
			return true;
		}
		return false;
	}

	private void addFile(String path, long modifyDate) {

		// -1 comes back when reflection is unavailable or the type is unknown. isAudioFile and
		// isVideoFile then give false, so the file is judged as a document.
		int mediaFileType = getMediaFileType(path);
		if (isAudioFile(mediaFileType)) {
			addAudioFile(path, modifyDate);
		} else if (isVideoFile(mediaFileType)) {
			addVideoFile(path, modifyDate);
		} else {
			addDocFile(path, modifyDate);
		}
	}

	public boolean addDocFile(String path, long modifyDate) {
		String ext = getFileExt(path);
		if (ext != null) {
			// The extension must match an entry exactly, including case, so "PDF" is not indexed.
			int index = extensions.indexOf(ext);
			if (index >= 0) {
				// Index 0 is "txt": text files whose full path contains "log" anywhere, such as
				// /sdcard/catalog.txt, are left out.
				if (index == 0) {
					if (path.contains("log")) {
						return false;
					}
				}
				insertDB(TYPE_DOC, ext, path, modifyDate);
			}
		}
		return false;
	}

	public void addVideoFile(String path, long modifyDate) {
		String ext = getFileExt(path);
		if (ext != null) {
			insertDB(TYPE_VIDEO, ext, path, modifyDate);
		}
	}

	public void addAudioFile(String path, long modifyDate) {
		String ext = getFileExt(path);
		if (ext != null) {
			// amr and wav files are not indexed as audio.
			int index = audioexc.indexOf(ext);
			if (index >= 0) {
				return;
			}
			insertDB(TYPE_AUDIO, ext, path, modifyDate);
		}
	}

	public String getFileExt(String filePath) {
		// Takes the text after the last dot in the whole path, so "/sdcard/a.tar.gz" gives "gz". A
		// path with no dot, or a dot only at index 0, gives null.
		int index = filePath.lastIndexOf(".");
		if (index > 0) {
			return filePath.substring(index + 1);
		}
		return null;
	}

	private void initDocExt() {
		extensions = new ArrayList<String>();
		extensions.add("txt");
		extensions.add("xls");
		extensions.add("ppt");
		extensions.add("pdf");
		extensions.add("doc");
		extensions.add("zip");
		extensions.add("docx");
		extensions.add("xlsx");
		extensions.add("pptx");
		extensions.add("rar");

		audioexc = new ArrayList<String>();
		audioexc.add("amr");
		audioexc.add("wav");

		fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories always pass so the walk can descend. Files need a dot in their name
				// and a modification time after mLastSearchTime.
				if (file.isDirectory()) {
					return true;
				}
				return file.getName().contains(".")
						&& file.lastModified() > mLastSearchTime;
			}
		};
	}

	private int gLayer = -1;

	private void scanDir(ArrayList<DirInfo> fileList, File theDir, int layer) {
		if (gLayer != layer) {
			gLayer = layer;
			Time thisTime = new Time();
			thisTime.setToNow();

		}
		// 目录未变时只跳过它自己的文件，子目录照样扫描
		boolean unchanged = layer > 1 && theDir.lastModified() < this.mLastSearchTime;

		File[] filelist;
		if (fileFilter != null) {
			filelist = theDir.listFiles(fileFilter);
		} else {
			filelist = theDir.listFiles();
		}

		try {
			// An unreadable directory makes listFiles return null; the loop then throws inside the
			// try and that directory is skipped. Any entry that throws likewise ends the rest of
			// its listing.
			for (File file : filelist) {
				if (file.isDirectory() && !file.isHidden()) {
					DirInfo info = new DirInfo(file, layer + 1);
					fileList.add(info);
				} else if (!file.isHidden() && !unchanged) {
					addFile(file.getAbsolutePath(), file.lastModified());
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Uses the list as a FIFO queue: scanDir appends subdirectories at the end, so directories are
	 * visited breadth first.
	 */
	private void scanList(final ArrayList<DirInfo> dirList) {
		while (dirList.size() > 0) {
			DirInfo dirInfo = dirList.get(0);
			dirList.remove(0);
			scanDir(dirList, dirInfo.mFile, dirInfo.mLayer);
		}
	}

	private void startScan() {
		gLayer = -1;
		ArrayList<DirInfo> dirList = new ArrayList<DirInfo>();
		DirInfo info = new DirInfo(new File(mRootPath), 0);
		dirList.add(info);
		scanList(dirList);
	}

	public class LJScanThread extends Thread {
		public LJScanThread() {

		}

		@Override
		public void run() {
			scanAll();
		}
	};

	/**
	 * Order matters here. The previous scan time becomes this scan's lower bound, and the new time
	 * is taken before walking, so files changed during the walk are caught next time.
	 * mStartCallTime is cleared only after the time is saved, which lets startToScan begin the
	 * next scan.
	 */
	private void scanAll() {
		mLastSearchTime = mSaveSearchTime;
		mSaveSearchTime = System.currentTimeMillis();
		mScanRunning = true;
		startScan();
		saveSearchTime();
		mStartCallTime = 0;
		mScanRunning = false;
	}

	/**
	 * INSERT OR REPLACE keeps a single search_time row, overwritten on each scan.
	 */
	private void saveSearchTime() {
		if (mDatabase != null) {
			String time = String.valueOf(mSaveSearchTime);
			mDatabase
					.execSQL(
							"INSERT OR REPLACE INTO keyvas VALUES (?, ?)",
							new Object[] { "search_time",
									time});
		}
		return;
	}

	private class DirInfo {
		public File mFile;
		public int mLayer;

		public DirInfo(File f, int l) {
			mFile = f;
			mLayer = l;
		}
	}

	// start new reflect
	private void initReflect() {
		// Any lookup failure leaves the remaining handles null, and the type methods then fall
		// back to -1 or false.
		try {
			mMediaFile = Class.forName("android.media.MediaFile");
			mMediaFileType = Class.forName("android.media.MediaFile$MediaFileType");

			fileType = mMediaFileType.getField("fileType");

			getFileTypeMethod = mMediaFile.getMethod(getFileType, String.class);
			isAudioFileTypeMethod = mMediaFile.getMethod(isAudioFileType, int.class);
			isVideoFileTypeMethod = mMediaFile.getMethod(isVideoFileType, int.class);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	public int getMediaFileType(String path) {
		int fileTypeId = 0;
		if (getFileTypeMethod == null) // 平台没有隐藏的 MediaFile：类型未知，按扩展名当文档
			return -1;
		try {
			// getFileType is static, so the receiver passed to invoke is ignored. A null result
			// means the platform does not know the extension, and if invocation throws, fileTypeId
			// stays 0.
			Object object = getFileTypeMethod.invoke(mMediaFile, path);
			if (object != null) {
				fileTypeId = fileType.getInt(object);

			} else {
				fileTypeId = -1;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return fileTypeId;
	}

	public boolean isAudioFile(int fileType) {
		boolean ret = false;
		if (isAudioFileTypeMethod == null)
			return ret;
		try {
			Object object = isAudioFileTypeMethod.invoke(mMediaFile, fileType);
			ret = (Boolean) object;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public boolean isVideoFile(int fileType) {
		boolean ret = false;
		if (isVideoFileTypeMethod == null)
			return ret;
		try {
			Object object = isVideoFileTypeMethod.invoke(mMediaFile, fileType);
			ret = (Boolean) object;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return ret;
	}
	// end new reflect

}
