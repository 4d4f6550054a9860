/*
 * Stand-in for the Hyphenate chat SDK's PathUtil (cloud IM service, not available here): the
 * app's folders for chat files; here the image folder (camera shots) on external storage.
 */
package com.hyphenate.util;

import com.obsalia.gamecommunity.App;

import java.io.File;

public class PathUtil {
    private static PathUtil instance;

    public static synchronized PathUtil getInstance() {
        if (instance == null) {
            instance = new PathUtil();
        }
        return instance;
    }

    /** The image folder, created when missing. */
    public File getImagePath() {
        File dir = new File(App.getInstance().getExternalFilesDir(null), "image");
        dir.mkdirs();
        return dir;
    }
}
