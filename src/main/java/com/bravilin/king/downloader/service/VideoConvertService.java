/*
 * Runs FFmpeg conversion commands sent by a bound client and reports each run's progress and
 * outcome back to that client, mirroring them in a foreground notification. A client binds, then
 * sends a Message whose bundle holds a JSON request under the key "msg". The handler stores the
 * task id, command arguments and output path in fields and starts the command on a new thread.
 * Subscriber callbacks wrap each event in a task message, which sendTaskMessage serialises, posts
 * to the latest replyTo messenger and passes to sendNotify. A cancel request stops FFmpeg only
 * when its id equals the stored task id.
 */
package com.bravilin.king.downloader.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravilin.king.downloader.bean.msg.VideoConvertMsg;
import com.bravilin.king.downloader.bean.msg.VideoConvertTaskMsg;
import com.bravilin.king.downloader.module.analysis.DownloadListActivity;

import com.blankj.utilcode.util.GsonUtils;
import app.media.download.core.util.BuildUtils;
import app.shared.core.common.util.NotificationUtils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

public class VideoConvertService extends Service {
    public static final String CHANNEL_ID = "channel_id_2";
    public static final String CHANNEL_NAME = "channel_name_2";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so
     * incoming requests are handled one at a time, in order, on that thread.
     */
    public Messenger messenger = new Messenger(new ConvertHandler());

    /**
     * Overwritten by every incoming message, cancels included, so results go to whichever client
     * sent the most recent request.
     */
    public Messenger replyMessenger;

    /**
     * Current task state, written by the handler and read by the worker thread's callbacks when
     * each event fires rather than when the run started.
     */
    public long taskId;
    public String videoPath;
    public String[] commandArgs;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses notification id 2, the same id that sendNotify later updates and cancels, so
        // progress text replaces this idle notification instead of adding another.
        startForeground(2, NotificationUtils.createNotification(
                CHANNEL_ID,
                CHANNEL_NAME,
                "视频转码",
                "暂无转码任务",
                PendingIntent.getActivity(
                        this,
                        1,
                        new Intent(this, DownloadListActivity.class),
                        BuildUtils.PENDING_INTENT_FLAG
                )
        ));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    // Receives convert and cancel requests from the bound client; results go back to its replyTo messenger.
    public class ConvertHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            replyMessenger = msg.replyTo;

            String jsonMsg = msg.getData().getString("msg");
            // A missing or unparsable "msg" string yields null, and the request is dropped without
            // any reply.
            VideoConvertMsg videoConvertMsg = GsonUtils.fromJson(jsonMsg, VideoConvertMsg.class);
            if (videoConvertMsg == null) {
                return;
            }

            if (VideoConvertMsg.CANCEL.equals(videoConvertMsg.getMsgType())) {
                // A cancel for any id other than the current one is ignored, and a cancel never
                // changes the stored task fields.
                if (videoConvertMsg.getTaskId().equals(taskId)) {
                    RxFFmpegInvoke.getInstance().exit();
                }
                return;
            }

            taskId = videoConvertMsg.getTaskId();
            commandArgs = videoConvertMsg.getCmd();
            videoPath = videoConvertMsg.getVideoPath();

            // Running the command off the handler's thread leaves that looper free to receive a
            // later cancel request.
            new Thread(() -> runFfmpegCommand()).start();
        }
    }

    private void runFfmpegCommand() {
        // Each callback tags its event with the current taskId; only finish carries the output
        // path and only error carries the failure text.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandArgs).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onProgress(int progress, long progressTime) {
                sendTaskMessage(new VideoConvertTaskMsg(taskId, progress, progressTime));
            }

            @Override
            public void onCancel() {
                sendTaskMessage(new VideoConvertTaskMsg(taskId, VideoConvertTaskMsg.STATUS_CANCEL));
            }

            @Override
            public void onFinish() {
                VideoConvertTaskMsg taskMsg = new VideoConvertTaskMsg(taskId, VideoConvertTaskMsg.STATUS_FINISH);
                taskMsg.setFilePath(videoPath);
                sendTaskMessage(taskMsg);
            }

            @Override
            public void onError(String message) {
                VideoConvertTaskMsg taskMsg = new VideoConvertTaskMsg(taskId, VideoConvertTaskMsg.STATUS_FAIL);
                taskMsg.setFailReason(message);
                sendTaskMessage(taskMsg);
            }
        });
    }

    /**
     * Replies use the same "msg" key and JSON form as requests. A RemoteException, such as when
     * the client process is gone, is printed, and the notification is still updated.
     */
    private void sendTaskMessage(VideoConvertTaskMsg taskMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", GsonUtils.toJson(taskMsg));
        Message message = Message.obtain();
        message.setData(bundle);
        try {
            replyMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        sendNotify(taskMsg);
    }

    public void sendNotify(VideoConvertTaskMsg taskMsg) {
        // For a progress event, the text ends with the percentage, so progress 42 shows "42%". Any
        // other event (cancel, finish or fail) first posts the idle text and then cancels
        // notification 2.
        if (VideoConvertTaskMsg.EVENT_TYPE_PROGRESS.equals(taskMsg.getEventType())) {
            NotificationUtils.sendNotification(
                    2,
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    "视频转码",
                    "1个视频正在转码: " + taskMsg.getProgress() + "%",
                    PendingIntent.getActivity(
                            this,
                            1,
                            new Intent(this, DownloadListActivity.class),
                            BuildUtils.PENDING_INTENT_FLAG
                    )
            );
        } else {
            NotificationUtils.sendNotification(
                    2,
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    "视频转码",
                    "暂无转码任务",
                    PendingIntent.getActivity(
                            this,
                            1,
                            new Intent(this, DownloadListActivity.class),
                            BuildUtils.PENDING_INTENT_FLAG
                    )
            );
            NotificationUtils.cancelNotification(2);
        }
    }
}
