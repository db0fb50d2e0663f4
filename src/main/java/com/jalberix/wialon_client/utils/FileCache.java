/*
 * Stores a map from long ids to strings as a Java-serialized object in the app cache directory, in
 * a file named after the current Session id plus ".hardware". writeHardwareList replaces the file,
 * readHardwareList loads it, and isHardwareCacheExists lets callers check for the file before
 * reading. The read and write methods throw IllegalThreadStateException when called on the main
 * thread, because they do file I/O.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.os.Looper;

import com.wialon.core.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class FileCache {

    private static final String HARDWARE_CACHE_FILE_EXTENSION = ".hardware";

    public static boolean isHardwareCacheExists(Context context) {
        String hardwareFile = context.getCacheDir() + File.separator +
                Session.getInstance().getId() + HARDWARE_CACHE_FILE_EXTENSION;
        return new File(hardwareFile).exists();
    }

    public static void writeHardwareList(Context context, Map<Long, String> list) {
        /* UI thread check */
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("Should not be called in UI thread");
        }

        String hardwareFile = context.getCacheDir() + File.separator +
                Session.getInstance().getId() + HARDWARE_CACHE_FILE_EXTENSION;

        // Deletes every ".hardware" file, including those of other session ids, so after a write
        // only the current session's cache remains.
        CacheFileFilter cacheFileFilter = new CacheFileFilter(HARDWARE_CACHE_FILE_EXTENSION);
        String[] files = context.getCacheDir().list(cacheFileFilter);
        for (String name : files) {
            new File(context.getCacheDir() + File.separator + name).delete();
        }

        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;

        // Write errors are only logged, so the caller gets no signal, and the old files have
        // already been deleted.
        try {
            fileOutputStream = new FileOutputStream(hardwareFile);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(list);
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (objectOutputStream != null) objectOutputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Map<Long, String> readHardwareList(Context context) {
        /* UI thread check */
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("Should not be called in UI thread");
        }

        // Starts as an empty map, which is what the method returns when the file is missing,
        // unreadable or holds an unknown class.
        Map<Long, String> hardwareList = new HashMap<>();

        String hardwareFile = context.getCacheDir() + File.separator +
                Session.getInstance().getId() + HARDWARE_CACHE_FILE_EXTENSION;

        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(hardwareFile);
            in = new ObjectInputStream(fis);
            // The cast is unchecked; a stored object of another type fails here with a
            // ClassCastException, which is not caught.
            hardwareList = (Map<Long, String>) in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return hardwareList;
    }

    /**
     * Matches cache file names by suffix only, so it finds hardware cache files regardless of
     * session id.
     */
    private static class CacheFileFilter implements FilenameFilter {
        private String ext;

        public CacheFileFilter(String type) {
            this.ext = type;
        }

        public boolean accept(File dir, String name) {
            return name.endsWith(ext);
        }
    }
}
