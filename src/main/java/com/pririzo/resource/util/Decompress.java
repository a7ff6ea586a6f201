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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.evbelio.util.LogUtil;

public class Decompress {

    public static boolean unzipToCacheManager(File compFile, String strPrefix) {
        byte[] buffer = new byte[8192];
        String strURLPrefix = strPrefix;

        if (!strPrefix.endsWith("/")) {
            strURLPrefix = strPrefix + "/";
        }

        ZipInputStream zis = null;
        BufferedOutputStream bos = null;
        try {
            Class<?> headersClass = Class.forName("android.net.http.Headers");
            Class<?> cacheManagerClass = Class.forName("android.webkit.CacheManager");
            Class<?> cacheResultClass;
            try {
                cacheResultClass = Class.forName("android.webkit.CacheManager.CacheResult");
            } catch (ClassNotFoundException e) {
                cacheResultClass = Class.forName("android.webkit.CacheManager$CacheResult");
            }

            Method mCreateCacheFile = cacheManagerClass.getDeclaredMethod("createCacheFile",
                    new Class[]{String.class, Integer.TYPE, headersClass, String.class, Boolean.TYPE});
            Method mSaveCacheFile = cacheManagerClass.getDeclaredMethod("saveCacheFile",
                    new Class[]{String.class, cacheResultClass});
            Object mHeaders = headersClass.newInstance();

            Field contentLengthField = cacheResultClass.getDeclaredField("contentLength");
            contentLengthField.setAccessible(true);
            Field expiresField = cacheResultClass.getDeclaredField("expires");
            expiresField.setAccessible(true);

            FileInputStream fis = new FileInputStream(compFile);
            zis = new ZipInputStream(fis);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String strURL = strURLPrefix + entry.getName();
                Object mCacheResult = mCreateCacheFile.invoke(null, new Object[]{strURL, Integer.valueOf(200), mHeaders, "", Boolean.TRUE});

                Method mGetOutputStream = cacheResultClass.getDeclaredMethod("getOutputStream", new Class[0]);
                bos = new BufferedOutputStream((OutputStream) mGetOutputStream.invoke(mCacheResult), 8192);
                int count;
                while ((count = zis.read(buffer, 0, 8192)) != -1) {
                    bos.write(buffer, 0, count);
                }
                bos.flush();
                bos.close();

                contentLengthField.setLong(mCacheResult, 1L);
                expiresField.setLong(mCacheResult, Long.MAX_VALUE);
                mSaveCacheFile.invoke(null, new Object[]{strURL, mCacheResult});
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

    public static boolean unzipToCacheFile(File compFile, File extractDir) {
        byte[] buffer = new byte[1024 * 1024];
        ZipEntry entry;
        ZipInputStream zis = null;
        BufferedOutputStream bos = null;
        try {
            FileInputStream fis = new FileInputStream(compFile);
            zis = new ZipInputStream(fis);

            while ((entry = zis.getNextEntry()) != null) {
                File entryFile = resolveEntryFile(extractDir, entry.getName());
                if (entry.isDirectory()) {
                    File dir = entryFile;
                    if (!dir.isDirectory()) {
                        dir.mkdirs();
                    }
                } else {
                    File targetDir = entryFile.getParentFile();

                    if (!targetDir.isDirectory()) {
                        targetDir.mkdirs();
                    }

                    FileOutputStream fos = new FileOutputStream(entryFile);
                    bos = new BufferedOutputStream(fos, 1048576);
                    int count;
                    while ((count = zis.read(buffer, 0, 1048576)) != -1) {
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
                closeable.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
    }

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
