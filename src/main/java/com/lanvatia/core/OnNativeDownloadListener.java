/*
 * Called with the resource's description once an offline resource has downloaded.
 */
package com.lanvatia.core;

import com.lanvatia.cube.NativeResource;

/**
 * 离线资源下载回调
 */
public interface OnNativeDownloadListener {
	void onDownloaded(NativeResource resource);
}
