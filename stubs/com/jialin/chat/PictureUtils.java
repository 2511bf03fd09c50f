// Stand-in for com.jialin.chat (not served by any reachable registry): the file the camera writes a new photo to.
package com.jialin.chat;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PictureUtils {
    public static File getPhotoFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }
}
