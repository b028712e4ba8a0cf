/*
 * Receives the events of a scoring run: a duration before launch, live volume, and either an error
 * or the JSON result with its recording file.
 */
package com.lanvatia.core;

import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 录音评测过程回调
 */
public interface OnLaunchProcessListener {
	void onError(int launchId, ErrorCode.ErrorMsg errorMsg);

	void onBeforeLaunch(long duration);

	void onAfterLaunch(int launchId, JsonResult jsonResult, RecordFile recordFile);

	void onRealTimeVolume(double volume);
}
