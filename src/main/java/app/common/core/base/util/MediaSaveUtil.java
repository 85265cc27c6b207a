package app.common.core.base.util;

import android.content.Context;
import android.net.Uri;

import com.bravilin.king.downloader.bean.MediaType;

import java.io.File;

import app.media.download.core.util.GalleryHelper;

/** Copies a downloaded file into the gallery. */
public class MediaSaveUtil {
    /**
     * Saves src (a file Uri) under fileName into the gallery (images and videos in DCIM/Camera,
     * audio in Music), folder null being that default; deleteSource removes the source once it is
     * saved. Returns the gallery item; throws when it could not be saved.
     */
    public static Uri saveMedia(Context context, Uri src, MediaType mediaType, String fileName, String folder, String mimeType, boolean deleteSource) {
        Uri saved = new GalleryHelper(context).copyUriToCameraDir(fileName, src, mediaType, mimeType);
        if (saved == null) {
            throw new IllegalStateException("保存到相册失败: " + fileName);
        }
        if (deleteSource) {
            new File(src.getPath()).delete();
        }
        return saved;
    }
}
