/*
 * Immutable description of one offline resource: the core type it serves, its directory and file
 * name, and a directory and file name for a language model. toString shows only the type and the
 * resource path, in the form type:dir/name.
 */
package com.lanvatia.cube;

import com.lanvatia.core.CoreType;

/**
 * 离线评分资源：题型和资源（及语言模型）所在目录与文件名
 */
public class NativeResource {
	private final CoreType coreType;
	private final String resDir;
	private final String resName;
	private final String lmResDir;
	private final String lmResName;

	public NativeResource(CoreType coreType, String resDir, String resName, String lmResDir, String lmResName) {
		this.coreType = coreType;
		this.resDir = resDir;
		this.resName = resName;
		this.lmResDir = lmResDir;
		this.lmResName = lmResName;
	}

	public CoreType getCoreType() {
		return coreType;
	}

	public String getResDir() {
		return resDir;
	}

	public String getResName() {
		return resName;
	}

	public String getLmResDir() {
		return lmResDir;
	}

	public String getLmResName() {
		return lmResName;
	}

	@Override
	public String toString() {
		return coreType + ":" + resDir + "/" + resName;
	}
}
