/*
 * Receives the outcome of a synthesis by id: an error message, or the engine's JSON result with
 * the synthesized audio file.
 */
package com.lanvatia.core;

import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.SyntheFile;
import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 合成回调
 */
public interface OnSyntheProcessListener {
	void onError(int synthId, ErrorCode.ErrorMsg errorMsg);

	void onAfterSynthe(int synthId, JsonResult jsonResult, SyntheFile syntheFile);
}
