/*
 * Lazily creates one shared cached thread pool behind a synchronized getter. execute hands each
 * task to that pool, which reuses idle threads or starts new ones.
 */
package com.minobex.blepenlib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 后台线程池
public class ThreadManager {
    private static ThreadPollProxy sProxy;

    public static synchronized ThreadPollProxy getThreadPollProxy() {
        if (sProxy == null) {
            sProxy = new ThreadPollProxy();
        }
        return sProxy;
    }

    public static class ThreadPollProxy {
        private final ExecutorService mExecutor = Executors.newCachedThreadPool();

        public void execute(Runnable runnable) {
            mExecutor.execute(runnable);
        }
    }
}
