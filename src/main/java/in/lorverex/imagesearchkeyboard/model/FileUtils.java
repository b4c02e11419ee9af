/*
 * Manages app-private files: it creates and lists the image and sticker folders under the internal
 * files directory, sorts listings by modification time, trims the image folder to a count,
 * extracts zip archives and deletes folder trees. Images are listed newest first, so trimImages
 * can delete from the tail and keep the most recent ones. Sticker files are listed oldest first.
 * unzip joins paths by plain string concatenation, so callers pass a directory string that ends
 * with a separator.
 */
package in.lorverex.imagesearchkeyboard.model;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    /**
     * Returns the named subfolder, creating it and any missing parents. Returns null only when the
     * path neither exists nor can be created.
     */
    public static File ensureDir(Context context, String subdir) {
        File filesDir = context.getFilesDir();
        File myDir = new File(filesDir, subdir);

        if (myDir.exists() || myDir.mkdirs()) {
            return myDir;
        }
        return null;
    }

    public static void clearCache(Context context) {
        // Any failure while deleting the cache tree is swallowed, so callers get no signal that it
        // failed.
        try {
            deleteRecursively(context.getCacheDir());
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes depth first, because a directory can only be removed once it is empty. It returns
     * false at the first child that fails and leaves the rest in place. Null, or a path that is
     * neither a file nor a directory, also gives false.
     */
    public static boolean deleteRecursively(File dir) {
        boolean success = false;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            success = dir.delete();
        } else if (dir != null && dir.isFile()) {
            success = dir.delete();
        }

        return success;
    }

    public static File getImagesDir(Context context) {
        return ensureDir(context, "images");
    }

    public static File getStickersDir(Context context) {
        return ensureDir(context, "stickers");
    }

    public static File[] listStickerFiles(Context context) {
        File dir = getStickersDir(context);
        File[] files = dir.listFiles();
        // Sorts ascending by lastModified, so the oldest sticker comes first; the raw Comparator
        // casts each element to File.
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByTime((File) o1, (File) o2);
            }

            public int compareByTime(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });
        return files;
    }

    public static File[] listImageFiles(Context context) {
        File dir = getImagesDir(context);
        File[] files = dir.listFiles();
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByTime((File) o1, (File) o2);
            }

            public int compareByTime(File f1, File f2) {
                // Negating the ascending result puts the newest first: times 100 and 200 compare
                // to -1, which negates to 1, so 200 sorts ahead.
                return -Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()); //reverse sort
            }
        });
        return files;
    }

    /**
     * Keeps the newest `size` images. With 10 files and size 6, indices 6 to 9 (the four oldest)
     * are deleted, and each delete result is ignored.
     */
    public static void trimImages(Context context, int size) {
        File[] files = listImageFiles(context);
        if (files.length > size) {
            for (int i = size; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    public static File[] listImages(File dir) {
        // Per File.listFiles, this returns null when dir is not a directory.
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase();
                // Extensions are matched on the lowercased name. Pack logos ("logo.png") and
                // directories are excluded.
                return (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".webp") || name.endsWith(".gif")) && !name.endsWith("logo.png") && pathname.isFile();
            }
        });
    }

    public static File[] listStickerPackFiles(Context context, String name) {
        File myDir = getStickersDir(context);
        File packDir = new File(myDir, name);
        return listImages(packDir);

    }

    /**
     * Reads the archive at unzipDir + fn and writes each entry to unzipDir + entry name. Returns
     * true only if the whole archive is read without an IOException.
     */
    public static boolean unzip(String unzipDir, String fn) {
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            FileInputStream fis = new FileInputStream(unzipDir + fn);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // Absolute names and ".." segments are skipped, so no entry is written outside
                // unzipDir.
                if (!isRelativeEntryName(filename)) {
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    new File(unzipDir + filename).mkdirs();
                    continue;
                }

                // An existing file with the same name is overwritten.
                fout = new FileOutputStream(unzipDir + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing twice is harmless; this closes what a failure left open.
            try {
                if (fout != null) fout.close();
                if (zis != null) zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Rejects a leading / or \ and any segment that is exactly "..". Splitting on both separators
     * catches "a\..\b", while "a..b" passes because ".." is not a whole segment there.
     */
    private static boolean isRelativeEntryName(String name) {
        if (name.startsWith("/") || name.startsWith("\\")) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes direct children with a single File.delete each. A non-empty subdirectory therefore
     * stays, and results are not reported.
     */
    public static void deleteChildren(File file) {
        try {
            if (file.isDirectory() && file.exists()) {
                for (String f : file.list()) {
                    new File(file, f).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike deleteRecursively, it carries on past failed deletes and returns nothing.
     */
    public static void deleteAll(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteAll(child);
            }
        }
        dir.delete();
    }

}
