package com.lanvatia.core;

/**
 * 日志配置（由服务端config.xml下发）：等级 info 1, debug 2, warn 3, error 4, fatal 5
 */
class LogSettings {
	static String logFilePath;
	static boolean enabled;
	static int fromLevel;
	static int toLevel;
}
