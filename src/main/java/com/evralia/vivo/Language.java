/*
 * Holds fixed player-facing texts for a failed connection, a bad vivo account and an unresponsive
 * vivo service.
 */
package com.evralia.vivo;

/**
 * Texts shown to the player by the launcher.
 */
public class Language {
    public static final String conn_server_fail = "连接服务器失败，请检查网络后重试";
    public static final String openID_Exception = "vivo账号信息异常，请重新登录";
    public static final String pluginTips = "vivo服务未响应，请打开vivo服务并允许其运行后重新进入游戏";
}
