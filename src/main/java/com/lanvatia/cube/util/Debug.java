/*
 * Reports whether debug mode is on by reading the Android debug flag of the shared AIConfig
 * instance.
 */
package com.lanvatia.cube.util;

import com.lanvatia.AIConfig;

/**
 * 调试模式：开启时参数检查更严格
 */
public class Debug {
    public static boolean isEnabled() {
        return AIConfig.getInstance().isAndroidDebug();
    }
}
