package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 拉起数据监听器
 */

public interface AppWakeUpListener {

    /**
     * @param appData 拉起携带数据
     */
    void onWakeUpFinish(AppData appData, Error error);

}
