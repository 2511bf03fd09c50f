package calnorex.abeasy.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Writes the bytes to path, creating its folder; returns path, or null when writing fails.
     */
    public static String getFileFromBytes(byte[] bytes, String path) {
        File file = new File(path);
        // path must include a folder part, since getParentFile() is null without one. If mkdirs
        // fails, the error shows up as the IOException from opening the stream.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves a thumbnail of the video at picPath as PNG; returns picPath, or null when there is none.
     */
    public static String getVideoPicPath(String videoPath, String picPath) {
        // MINI_KIND asks for the small thumbnail. Null comes back when no frame can be read from
        // the video.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }
        try {
            FileOutputStream out = new FileOutputStream(picPath);
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return picPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
