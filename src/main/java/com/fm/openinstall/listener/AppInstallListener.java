package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 安装数据监听器
 */

public interface AppInstallListener {

    /**
     *
     * @param appData 安装携带数据
     */
    void onInstallFinish(AppData appData, Error error);

}
