package com.bravilin.king.downloader.bean.msg;

/**
 * 重新获取用户配置信息
 */
public class ReloadConfigDataEvent {
}
