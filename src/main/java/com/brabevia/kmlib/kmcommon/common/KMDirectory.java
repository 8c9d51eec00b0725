/*
 * Static directory helpers built on java.io.File and the KMFile helpers. safePath gives paths a
 * trailing separator, so union and move can build child paths by appending a name. Most failures
 * are caught and logged through the shared Log. Callers then get false, 0 or an empty array
 * instead of an exception. deleteFiles and removeTmpExtNames scan only the top level of a
 * directory through unsorted listFiles, and move recurses into subdirectories.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class KMDirectory {
    public static final KMLog Log = KMLog.getLog("KMCommon");

    /**
     * Appends File.separator only when it is missing, so "a/b" becomes "a/b/" and "a/b/" is
     * returned as is; null or empty input comes back unchanged.
     */
    public static String safePath(String path) {
        String rt = path;

        if ((!TextUtils.isEmpty(rt)) && (!rt.endsWith(File.separator))) {
            rt = rt + File.separator;
        }

        return rt;
    }

    /**
     * Returns true only for an existing directory; a plain file at the path, an empty path or a
     * failure give false.
     */
    public static boolean exists(String path) {
        boolean rt = false;
        if (!TextUtils.isEmpty(path)) {
            try {
                File dir = new File(path);
                rt = exists(dir);
            } catch (Exception e) {
                Log.e("", "KMDirectory.exists(%s) failed for %s", path, e.toString());
            }
        }

        return rt;
    }

    public static boolean exists(File fdir) {
        boolean rt = false;

        try {
            rt = fdir.exists() && fdir.isDirectory();
        } catch (Exception e) {
            Log.e("", "KMDirectory.exists(%s) failed for %s", fdir.getPath(), e.toString());
        }

        return rt;
    }

    /**
     * Each non-null part is added with its toString() and re-terminated, e.g. union("/data",
     * "/logs", null, 3) goes "/data/" → "/data/logs/" → (null skipped) → "/data/logs/3/".
     */
    public static String union(String path, Object... subPathes) {
        String rt = safePath(path);
        if (rt == null) {
            rt = "";
        }

        for (Object subp : subPathes) {
            if (subp != null) {
                String subps = subp.toString();
                // Only one leading separator is removed, so "//x" still adds "/x".
                if (subps.startsWith(File.separator)) {
                    subps = subps.substring(File.separator.length());
                }

                rt = rt + subps;
                rt = safePath(rt);
            }
        }

        return rt;
    }

    /**
     * Returns true when the directory already exists or mkdirs creates it with its missing
     * parents. It returns false for an empty path, for a plain file already at the path, or on
     * error.
     */
    public static boolean create(String path) {
        boolean rt = false;
        if (!TextUtils.isEmpty(path)) {
            try {
                File dir = new File(path);
                if (exists(dir)) {
                    rt = true;
                } else {
                    rt = dir.mkdirs();
                }
            } catch (Throwable e) {
                Log.e("", "KMDirectory.create(%s) failed for %s", path, e.toString());
                rt = false;
            }
        }

        return rt;
    }

    public static boolean delete(String path) {
        return delete(path, true);
    }

    /**
     * The work and the meaning of isClearContent belong to KMFile.delete; this wrapper only turns
     * a thrown error into a logged false.
     */
    public static boolean delete(String path, boolean isClearContent) {
        boolean rt = false;

        try {
            File dir = new File(path);
            rt = KMFile.delete(dir, isClearContent);
        } catch (Throwable e) {
            Log.e("", "KMDirectory.delete(%s, %s) failed for %s", path, isClearContent, e.toString());
        }

        return rt;
    }

    /**
     * Returns how many top-level entries were deleted. With matchDelete true, names that fully
     * match the pattern (matches(), not find()) are deleted; with false, names that do not match
     * are deleted.
     */
    public static int deleteFiles(String dir, String pattern, boolean matchDelete) {
        int rt = 0;
        File[] flist = listFiles(dir, false);
        if (flist != null && flist.length > 0) {
            Pattern p = KMFile.getPattern(pattern);
            for (File f : flist) {
                String fname = f.getName();
                Matcher m = p.matcher(fname);
                boolean match = m.matches();
                if (match == matchDelete && KMFile.delete(f)) {
                    ++rt;
                }
            }
        }

        return rt;
    }

    /**
     * Counts the top-level files whose extension equals ".tmp" (case-insensitive) and that were
     * moved to the name KMFile.compFileName builds for them.
     */
    public static int removeTmpExtNames(String dir) {
        int rt = 0;
        File[] flist = listFiles(dir, false);
        if (flist != null && flist.length > 0) {
            for (File f : flist) {
                String filename = f.getAbsolutePath();
                String extname = KMFile.getExtName(filename);
                if (extname.equalsIgnoreCase(".tmp") && KMFile.move(filename, KMFile.compFileName(filename, null, ""))) {
                    ++rt;
                }
            }
        }

        return rt;
    }

    /**
     * Both paths are normalised first, so "x" and "X/" count as the same directory and succeed
     * without any change. The result stays false when src is not a directory or tar cannot be
     * created.
     */
    public static boolean move(String src, String tar) {
        boolean rt = false;
        if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(tar) && exists(src)) {
            src = safePath(src);
            tar = safePath(tar);
            if (src.equalsIgnoreCase(tar)) {
                rt = true;
            } else {
                // Files move one by one and subdirectories recurse. The source is deleted only
                // when every child moved.
                if (create(tar)) {
                    File[] children = (new File(src)).listFiles();
                    // Starting at true and combining with &= makes a single failed child turn the
                    // result false, while the remaining children are still attempted.
                    rt = true;

                    for (File f : children) {
                        if (f.isFile()) {
                            // tar already ends with a separator, so appending the name forms the
                            // child's target path.
                            rt &= KMFile.move(f.getAbsolutePath(), tar + f.getName());
                        } else if (f.isDirectory()) {
                            rt &= move(f.getAbsolutePath(), tar + f.getName());
                        }
                    }

                    if (rt) {
                        delete(src);
                    }
                }
            }
        }

        return rt;
    }

    public static File[] listFiles(String path) {
        return listFiles(path, true);
    }

    /**
     * Never returns null: a missing path, a non-directory or any thrown error yields an empty
     * array. Sorting is done by KMFile.dosort.
     */
    public static File[] listFiles(String path, boolean sort) {
        File[] rt = new File[0];

        try {
            File dir = new File(path);
            rt = dir.listFiles();
            if (sort) {
                rt = KMFile.dosort(rt);
            }

            if (rt != null) {
                return rt;
            }
        } catch (Throwable e) {
        }

        rt = new File[0];
        return rt;
    }
}
