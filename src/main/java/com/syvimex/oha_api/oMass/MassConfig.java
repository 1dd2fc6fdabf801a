/*
 * Holds mutable global settings and flags as public static fields. Two of them are copied from
 * ApiConfig once, when this class is first loaded, so later changes there do not reach them.
 */
package com.syvimex.oha_api.oMass;

import com.syvimex.oha_api.API.ApiConfig;

public class MassConfig {
    public static String ossEndpoint = ApiConfig.waveformName;
    // 启用开关
    public static boolean enabled = true;
    // 调试日志开关
    public static boolean debugEnabled = ApiConfig.debugLog;
    // 暂停标志
    public static boolean paused = false;
    // 忙碌标志
    public static boolean busy = false;
}
