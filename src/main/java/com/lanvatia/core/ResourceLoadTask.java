/*
 * Runnable that, for offline creation, takes the native resource list from createParam and asks
 * the executor which entries are missing. The executor then prepares those entries. When online,
 * null is passed as the list.
 */
package com.lanvatia.core;

import com.lanvatia.cube.param.CoreCreateParam;

import java.util.List;

class ResourceLoadTask implements Runnable {
    final CoreExecutor executor;
    final CoreCreateParam createParam;

    ResourceLoadTask(CoreExecutor executor, CoreCreateParam createParam) {
        this.executor = executor;
        this.createParam = createParam;
    }

    @Override
    public void run() {
        List nativeResources = null;
        if(!createParam.isOnline()) {
            nativeResources = createParam.getNativeResources();
        }
        List resources = executor.missingNativeResources(nativeResources);
        executor.prepareNativeResources(resources);
    }
}
