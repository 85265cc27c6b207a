/*
 * An empty marker event with no fields; only its type carries meaning.
 */
package com.bravilin.king.downloader.bean.msg;

public class DownloadTaskListChangeEvent {

    /**
     * 当任务列表发生改变时，会发布消息，告诉订阅者
     */

    public DownloadTaskListChangeEvent() {
    }
}
