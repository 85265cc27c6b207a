package com.fm.openinstall.listener;

import e.e.a.e.a_2;
import e.e.a.e.b;

/**
 * 拉起数据监听器
 */

public interface AppWakeUpListener {

    /**
     * @param appData 拉起携带数据
     */
    void onWakeUpFinish(a_2 appData, b error);

}
