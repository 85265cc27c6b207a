/*
 * Runs a foreground service that keeps unfinished download tasks in memory (taskList and
 * taskById), mirrors them in a DownloadDao, and moves each task through waiting, downloading, an
 * optional audio/video merge, and completion. Bound clients add, retry or delete tasks through
 * DownloadBinder, and startWaitingDownloads asks the DownloadScheduler which waiting tasks may
 * start now. DownloadCallback either finishes a task by moving its file into gallery or audio
 * storage, or queues separate audio/video tasks for convertWaitingTasks. convertWaitingTasks
 * builds an ffmpeg command and sends it to VideoConvertService through a Messenger, and
 * ConvertMessageHandler applies the replies; the converting flag allows one merge at a time. State
 * changes are posted on EventBus, and onListChangeEvent refreshes the notification.
 */
package com.bravilin.king.downloader.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.msg.DownloadTaskEvent;
import com.bravilin.king.downloader.bean.msg.DownloadTaskListChangeEvent;
import com.bravilin.king.downloader.bean.msg.VideoConvertMsg;
import com.bravilin.king.downloader.bean.msg.VideoConvertTaskMsg;
import com.bravilin.king.downloader.download.DownloadListner;
import com.bravilin.king.downloader.module.analysis.DownloadListActivity;

import app.media.download.core.db.DownloadDao;
import app.media.download.core.db.DownloadTask;
import app.media.download.core.db.DownloadTaskInfo;
import app.core.download.task.model.TaskStatus;
import app.media.download.core.net.Downloader;
import app.media.download.core.net.DownloadTaskHandle;
import app.media.download.core.schedule.DownloadScheduler;
import app.media.download.core.util.BuildUtils;
import app.shared.core.common.util.StoragePathUtils;
import app.media.download.core.util.MediaFileUtils;
import app.media.download.core.util.GalleryHelper;
import app.shared.core.common.util.NotificationUtils;
import app.shared.core.common.util.UserAgentUtils;
import app.media.download.core.util.UuidUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadService extends Service {


    public static final String TAG = "DownloadService";
    /**
     * Unfinished tasks in list order, created in onCreate as a CopyOnWriteArrayList. Loops in
     * startWaitingDownloads and convertWaitingTasks therefore walk a snapshot, and may remove
     * tasks mid-loop through markFailed without breaking iteration. updateTask takes a task out
     * once it completes or fails.
     */
    public List<DownloadTask> taskList;

    public static final String CHANNEL_ID = "channel_id_1";
    public static final String CHANNEL_NAME = "channel_name_1";

    /**
     * Index of the same task objects by database id, used by every callback to resolve ids.
     * Entries are added in onCreate and insertTask and removed in deleteTask and updateTask.
     */
    public Map<Long, DownloadTask> taskById = Maps.newConcurrentMap();
    public DownloadDao taskDao;
    /**
     * Scheduling, conversion and file cleanup are submitted here so they don't block the binder
     * caller, the downloader callbacks or the main-thread handler.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Downloader handle for each running task, keyed by task id, so deleteTask can cancel it. For
     * a separate task this holds the audio handle until startDownload replaces it with the video
     * handle.
     */
    public Map<Long, DownloadTaskHandle> downloadTasks = Maps.newConcurrentMap();

    public DownloadScheduler scheduler;

    public GalleryHelper mediaStoreHelper;

    public Downloader downloader;//基础下载组件



    /**
     * Returned by onBind. Its methods read and change the outer service's shared lists, maps and
     * DAO directly.
     */
    public class DownloadBinder extends Binder {


        /**
         * The database rows in COMPLETE or FAIL are deleted first. Then the ids of in-memory tasks
         * that are WAITING, COMPLETE, FAIL or DOWNLOAD_FAIL are collected into their own list, and
         * deleteTask runs on each. Tasks that are downloading, converting or waiting to convert
         * are kept.
         */
        public void deleteAllNotDownloadingRecord() {
            taskDao.delRowsByStatus( Arrays.asList( TaskStatus.COMPLETE.getCode(), TaskStatus.FAIL.getCode() ) );
            Iterator<DownloadTask> it = taskList.iterator();
            List<Long> ids = Lists.newArrayList();
            while (it.hasNext()){
                DownloadTask t = it.next();
                if( t.getTaskStatus().equals( TaskStatus.WAITING.getCode() ) ||
                        t.getTaskStatus().equals( TaskStatus.COMPLETE.getCode() ) ||
                        t.getTaskStatus().equals( TaskStatus.FAIL.getCode() ) ||
                        t.getTaskStatus().equals( TaskStatus.DOWNLOAD_FAIL.getCode() )
                ) {
                    ids.add( t.getId() );
                }
            }

            for( Long id: ids ) {
                deleteTask( id );
            }

            EventBus.getDefault().post( new DownloadTaskListChangeEvent() );
        }


        /**
         * Cancels the handle stored for the id, then cancels the downloader's task for the video
         * URL. It then informs the convert service, drops the task from both in-memory structures
         * and the database, and reschedules so the freed slot can be used. An id with no in-memory
         * task, such as a completed one, only has its row deleted. The list event is then posted
         * only when a row was actually removed.
         */
        public void deleteTask(Long taskId) {
            DownloadTaskHandle downloadTaskHandle = downloadTasks.remove( taskId );
            if( downloadTaskHandle != null ) {
                downloadTaskHandle.cancel();
            }

            DownloadTask downloadTask = taskById.get( taskId );
            if( downloadTask != null ) {

                // The downloader keys its tasks by URL, so the task for this video URL is
                // cancelled as well as the one held by id. Image and audio tasks may have no video URL.
                DownloadTaskHandle task = downloadTask.getTaskData().getVideo() == null ? null : downloader.getTask( downloadTask.getTaskData().getVideo() );
                if( task != null ) {
                    task.cancel();
                }


                // When the convert service is not bound and the message is a CANCEL,
                // sendConvertCommand drops it instead of binding just to deliver it.
                sendConvertCommand( new VideoConvertMsg( taskId ) );
                taskById.remove( taskId );
                taskList.remove( downloadTask );
                taskDao.delRow( taskId );
                EventBus.getDefault().post( new DownloadTaskListChangeEvent() );
                //尝试调整下载顺序
                executor.submit( ()-> {
                    startWaitingDownloads();
                } );
            }
            else {
                if( taskDao.delRow( taskId ) > 0 ) {
                    EventBus.getDefault().post( new DownloadTaskListChangeEvent() );
                }
            }
        }

        /**
         * Finished tasks are read from the database, newest completion first, because updateTask
         * removes them from taskList.
         */
        public List<DownloadTask> getCompletedTaskList() {
            return taskDao.queryList( Arrays.asList(TaskStatus.COMPLETE.getCode(), TaskStatus.FAIL.getCode()), "complete_time DESC" );
        }


        /**
         * Returns the live list itself, so callers see every later addition and removal.
         */
        public List<DownloadTask> getUncompletedTaskList() {
            return taskList;
        }


        /**
         * Only a task in CONVERT_FAIL goes back to WAITING_CONVERT. convertWaitingTasks then
         * starts it unless another merge is running, in which case the next STATUS reply picks it
         * up. An unknown id only posts a list-change event so views can refresh.
         */
        public void retryConvert(Long taskId) {
            executor.submit( ()-> {
                DownloadTask task = taskById.get( taskId );
                if( task == null ) {
                    EventBus.getDefault().post( new DownloadTaskListChangeEvent() );
                    return ;
                }

                if( TaskStatus.CONVERT_FAIL.getCode() == task.getTaskStatus() ) {
                    task.setTaskStatus( TaskStatus.WAITING_CONVERT.getCode() );
                    EventBus.getDefault().post( new DownloadTaskEvent( taskId, TaskStatus.WAITING_CONVERT ) );
                    convertWaitingTasks();
                }
            } );
        }


        /**
         * Only a DOWNLOAD_FAIL task is reset to WAITING; FAIL tasks are no longer in taskById. The
         * reset status is kept in memory and not written to the database here.
         */
        public void retryDownload(Long taskId) {
            executor.submit( ()-> {
                DownloadTask task = taskById.get( taskId );
                if( task == null ) {
                    EventBus.getDefault().post( new DownloadTaskListChangeEvent() );
                    return ;
                }

                if( TaskStatus.DOWNLOAD_FAIL.getCode() == task.getTaskStatus() ) {
                    task.setTaskStatus( TaskStatus.WAITING.getCode() );
                    EventBus.getDefault().post( new DownloadTaskEvent( taskId, TaskStatus.WAITING ) );
                    startWaitingDownloads();
                }
            } );
        }


        /**
         * Returns the addNewTask result: the new id, -1 for a duplicate, or -2 for separate or
         * large media. A missing title is replaced by a UUID before hashing, so the UUID becomes
         * part of the JSON that duplicate detection compares.
         */
        public long startTask(DownloadTaskInfo newTask) {
            if( TextUtils.isEmpty( newTask.getTitle() )) {
                newTask.setTitle(UuidUtils.genUUID());
            }
            return addNewTask( newTask );
        }
    }


    /**
     * The URL is chosen by media type: the image URL for IMAGE, the audio URL for AUDIO, and the
     * video URL for everything else, including separate and LIVE tasks. The file goes to the
     * external cache directory. When vext is empty it is filled from the URL, and
     * convertWaitingTasks later uses it to choose the video codec.
     */
    private void startDownload(DownloadTask task) {
        String url;
        if( MediaType.IMAGE.equals( task.getTaskData().getMediaType() )) {
            url = task.getTaskData().getImg();
        }
        else if( MediaType.AUDIO.equals( task.getTaskData().getMediaType() )) {
            url = task.getTaskData().getAudio();
        }
        else {
            url = task.getTaskData().getVideo();
        }


        File cacheDir = getExternalCacheDir();
        if( TextUtils.isEmpty( task.getTaskData().getVext() )) {
            task.getTaskData().setVext( MediaFileUtils.getUrlExtension( url ) );
        }
        String fileName = MediaFileUtils.filenameGenerate( url, task.getTaskData().getVext() );

        Map<String,String> header = Maps.newHashMap();
        header.put("User-Agent", UserAgentUtils.getUserAgent( this ) );



        downloader.startDownload(
                url,
                cacheDir.getAbsolutePath(),
                fileName,
                header,
                task.getId(),
                new DownloadCallback()
        );
        // The handle is looked up by URL after starting because the downloader keys its tasks by
        // URL rather than by task id.
        downloadTasks.put( task.getId(), downloader.getTask( url ) );

        // The DOWNLOADING status is set only in memory; it reaches the database later through
        // updateTask or taskDao.update.
        task.setTaskStatus( TaskStatus.DOWNLOADING.getCode() );
        EventBus.getDefault().post(
                new DownloadTaskEvent( task.getId(), TaskStatus.DOWNLOADING )
        );
    }


    /**
     * From Android R on, the file goes through MediaStore instead. Otherwise audio is moved to the
     * audio directory and everything else to the album directory, under a name built from the
     * title. If that move fails, a UUID name is tried once. A second failure marks the task FAIL
     * with a move-failure reason.
     */
    private void finishDownload(DownloadTask task, File file) {
        if( BuildUtils.IS_ANDROID_R ) {
            finishDownloadToMediaStore( task, file );
            return ;
        }

        String finalDir;
        if( MediaType.AUDIO.equals( task.getTaskData().getMediaType() )) {
            finalDir = StoragePathUtils.getAudioDir().getAbsolutePath();
        }
        else {
            File finalDirFile = StoragePathUtils.getAlbumStoragePath(this );
            finalDir = finalDirFile.getAbsolutePath();
        }
        File finalFile = MediaFileUtils.genFinalFile( this, task.getTaskData().getTitle(), file, finalDir );

        boolean success = FileUtils.move( file, finalFile );
        if( !success ) {
            finalFile = MediaFileUtils.genFinalFile( this, UuidUtils.genUUID(), file, finalDir );
            success = FileUtils.move( file, finalFile );
            if( !success ) {
                markFailed(task,"移动到目标文件夹失败");
                return ;
            }
        }

        // Completion details are set before updateTask, which writes the row and removes the task
        // from the in-memory structures in one step.
        task.setTaskStatus( TaskStatus.COMPLETE.getCode() );
        task.setCompleteTime( System.currentTimeMillis() );
        task.getTaskData().setFinalFilePath( finalFile.getAbsolutePath() );
        task.getTaskData().setFinalFileSize( finalFile.length() );
        if( MediaType.VIDEO.equals( task.getTaskData().getMediaType() ) || MediaType.AUDIO.equals( task.getTaskData().getMediaType() ) ) {
            task.getTaskData().setVideoDurationInSec( MediaFileUtils.getVideoDuration( finalFile.getAbsolutePath() ) );
        }



        updateTask( task );

        DownloadTaskEvent event = new DownloadTaskEvent(task.getId(), TaskStatus.COMPLETE);
        event.setFinalFilePath( finalFile.getAbsolutePath() );
        EventBus.getDefault().post( event );

        // Images and non-audio files are announced to the media scanner; audio files are not.
        if( MediaType.IMAGE.equals( task.getTaskData().getMediaType() ) ) {
            MediaFileUtils.notifyImageInsert( this, finalFile );
        }
        else if( !MediaType.AUDIO.equals( task.getTaskData().getMediaType() ) ){
            MediaFileUtils.notifyVideoInsert( this, finalFile );
        }

        // The extra byte is appended on a separate thread after the row was written, so the stored
        // finalFileSize was read before this append.
        if( task.getTaskData().isModifyMd5() ) {
            //在文件末尾追加一个字节以改变文件的MD5
            File targetFile = finalFile;
            new Thread( ()-> {
                try {
                    BufferedWriter writer = new BufferedWriter( new FileWriter(targetFile, true ) );
                    writer.write( "0" );
                    writer.close();
                } catch (Exception e) {
                }
            } ).start();
        }
    }


    /**
     * FAIL is a finished state. The task gets a completion time and is persisted through
     * updateTask, which removes it from taskList and taskById. From then on it appears in
     * getCompletedTaskList. This differs from DOWNLOAD_FAIL set in onError, which leaves the task
     * in memory for retryDownload.
     */
    private void markFailed(DownloadTask task, String failReason) {
        task.setTaskStatus( TaskStatus.FAIL.getCode() );
        task.setCompleteTime( System.currentTimeMillis() );
        task.setFailReason( failReason );
        updateTask( task );
        DownloadTaskEvent event = new DownloadTaskEvent(task.getId(), TaskStatus.FAIL);
        event.setFailReason( failReason );
        EventBus.getDefault().post( event );
    }


    /**
     * The database insert supplies the id, and the task then joins taskList and taskById. The list
     * event and scheduling run on the executor, so the caller gets the id without waiting for a
     * download to start.
     */
    private long insertTask(DownloadTask newTask, Map<String,String> header) {
        long taskId = taskDao.insert( newTask );
        newTask.setId( taskId );
        taskList.add( newTask );
        taskById.put( newTask.getId(), newTask );

        executor.submit( ()-> {
            EventBus.getDefault().post( new DownloadTaskListChangeEvent() );

            startWaitingDownloads();
        } );


        return taskId;
    }


    /**
     * Called only from the finish and fail paths. It drops the task from every in-memory
     * structure, writes its final state, and deletes the file at videoDownloadPath on the
     * executor.
     */
    private void updateTask(DownloadTask newTask) {
        taskById.remove( newTask.getId() );
        downloadTasks.remove( newTask.getId() );
        taskList.remove( newTask );
        taskDao.update( newTask );
        EventBus.getDefault().post( new DownloadTaskListChangeEvent() );
        executor.submit( ()-> {
            FileUtils.delete( newTask.getTaskData().getVideoDownloadPath() );
        } );
    }

    /**
     * The MD5-changing byte is written before the move here, while the file is still a plain path.
     * The size read afterwards therefore includes that byte. The final path stored is the
     * MediaStore Uri string rather than a file path.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void finishDownloadToMediaStore(DownloadTask task, File file) {
        if( task.getTaskData().isModifyMd5() ) {
            //在文件末尾追加一个字节以改变文件的MD5（移入相册之前）
            try ( FileWriter writer = new FileWriter( file, true ) ) {
                writer.write( "0" );
            } catch (Exception e) {
            }
        }

        // The size is read before the move, which removes the source file.
        long size = file.length();
        Uri finalFile = mediaStoreHelper.moveFileToCameraDir( task.getTaskData().getTitle(), file, task.getTaskData().getMediaType() );
        if( finalFile == null ) {
            markFailed(task,"移动到目标文件夹失败");
            return ;
        }

        task.setTaskStatus( TaskStatus.COMPLETE.getCode() );
        task.setCompleteTime( System.currentTimeMillis() );
        task.getTaskData().setFinalFilePath( finalFile.toString() );
        task.getTaskData().setFinalFileSize( size );
        if( MediaType.VIDEO.equals( task.getTaskData().getMediaType() ) || MediaType.AUDIO.equals( task.getTaskData().getMediaType() )  ) {
            task.getTaskData().setVideoDurationInSec( MediaFileUtils.getVideoDuration( this, finalFile ) );
        }



        updateTask( task );

        DownloadTaskEvent event = new DownloadTaskEvent(task.getId(), TaskStatus.COMPLETE);
        event.setFinalFilePath( finalFile.toString() );
        EventBus.getDefault().post( event );

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them act on the same service state.
        return new DownloadBinder();
    }


    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. replyMessenger is
     * attached to every outgoing message so replies arrive at ConvertMessageHandler. That handler
     * is created while the service object is built, so it runs on the service's main looper.
     */
    public Messenger serviceMessenger;
    public Messenger replyMessenger = new Messenger( new ConvertMessageHandler() );

    /**
     * With no live connection, a non-cancel message is held by a new VideoConvertConnection and
     * sent once the bind completes; any previous connection is unbound first. With a connection,
     * the message is sent as JSON under the bundle key "msg". For a START message, the task id is
     * recorded on the connection so a disconnect can fail that task.
     */
    private void sendConvertCommand(VideoConvertMsg msg) {
        if( serviceMessenger == null ) {
            if( VideoConvertMsg.CANCEL.equals( msg.getMsgType() )) {
                return ;
            }
            if( convertConnection != null ) {
                unbindService( convertConnection );
            }
            convertConnection = new VideoConvertConnection( msg );
            Intent intent = new Intent(DownloadService.this, VideoConvertService.class);
            bindService(intent, convertConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString( "msg", GsonUtils.toJson( msg ) );
            Message message = Message.obtain();
            message.setData( bundle );
            message.replyTo = replyMessenger;
            try {
                serviceMessenger.send( message );
                if( VideoConvertMsg.START.equals( msg.getMsgType() ) ) {
                    // This branch also covers the first send from onServiceConnected, because
                    // serviceMessenger is set before that call. The pending START therefore still
                    // records its task id.
                    convertConnection.setTaskId( msg.getTaskId() );
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * The case depends on the downloader's existing task for the audio URL. With none, a new
     * download starts. If it is complete and its file is still present, that file is reused and
     * the video download starts. If it is complete but the file is gone, the audio is downloaded
     * again. If it is still running, this task's id is added to its business id list so callbacks
     * reach this task as well, and the download is started if it is idle.
     */
    private void startAudioDownload(DownloadTask task) {
        String fileName = MediaFileUtils.filenameGenerate( task.getTaskData().getAudio(), task.getTaskData().getAext() );

        DownloadTaskHandle downloadTaskHandle = downloader.getTask( task.getTaskData().getAudio() );
        if( downloadTaskHandle == null ) {

            Map<String,String> header = Maps.newHashMap();
            header.put("User-Agent", UserAgentUtils.getUserAgent( this ) );

            downloader.startDownload(
                    task.getTaskData().getAudio(),
                    getExternalCacheDir().getAbsolutePath(),
                    fileName,
                    header,
                    task.getId(),
                    new DownloadCallback()
            );
        }
        else if( downloadTaskHandle.isComplete() ) {
            File audioFile =  new File( downloadTaskHandle.getmPoint().getFilePath(), downloadTaskHandle.getmPoint().getFileName() );
            if( audioFile.exists() ) {
                task.getTaskData().setAudioDownloadPath( audioFile.getAbsolutePath() );
                executor.submit( ()-> {
                    startDownload( task );
                } );
                // Returns before downloadTasks and the AUDIO_DOWNLOADING status are set, because
                // startDownload will store the video handle and set DOWNLOADING.
                return;
            } else {
                Map<String,String> header = Maps.newHashMap();
                header.put("User-Agent", UserAgentUtils.getUserAgent( this ) );

                downloader.startDownload(
                        task.getTaskData().getAudio(),
                        getExternalCacheDir().getAbsolutePath(),
                        fileName,
                        header,
                        task.getId(),
                        new DownloadCallback()
                );
            }
        }
        else {
            // Adding the id lets a single audio download serve several tasks that share the URL;
            // each task in the set is handled in DownloadCallback.
            downloadTaskHandle.getmPoint().getBusinessTaskIdList().add( task.getId() );
            if( !downloadTaskHandle.isDownloading() ) {
                downloadTaskHandle.start();
            }
        }

        downloadTasks.put( task.getId(), downloader.getTask( task.getTaskData().getAudio() ) );
        task.setTaskStatus( TaskStatus.AUDIO_DOWNLOADING.getCode() );

        EventBus.getDefault().post(
                new DownloadTaskEvent( task.getId(), TaskStatus.AUDIO_DOWNLOADING )
        );
    }



    /**
     * 转换中
     */
    public volatile boolean converting = false;
    /**
     * Guards the scan and pick in convertWaitingTasks. converting is volatile because the handler
     * and disconnect paths clear it without taking this lock.
     */
    public final Object lock = new Object();


    /**
     * Starts the first WAITING_CONVERT task in list order and then stops. A LIVE task has its
     * single video file remuxed to mp4, named from its download path. Other tasks merge the audio
     * and video files, named from the task MD5, with the audio copied. The video is copied when
     * vext is "mp4" and otherwise re-encoded with libx264; for vext "webm" the command gets
     * "-vcodec libx264". A missing input file fails that task, and the scan moves on to the next
     * candidate.
     */
    private void convertWaitingTasks() {
        synchronized ( lock ) {
            if( converting ) return ;
            Iterator<DownloadTask> it = taskList.iterator();
            DownloadTask task = null;
            while ( it.hasNext() ) {
                task = it.next();
                if( TaskStatus.WAITING_CONVERT.getCode() != task.getTaskStatus()) continue;

                File newFile;
                RxFFmpegCommandList command=null;
                if( MediaType.LIVE.equals( task.getTaskData().getMediaType() ) ) {
                    command = new RxFFmpegCommandList();
                    newFile = new File( getExternalCacheDir(), MediaFileUtils.filenameGenerate( task.getTaskData().getVideoDownloadPath(), "mp4" ) );
                    // Any leftover output from an earlier run is removed first; the command
                    // carries no overwrite flag.
                    if( newFile.exists() ) {
                        newFile.delete();
                    }
                    command.append( "-i" );
                    command.append( task.getTaskData().getVideoDownloadPath() );
                    command.append( "-c" );
                    command.append( "copy" );
                    command.append( "-strict" );
                    command.append( "experimental" );
                    command.append( newFile.getAbsolutePath() );
                }
                else {

                    newFile = new File( getExternalCacheDir(), MediaFileUtils.filenameGenerate( task.getTaskMd5(), "mp4" ) );
                    if( newFile.exists() ) {
                        newFile.delete();
                    }

                    //视频编码格式mp4使用copy
                    String videoCodec = task.getTaskData().getVext().equals( "mp4" ) ? "copy" : "libx264";

                    command = new RxFFmpegCommandList();
                    command.append( "-i" );
                    command.append( task.getTaskData().getAudioDownloadPath() );
                    command.append( "-i" );
                    command.append( task.getTaskData().getVideoDownloadPath() );
                    command.append( "-acodec" );
                    command.append( "copy" );
                    command.append( "-vcodec" );

                    command.append( videoCodec );
                    command.append("-strict");
                    command.append("experimental");
                    command.append( newFile.getAbsolutePath() );
                    // This check comes after the command is built. markFailed removes the task
                    // from taskList, but the loop keeps walking its snapshot.
                    if( !new File(task.getTaskData().getAudioDownloadPath()).exists() ) {
                        markFailed( task, "下载的音频文件丢失" );
                        continue;
                    }
                }

                if( !new File(task.getTaskData().getVideoDownloadPath()).exists() ) {
                    markFailed(task, "下载的视频文件丢失");
                    continue;
                }

                sendConvertCommand(
                        new VideoConvertMsg(
                                task.getId(),
                                command.build(),
                                newFile.getAbsolutePath()
                        )
                );
                // Set even when the message is still waiting for a bind, so no second merge starts
                // before this one reports back or the connection drops.
                converting = true;
                task.setTaskStatus( TaskStatus.CONVERTING.getCode() );
                EventBus.getDefault().post( new DownloadTaskEvent( task.getId(), TaskStatus.CONVERTING ) );
                break;
            }
        }
    }





    /**
     * The current binding to VideoConvertService. It is replaced, with the old one unbound,
     * whenever a message must wait for a new bind, and it is unbound in onDestroy.
     */
    public VideoConvertConnection convertConnection;


    /**
     * The MediaStore helper is created only on Q and later, where finishDownloadToMediaStore can
     * use it. Unfinished tasks are loaded from the database into taskList and taskById. The
     * service enters the foreground with a count of those tasks. Registering on EventBus lets
     * onListChangeEvent keep that notification current.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            mediaStoreHelper = new GalleryHelper( this );
        }

        taskDao = DownloadDao.getInstance( this );
        taskList = new CopyOnWriteArrayList<>( taskDao.queryUncompletedTaskList() );

        for( DownloadTask task: taskList ) {
            taskById.put( task.getId(), task );
        }


        // Notification id 1 is the one onListChangeEvent reposts, so each update replaces this
        // notification.
        startForeground(1,
                NotificationUtils.createNotification(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        "下载列表",
                        taskList.isEmpty() ? "暂无后台下载任务" :  taskList.size() + "个正在下载的任务",
                        PendingIntent.getActivity(
                                this,
                                1,
                                new Intent(this, DownloadListActivity.class),
                                BuildUtils.PENDING_INTENT_FLAG
                        )
                )
        );

        downloader = Downloader.getInstance();
        scheduler = new DownloadScheduler();
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDestroy() {
        // Unbinding the convert connection here releases the convert service when this service
        // goes away.
        super.onDestroy();
        if(convertConnection!=null) {
            unbindService(convertConnection);
        }
        EventBus.getDefault().unregister(this);
        stopForeground(true);
    }


    /**
     * Runs on the main thread for every list change. The count is taskList's size, which includes
     * tasks waiting for or in conversion as well as downloads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChangeEvent(DownloadTaskListChangeEvent event) {
        if( taskList.size() > 0 ) {
            NotificationUtils.sendNotification(
                    1,
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    "下载列表",
                    taskList.size() + "个正在下载的任务",
                    PendingIntent.getActivity(
                            this,
                            1,
                            new Intent(this, DownloadListActivity.class),
                            BuildUtils.PENDING_INTENT_FLAG
                    )
            );
        } else {
            NotificationUtils.sendNotification(
                    1,
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    "下载列表",
                    "暂无后台下载任务",
                    PendingIntent.getActivity(
                            this,
                            1,
                            new Intent(this, DownloadListActivity.class),
                            BuildUtils.PENDING_INTENT_FLAG
                    )
            );
        }


    }


    /**
     * Each start command triggers one pass on the executor: waiting downloads first, then a merge
     * if none is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.submit( ()-> {
            startWaitingDownloads();
            convertWaitingTasks();
        } );
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Holds at most one message until the bind completes. taskId is the task from the last START
     * sent, which a disconnect uses to find the task to fail.
     */
    public class VideoConvertConnection implements ServiceConnection {

        public VideoConvertMsg msg;
        public Long taskId;

        public VideoConvertConnection(VideoConvertMsg msg) {
            this.msg = msg;
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger( service );
            //发送转换指令
            // Sent once: a reconnect after the convert service restarts must not run it again.
            if( msg != null ) {
                sendConvertCommand( msg );
                msg = null;
            }
        }

        /**
         * Clearing the messenger makes the next sendConvertCommand bind again. On the executor,
         * converting is cleared. If the last started task is still CONVERTING, it becomes
         * CONVERT_FAIL, and the next waiting merge is tried.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            //服务断开，将转换中的任务标记为转换失败并尝试转换下一个任务

            serviceMessenger = null;

            executor.submit( ()-> {
                converting = false;
                if( taskId != null ) {
                    DownloadTask task = taskById.get( taskId );
                    if( task != null && TaskStatus.CONVERTING.getCode() == task.getTaskStatus() ) {
                        task.setTaskStatus( TaskStatus.CONVERT_FAIL.getCode() );
                        EventBus.getDefault().post( new DownloadTaskEvent( taskId, TaskStatus.CONVERT_FAIL ) );
                        convertWaitingTasks();
                    }
                }
            } );
        }

        public void setTaskId(Long taskId) {
            this.taskId = taskId;
        }
    }


    /**
     * Each reply carries a VideoConvertTaskMsg as JSON under "msg". A STATUS event frees the
     * converter and queues the next merge before the status is applied. A PROGRESS event updates
     * the task's text; progress 42 gives "42%", and a negative value is clamped to "0%". For
     * STATUS, FINISH finishes the task with the output file, FAIL marks it failed with the given
     * reason, and CANCEL marks it failed unless it already completed.
     */
    public class ConvertMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //监听视频合成状态
            //收到状态消息后尝试转换新的任务

            String json = msg.getData().getString( "msg" );
            VideoConvertTaskMsg taskMsg = GsonUtils.fromJson( json, VideoConvertTaskMsg.class);
            // A missing or unparsable payload is ignored.
            if( taskMsg == null ) return;
            if( VideoConvertTaskMsg.EVENT_TYPE_STATUS.equals( taskMsg.getEventType()) ) {
                converting = false;
                //尝试转换下一个任务
                executor.submit( ()-> {
                    convertWaitingTasks();
                } );
            }

            DownloadTask task = taskById.get( taskMsg.getTaskId() );
            // Replies for deleted or already finished tasks stop here, after the converter has
            // been freed.
            if( task == null ) return ;

            if( VideoConvertTaskMsg.EVENT_TYPE_PROGRESS.equals( taskMsg.getEventType() ) ) {
                if( taskMsg.getProgress() < 0 ) {
                    taskMsg.setProgress( 0 );
                }
                // A progress reply puts back CONVERTING for a task that a disconnect marked
                // CONVERT_FAIL or that was reset to WAITING_CONVERT.
                if( TaskStatus.CONVERT_FAIL.getCode() == task.getTaskStatus()
                        || TaskStatus.WAITING_CONVERT.getCode() == task.getTaskStatus()
                ) {
                    task.setTaskStatus( TaskStatus.CONVERTING.getCode() );
                }
                task.setTaskProcess( taskMsg.getProgress() + "%" );
                EventBus.getDefault().post( new DownloadTaskEvent( task.getId(), taskMsg.getProgress(), "", "" ) );
            }
            else {
                switch (taskMsg.getStatus()) {
                    case VideoConvertTaskMsg.STATUS_FINISH:
                    {
                        finishDownload(
                                task,
                                new File( taskMsg.getFilePath() )
                        );
                        break;
                    }
                    case VideoConvertTaskMsg.STATUS_FAIL:
                    {
                        markFailed(
                                task,
                                taskMsg.getFailReason()
                        );
                        break;
                    }
                    case VideoConvertTaskMsg.STATUS_CANCEL:
                    {
                        if( !task.getTaskStatus().equals( TaskStatus.COMPLETE.getCode() ) ) {
                            markFailed( task, "用户取消" );
                        }
                        break;
                    }
                }
            }
        }
    }





    // 启动等待中的下载
    private synchronized void startWaitingDownloads() {

        //音视频分离的任务先下载音频，再下载视频

        Iterator<DownloadTask> it = taskList.iterator();
        // Starts, in list order, every WAITING task the scheduler allows. A separate task whose
        // audio file does not yet exist downloads audio first; everything else starts its main
        // download. The method is synchronized, so passes from different executor threads don't
        // overlap.
        while( it.hasNext() ) {
            DownloadTask task = it.next();
            // The scheduler sees the whole list, and tasks started earlier in this loop usually
            // change status right away. Its answer for later tasks can therefore depend on those
            // starts.
            if(
                    TaskStatus.WAITING.getCode() != task.getTaskStatus() ||
                    !scheduler.isStartNow( taskList, task.getTaskData() )
            ) continue;
            if( task.getTaskData().isSeparate() && !MediaFileUtils.isFileExists( task.getTaskData().getAudioDownloadPath() ) ) {
                startAudioDownload( task );
                continue;
            }
            startDownload( task );
        }
    }


    /**
     * The duplicate check hashes the task info's JSON with MD5 and compares it only against
     * unfinished tasks, so an identical completed task can be added again. A duplicate returns -1
     * and inserts nothing.
     */
    public long addNewTask(DownloadTaskInfo newTaskData) {
        String md5 = EncryptUtils.encryptMD5ToString( GsonUtils.toJson( newTaskData ) );
        for( DownloadTask task: taskList ) {
            if( task.getTaskMd5().equals( md5 ) ) return -1;
        }
        DownloadTask newTask = new DownloadTask();
        newTask.setTaskStatus( TaskStatus.WAITING.getCode() );
        newTask.setTaskMd5( md5 );
        newTask.setTaskData( newTaskData );
        // The task is inserted and scheduled before the size check, so a -2 result still means the
        // task was queued; only its id is not returned.
        long taskId = insertTask( newTask, null );
        //音视频分离或大于10M的文件返回-2
        if(
                newTaskData.isSeparate() ||
                MediaFileUtils.greaterThan10MB( newTaskData.getVsize() )
        ) {
            return -2;
        }
        return taskId;
    }



    /**
     * The downloader may report one URL for several business task ids, as when tasks share an
     * audio download. Each callback therefore loops over the set and skips ids that are no longer
     * in taskById.
     */
    public class DownloadCallback implements DownloadListner {

        @Override
        public void onCancel(Set<Long> businessTaskIds, String msg ) {

        }

        /**
         * Sets DOWNLOAD_FAIL in memory only and leaves the task in taskList, so retryDownload can
         * find it. No reschedule happens here.
         */
        @Override
        public void onError(Set<Long> businessTaskIds, String url, Exception e ) {
            for( Long taskId: businessTaskIds ) {
                DownloadTask task = taskById.get( taskId );
                if( task == null ) continue;
                task.setTaskStatus( TaskStatus.DOWNLOAD_FAIL.getCode() );
                task.setFailReason( e.getMessage() );
                DownloadTaskEvent event = new DownloadTaskEvent(task.getId(), TaskStatus.DOWNLOAD_FAIL);
                event.setFailReason( e.getMessage() );
                EventBus.getDefault().post( event );
            }
        }

        /**
         * For a separate task, finishing the audio URL stores the audio path and starts the video
         * download. Finishing the video stores its path, persists WAITING_CONVERT and triggers a
         * merge. Other tasks are finished directly. In every case except the audio stage, waiting
         * downloads are rescheduled so the next task can start.
         */
        @Override
        public void onFinished(Set<Long> businessTaskIds, String url, File downloadFile) {
            for( Long taskId: businessTaskIds ) {
                DownloadTask task = taskById.get( taskId );
                if( task == null ) continue;
                // Matching the URL against the task's audio URL tells the two stages of a separate
                // task apart within one callback class.
                if( task.getTaskData().isSeparate() && url.equals( task.getTaskData().getAudio() ) ) {
                    task.getTaskData().setAudioDownloadPath( downloadFile.getAbsolutePath() );
                    executor.submit( ()-> {
                        startDownload( task );
                    } );
                    continue;
                }

                //音视频分离的任务下载完视频后等待合并
                if( task.getTaskData().isSeparate() ) {
                    task.getTaskData().setVideoDownloadPath( downloadFile.getAbsolutePath() );

                    task.setTaskStatus( TaskStatus.WAITING_CONVERT.getCode() );
                    taskDao.update( task );
                    EventBus.getDefault().post( new DownloadTaskEvent( task.getId(), TaskStatus.WAITING_CONVERT ) );
                    executor.submit( ()-> {
                        convertWaitingTasks();
                    } );
                    // 合并音视频
                }
                else {
                    finishDownload( task, downloadFile );
                }
                executor.submit( ()-> {
                    startWaitingDownloads();
                } );
            }
        }

        @Override
        public void onProgress(Set<Long> businessTaskIds, long progress, String currentSize, String totalSize ) {
            for( Long taskId: businessTaskIds ) {
                DownloadTask task = taskById.get(taskId);
                if( task == null ) continue;
                // The text combines the downloader's size strings; currentSize "3.1MB" with
                // totalSize "10MB" gives "3.1MB(10MB)". An empty total leaves only the current
                // size.
                if( TextUtils.isEmpty( totalSize ) ) {
                    task.setTaskProcess( currentSize );
                }
                else {
                    task.setTaskProcess( currentSize + "(" + totalSize + ")" );
                }
                EventBus.getDefault().post( new DownloadTaskEvent( task.getId(), progress, totalSize, currentSize) );
            }
        }

        @Override
        public void onPause() {

        }
    }

}
