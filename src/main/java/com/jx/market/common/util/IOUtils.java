package com.jx.market.common.util;

import java.io.File;

public class IOUtils {

    /**
     * Creates the folder and any missing parents. Returns true when the folder exists afterwards.
     */
    public static boolean createFolder(String path) {
        File folder = new File(path);
        if (folder.isDirectory()) {
            return true;
        }
        return folder.mkdirs();
    }
}
