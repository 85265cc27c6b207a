package app.media.download.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.EncryptUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import app.shared.core.common.util.StoragePathUtils;

/**
 * File names and media-scan notices of the older download code: a stable name per URL, the
 * extension from a URL or a content type, a free final file named after the title, the media
 * duration, and the gallery notices.
 */
public class MediaFileUtils {
    private static final long TEN_MB = 10L * 1024 * 1024;

    /** A stable name for a URL (or path): its MD5, with the extension. */
    public static String filenameGenerate(String url, String ext) {
        return EncryptUtils.encryptMD5ToString(url).toLowerCase(Locale.US) + "." + ext;
    }

    /** The extension of the URL's path ("" when it has none). */
    public static String getUrlExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The extension of a content type such as "video/mp4; charset=x", else defaultExt. */
    public static String getExtension(String contentType, String defaultExt) {
        if (TextUtils.isEmpty(contentType)) {
            return defaultExt;
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType.split(";")[0].trim().toLowerCase(Locale.US));
        return TextUtils.isEmpty(ext) ? defaultExt : ext;
    }

    public static String humanReadableBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /** A file in dir that does not exist yet, named after baseName, with the extension of src. */
    public static File genFinalFile(Context context, String baseName, File src, String dir) {
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        return freeFile(new File(dir), baseName, dot < 0 ? "" : name.substring(dot + 1));
    }

    /** A file in the album folder that does not exist yet, named after baseName, with the extension of nameWithExt. */
    public static File genFinalFile(Context context, String baseName, String nameWithExt) {
        int dot = nameWithExt.lastIndexOf('.');
        return freeFile(StoragePathUtils.getAlbumStoragePath(context), baseName, dot < 0 ? "" : nameWithExt.substring(dot + 1));
    }

    private static File freeFile(File dir, String baseName, String ext) {
        dir.mkdirs();
        String base = baseName.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (base.length() > 60) {
            base = base.substring(0, 60);
        }
        String suffix = ext.isEmpty() ? "" : "." + ext;
        File file = new File(dir, base + suffix);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "(" + i + ")" + suffix);
        }
        return file;
    }

    /** The duration in seconds, or null when it cannot be read. */
    public static Integer getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return seconds(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    public static Integer getVideoDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return seconds(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    private static Integer seconds(MediaMetadataRetriever retriever) {
        String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return ms == null ? null : (int) (Long.parseLong(ms) / 1000);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    public static void notifyImageInsert(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void notifyVideoInsert(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean greaterThan10MB(Long size) {
        return size != null && size > TEN_MB;
    }

    public static void notifyAudioInsert(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    /** Copies the bytes of src into dest (made or overwritten). */
    public static void copy(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * The two pictures side by side, left then right, as high as the higher one; with recycle the
     * left one (a strip built so far) is freed.
     */
    public static Bitmap mergeBitmapLR(Bitmap left, Bitmap right, boolean recycle) {
        Bitmap merged = Bitmap.createBitmap(left.getWidth() + right.getWidth(), Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(left, 0, 0, null);
        canvas.drawBitmap(right, left.getWidth(), 0, null);
        if (recycle) {
            left.recycle();
        }
        return merged;
    }

    /** Writes the picture to the file as a PNG. */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
