/*
 * Holds static mutable fields shared across the process. CURRENT_PORT picks the Chinese or US
 * port; the two differ only until setServer assigns the same value to both.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

// 评测服务器的地址：私有协议(TCP)的主机、端口、备用端口，以及HTTPS备份的主机；由 OralEvalSDKFactory.setServer 设置
public class OnlineHostAddressPool {
    public static String HOST = "oraleval.altemex.example";
    public static int PORT_US = 8085;
    public static int PORT_CH = 8086;
    public static int PORT_BACKUP = 8087;
    public static String HTTP_HOST = "oraleval.altemex.example";

    // 当前使用的端口
    public static int CURRENT_PORT(boolean isCH) {
        return isCH ? PORT_CH : PORT_US;
    }
}
