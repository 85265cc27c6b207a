package com.fm.openinstall.listener;

import e.e.a.e.a_2;
import e.e.a.e.b;

/**
 * 安装数据监听器
 */

public interface AppInstallListener {

    /**
     *
     * @param appData 安装携带数据
     */
    void onInstallFinish(a_2 appData, b error);

}
