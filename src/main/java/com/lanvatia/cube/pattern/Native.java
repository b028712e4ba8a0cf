/*
 * Describes whether native scoring cores are enabled and where each core's resource files live. It
 * serializes as a JSON object with an "enable" flag (1 or 0) plus one entry per resource, keyed by
 * its CoreType string. Each entry holds the absolute path of resDir/resName and, when both
 * language-model parts are set, a "reslm" file. An undefined core type or a missing resource file
 * throws JSONException only while Debug is enabled.
 */
package com.lanvatia.cube.pattern;

import android.util.Log;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.NativeResource;
import com.lanvatia.cube.util.Debug;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Native {
	final static String TAG = Native.class.getSimpleName();
	
	private boolean enable;
	private List<NativeResource> nativeResources;
	
	
	/**
	 * nativeCore是否可用
	 * @return true可用
	 */
	public boolean isEnable() {
		return enable;
	}
	
	/**
	 * nativeCore是否可用
	 * @param enable true可用
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * 获取所有nativecore评分资源文件
	 * @return 所有配置信息
	 */
	public List<NativeResource> getNativeResources() {
		return nativeResources;
	}
	
	/**
	 * 配置所有nativecore评分资源文件
	 * @param nativeResources 所有配置信息
	 */
	public void setNativeResources(List<NativeResource> nativeResources) {
		this.nativeResources = nativeResources;
	}

	/**
	 * Construction always marks the native core as enabled; callers turn it off afterwards with
	 * setEnable.
	 */
	public Native(List<NativeResource> nativeResources) {
		Log.d(TAG, "nativeResources->" + nativeResources);
		setEnable(true);
		setNativeResources(nativeResources);
	}
	
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("enable", isEnable() ? 1 : 0);
		if (nativeResources != null && !nativeResources.isEmpty()) {
			String resDir;
			String resName;
			String lmResDir;
			String lmResName;
			for (NativeResource resource : nativeResources) {
				CoreType coreType = resource.getCoreType();
				resDir = resource.getResDir();
				resName = resource.getResName();
				
				lmResDir = resource.getLmResDir();
				lmResName = resource.getLmResName();
				
				if (Debug.isEnabled() && coreType == null) {
					throw new JSONException("CoreType undefined.");
				}
				
				// File's two-argument constructor throws on a null resName, which is reported as a
				// missing resource for that core type.
				File resDirFile = null;
				try {
					resDirFile = new File(resDir, resName);
				} catch (Exception e) {
					throw new JSONException(coreType + " resource not exist!");
				}
				// Outside Debug the file's existence is not checked and its path is written
				// anyway.
				if (Debug.isEnabled() && !resDirFile.exists()) {
					throw new JSONException("native resource of " + coreType + " not exist!"); 
				}
				
				Log.d(TAG, "coreType->" + coreType);
				JSONObject record = new JSONObject();
				record.put("resDirPath", resDirFile.getAbsolutePath());
				if (lmResDir != null && lmResName != null) {
					record.put("reslm", new File(lmResDir, lmResName).getAbsoluteFile());
				}
				// Two resources with the same core type share one key, so the later one replaces
				// the earlier entry.
				jobj.put(coreType.toString(), record);
			}
		}
		return jobj;
	}
	
	@Override
	public String toString() {
		try {
			return toJsonObject().toString();
		} catch (Exception e) {
			return super.toString();
		}
	}
}
