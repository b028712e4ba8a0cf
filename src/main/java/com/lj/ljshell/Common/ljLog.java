/*
 * Logs messages tagged with the calling file, method and line, filtered by a static level, and can
 * also copy the device log into a file. Each log call goes to android.util.Log. When file logging
 * is on, a child logcat process runs and a background thread copies its output, in 1 KB reads, to
 * log.log under the app's external tmp/log folder. All settings are static and shared by the whole
 * process. enableLogToFile creates the folder before starting the process and thread, and on stop
 * it ends the process before joining the thread, all under one lock.
 */
package com.lj.ljshell.Common;

import android.os.Environment;
import android.util.Log;

import com.lj.ljshell.ljshell;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Example to use:
 * ljLog.setLogLevel(LEVEL_DEBUG);
 * ljLog.enableLogToConsole(true);
 * ljLog.enableLogToFile(true);
 * ljLog.d("my debug log");
 * You need to add WRITE_EXTERNAL_STORAGE permission to your manifest file
 */
public class ljLog {
    /**
     * Numeric order is not severity order: LEVEL_DEBUG is 3, but Log treats it as the lowest
     * level.
     */
    private static final int LEVEL_INFO = 0;
    private static final int LEVEL_WARNING = 1;
    private static final int LEVEL_ERROR = 2;
    private static final int LEVEL_DEBUG = 3;
    private static final long MAX_FILE_SIZE = 1024 * 1024 * 2;  //2M
    private static final int  MAX_LIST_SIZE = 1024;

    /**
     * Serializes callers of enableLogToFile so that two of them cannot start or join the copy
     * thread at the same time.
     */
    private static ReentrantLock sLogThreadLock = new ReentrantLock();
    private static int sLogLevel = LEVEL_INFO;
    private static Thread sLogThread = null;
    private static Process sLogProcess = null;
    /**
     * The copy loop checks this after each read; setting it on stop ends the loop even if a read
     * still returns data.
     */
    private static boolean sExitThread = false;
    private static boolean sEnableLogToConsole = true;

    private ljLog(){
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void enableLogToConsole(boolean enable){
        sEnableLogToConsole = enable;
    }

    /**
     * Calls that match the current state do nothing, so enabling twice keeps one thread and
     * disabling while off is ignored. If the folder cannot be created, nothing starts. An
     * exception from exec or join is printed, and the fields keep whatever values they had
     * reached.
     */
    public static void enableLogToFile(boolean enable) {
        sLogThreadLock.lock();
        try {
            if (enable && sLogThread == null) {
                if (createLogFolder()) {
                    sExitThread = false;
                    // -v time puts a timestamp on each line; this class's own messages appear in
                    // this output because Log still sends them to logcat.
                    sLogProcess = Runtime.getRuntime().exec("logcat -v time");
                    sLogThread = new Thread(new logFileThread());
                    sLogThread.start();
                }
            } else if (!enable && sLogThread != null) {
                sExitThread = true;
                sLogProcess.destroy();  // 日志线程阻塞在logcat的read上：结束logcat，read才返回
                // Waits until the copy thread has closed the file, so a later enable starts a new
                // thread on a released file.
                sLogThread.join();
                sLogThread = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        sLogThreadLock.unlock();
    }

    public static void i(String message){
        Log(LEVEL_INFO, message);
    }

    public static void w(String message){
        Log(LEVEL_WARNING, message);
    }

    public static void d(String message){
        Log(LEVEL_DEBUG, message);
    }

    public static void e(String message) {
        Log(LEVEL_ERROR, message);
    }

    /**
     * Builds <external storage>/<doc root>/<scheme>/tmp/log, the same folder where checkLogFile
     * opens log.log. Returns true if the folder exists or was created.
     */
    private static boolean createLogFolder(){
        File sdCardDir = Environment.getExternalStorageDirectory();
        if(sdCardDir == null){
            Log.e("ljLog", "Fail to get external storage dir");
            return false;
        }
        String debugDirPath = sdCardDir.toString() + "/" + ljshell.getAppDocRootName() + "/"
                + ljshell.getAppSchemeName() + "/tmp/log";
        File debugDir = new File(debugDirPath);
        if(!debugDir.exists()){
            return debugDir.mkdirs();
        }
        return true;
    }

    /**
     * Output is skipped only when console and file logging are both off, because the file thread
     * copies logcat rather than these calls. Level filter example: with sLogLevel LEVEL_WARNING
     * (1), an info call (0) gives 0 < 1 and is dropped, while an error call (2) passes. With
     * sLogLevel LEVEL_DEBUG the right side is -1, so every call passes.
     */
    private static void Log(int level, String message) {
        try {
            if (!sEnableLogToConsole && sLogThread == null)
                return;

            // 调试级别排在最低：LEVEL_DEBUG显示全部，LEVEL_ERROR只显示错误
            if((level == LEVEL_DEBUG ? -1 : level) < (sLogLevel == LEVEL_DEBUG ? -1 : sLogLevel))
                return;

            // A null frame means no caller outside this class was found, and the message is
            // dropped.
            StackTraceElement targetStackTraceElement = getTargetStackTraceElement();
            if(targetStackTraceElement == null)
                return;

            // The tag looks like MainActivity.java:[onCreate(42)] and names the place where the
            // public i/w/d/e call was made.
            String tag = targetStackTraceElement.getFileName() + ":"
                    +"["+targetStackTraceElement.getMethodName()+"("
                    +targetStackTraceElement.getLineNumber()+")]";

            switch (level){
                case LEVEL_DEBUG:
                    Log.d(tag, message);
                    break;
                case LEVEL_WARNING:
                    Log.w(tag, message);
                    break;
                case LEVEL_ERROR:
                    Log.e(tag, message);
                    break;
                case LEVEL_INFO:
                    Log.i(tag, message);
                    break;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Walks the stack from the top and returns the first frame that directly follows a frame of
     * this class, which is the caller of the logging method. For the stack getStackTrace,
     * getTargetStackTraceElement, Log, d, Foo.bar, it passes the first frame, sets shouldTrace on
     * the ljLog frames, and returns Foo.bar.
     */
    private static StackTraceElement getTargetStackTraceElement(){
        StackTraceElement targetStackTrace = null;
        boolean shouldTrace = false;
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : trace) {
            boolean isLogMethod = stackTraceElement.getClassName().equals(ljLog.class.getName());
            if (shouldTrace && !isLogMethod) {
                targetStackTrace = stackTraceElement;
                break;
            }
            shouldTrace = isLogMethod;
        }
        return targetStackTrace;
    }

    /**
     * Runs on the thread started by enableLogToFile and copies the logcat process output into the
     * log file, which is opened on the first write.
     */
    static class logFileThread implements Runnable{
        private int mLastLogIndex = 0;
        private RandomAccessFile mLogFile = null;

        @Override
        public void run() {
            InputStream inputStream = null;
            try {
                inputStream = sLogProcess.getInputStream();

                int len = 0;
                byte[] buf = new byte[1024];

                // read blocks until logcat prints; it returns -1 once the process is destroyed.
                while ((len = inputStream.read(buf)) != -1 && !sExitThread) {
                    writeFile(buf, len);
                }
            } catch (Exception ex) {
                Log.e("logFileThread", "Exception:" + ex.toString());
            }finally {
                try {
                    if (mLogFile != null) {
                        mLogFile.close();
                        mLogFile = null;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Opens the file once and keeps it open. On failure the field stays null, so each later
         * writeFile call tries the open again.
         */
        private void checkLogFile(){
            if(mLogFile != null)
                return;

            try {
                String logPath = getSDCardDir() + "/" + ljshell.getAppDocRootName() + "/"
                        + ljshell.getAppSchemeName()
                        + "/tmp/log";
                String logFilePath = logPath + "/" + "log" + ".log";
                // With "rws", each write reaches storage before it returns; seeking to the end
                // appends to the log from earlier runs instead of overwriting it.
                mLogFile = new RandomAccessFile(logFilePath, "rws");
                mLogFile.seek(mLogFile.length());
            } catch (Exception e) {
                Log.e("logFileThread", "Exception on checkLogFile:" + e.toString());
                try {
                    if (mLogFile != null) {
                        mLogFile.close();
                        mLogFile = null;
                    }
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        private void writeFile(String message){
            if(message == null)
                return;
            // Encodes with the platform default charset.
            byte[] buf = message.getBytes();
            writeFile(buf, buf.length);
        }

        private void writeFile(byte[] buf, int len){
            checkLogFile();
            if(mLogFile == null)
                return;

            try {
                mLogFile.write(buf, 0, len);
            } catch (Exception ex) {
                Log.e("ljLog", "Fail to write log: " + buf + "  Error:" + ex.toString());
            }
        }

        private String getSDCardDir(){
            try {
                return Environment.getExternalStorageDirectory().toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }
    }
}
