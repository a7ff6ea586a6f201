/*
 * Unpacks a zip archive in one of two ways: into the WebView HTTP cache by calling hidden platform
 * classes through reflection, or into a directory on disk. Both methods read entries one after
 * another from a ZipInputStream and copy each entry's bytes through a BufferedOutputStream. They
 * report the outcome as a boolean instead of throwing, passing any failure to LogUtil.e. The
 * streams are kept in locals declared before the try so that the finally block can hand whatever
 * is still open to closeQuietly. The directory variant resolves every entry name through
 * resolveEntryFile, which refuses names that canonicalise to a path outside the target directory.
 */
package com.pririzo.resource.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.evbelio.util.LogUtil;

public class Decompress {

    /**
     * Each entry is stored under a key made of the prefix and the entry name, so prefix "res" with
     * entry "img/a.png" becomes "res/img/a.png". Any Throwable, including a missing class, method
     * or field, makes this return false.
     */
    public static boolean unzipToCacheManager(File compFile, String strPrefix) {
        byte[] buffer = new byte[8192];
        String strURLPrefix = strPrefix;

        // Makes sure exactly one slash separates the prefix from the entry name; a prefix that
        // already ends in "/" is used as given.
        if (!strPrefix.endsWith("/")) {
            strURLPrefix = strPrefix + "/";
        }

        ZipInputStream zis = null;
        BufferedOutputStream bos = null;
        try {
            Class<?> headersClass = Class.forName("android.net.http.Headers");
            Class<?> cacheManagerClass = Class.forName("android.webkit.CacheManager");
            Class<?> cacheResultClass;
            // If the dotted name does not load, the '$' form is tried, which is the binary name
            // that Class.forName uses for nested classes.
            try {
                cacheResultClass = Class.forName("android.webkit.CacheManager.CacheResult");
            } catch (ClassNotFoundException e) {
                cacheResultClass = Class.forName("android.webkit.CacheManager$CacheResult");
            }

            Method createCacheFile = cacheManagerClass.getDeclaredMethod("createCacheFile",
                    String.class, Integer.TYPE, headersClass, String.class, Boolean.TYPE);
            Method saveCacheFile = cacheManagerClass.getDeclaredMethod("saveCacheFile",
                    String.class, cacheResultClass);
            // A single empty headers object is created once and passed for every entry.
            Object headers = headersClass.newInstance();

            Field contentLengthField = cacheResultClass.getDeclaredField("contentLength");
            contentLengthField.setAccessible(true);
            Field expiresField = cacheResultClass.getDeclaredField("expires");
            expiresField.setAccessible(true);

            FileInputStream fis = new FileInputStream(compFile);
            zis = new ZipInputStream(fis);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String strURL = strURLPrefix + entry.getName();
                // The null receiver makes this a static call; each entry is registered with status
                // 200, an empty string and true.
                Object cacheResult = createCacheFile.invoke(null, strURL, HttpURLConnection.HTTP_OK, headers, "", true);

                Method getOutputStream = cacheResultClass.getDeclaredMethod("getOutputStream");
                // bos is reassigned for every entry, and the previous stream was already closed at
                // the end of its iteration, so only the current entry's stream can still be open
                // when finally runs.
                bos = new BufferedOutputStream((OutputStream) getOutputStream.invoke(cacheResult), buffer.length);
                int count;
                // ZipInputStream.read returns -1 at the end of the current entry, not at the end
                // of the archive, so this loop copies exactly one entry.
                while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, count);
                }
                bos.flush();
                bos.close();

                // Both fields are written after the bytes are copied and before saveCacheFile
                // stores the result under strURL.
                contentLengthField.setLong(cacheResult, 1L);
                expiresField.setLong(cacheResult, Long.MAX_VALUE);
                saveCacheFile.invoke(null, strURL, cacheResult);
            }
            zis.close();
            return true;
        } catch (InvocationTargetException e) {
            LogUtil.e(e);
            return false;
        } catch (Throwable t) {
            LogUtil.e(t);
            return false;
        } finally {
            closeQuietly(bos);
            closeQuietly(zis);
        }
    }

    /**
     * Recreates the archive's directory tree under extractDir and overwrites any file that already
     * exists there. The 1 MiB buffer also sets the size of each output stream's buffer. true is
     * returned only after every entry has been written.
     */
    public static boolean unzipToCacheFile(File compFile, File extractDir) {
        byte[] buffer = new byte[1024 * 1024];
        ZipEntry entry;
        ZipInputStream zis = null;
        BufferedOutputStream bos = null;
        try {
            FileInputStream fis = new FileInputStream(compFile);
            zis = new ZipInputStream(fis);

            while ((entry = zis.getNextEntry()) != null) {
                // An escaping name makes resolveEntryFile throw an IOException, which the catch
                // below turns into false; entries written before that point stay on disk.
                File entryFile = resolveEntryFile(extractDir, entry.getName());
                if (entry.isDirectory()) {
                    if (!entryFile.isDirectory()) {
                        entryFile.mkdirs();
                    }
                } else {
                    // Parent directories are created here because an archive may list a file
                    // without listing a separate entry for its directory first.
                    File targetDir = entryFile.getParentFile();

                    if (!targetDir.isDirectory()) {
                        targetDir.mkdirs();
                    }

                    FileOutputStream fos = new FileOutputStream(entryFile);
                    bos = new BufferedOutputStream(fos, buffer.length);
                    int count;
                    while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, count);
                    }
                    bos.flush();
                    bos.close();
                }
            }
            zis.close();
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        } finally {
            closeQuietly(bos);
            closeQuietly(zis);
        }

        return true;
    }

    /**
     * null でなければストリームを閉じる (失敗した場合にも開いたままにしない)
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // An IOException from close is logged and not rethrown, so a failed close in a
                // finally block cannot replace the method's return value.
                closeable.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Canonicalising both paths resolves "..", so with base /d the entry "a/../../x" becomes /x
     * and is rejected. Adding the separator to the prefix stops /d2/f from passing as a path
     * inside /d. A target equal to the base itself, for example an entry named ".", is allowed.
     */
    private static File resolveEntryFile(File extractDir, String entryName) throws IOException {
        File base = extractDir.getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }
}
