/*
 * Builds the absolute paths of the app's folders under the app-specific external files directory,
 * and creates or removes folder trees.
 */
package com.zenratra.keosklib.util;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: covers and one folder per downloaded issue under the app root.
 */
public final class Paths {

    public enum PathType {
        APP_ROOT, COVERS, MAGAZINE, MAG_ARTICLE_VIEWER
    }

    public static class MediaNotMountedException extends Exception {
        public MediaNotMountedException(String message) {
            super(message);
        }
    }

    private Paths() {
    }

    /**
     * An issue's articles lie in its own folder, where its ZIP is unpacked.
     */
    public static String getPath(Context context, PathType type, String magId) throws MediaNotMountedException {
        // getExternalFilesDir returns null when shared storage is unavailable; that case becomes
        // MediaNotMountedException instead of a path.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            throw new MediaNotMountedException("external storage is not mounted");
        }
        File appRoot = new File(root, "keosk");
        // Example with root R: COVERS gives R/keosk/covers; MAGAZINE or MAG_ARTICLE_VIEWER with
        // magId 42 gives R/keosk/magazines/42; APP_ROOT gives R/keosk. Only the two issue types
        // use magId, and they need it non-null.
        switch (type) {
            case COVERS:
                return new File(appRoot, "covers").getAbsolutePath();
            case MAGAZINE:
            case MAG_ARTICLE_VIEWER:
                return new File(new File(appRoot, "magazines"), magId).getAbsolutePath();
            default:
                return appRoot.getAbsolutePath();
        }
    }

    public static File createFolder(String path) {
        File folder = new File(path);
        folder.mkdirs();
        return folder;
    }

    public static void deleteFilesAndFolders(String path) {
        deleteFilesAndFolders(new File(path));
    }

    public static void deleteFilesAndFolders(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children are deleted
        // before their folder because delete only removes empty folders, and the results of delete
        // are not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFilesAndFolders(child);
            }
        }
        file.delete();
    }
}
