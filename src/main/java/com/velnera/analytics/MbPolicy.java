/*
 * Holds upload and caching settings in static fields, with no checks on range or sign. Three of
 * them have setters. The cache count has only a getter and no code here assigns it, so it reads 0.
 */
package com.velnera.analytics;

class MbPolicy {

    private static long sExpiredTime; // 数据过期时间
    private static long sFileMaxSize; // 文件最大值 超出则删除
    private static long sUploadInterval; // 上传间隔
    private static int sCacheCount; // 缓存事件个数

    public static long getsExpiredTime() {
        return sExpiredTime;
    }

    public static void setExpiredTime(long expiredTime) {
        sExpiredTime = expiredTime;
    }

    public static long getFileMaxSize() {
        return sFileMaxSize;
    }

    public static void setFileMaxSize(long fileMaxSize) {
        sFileMaxSize = fileMaxSize;
    }

    public static long getUploadInterval() {
        return sUploadInterval;
    }

    public static void setUploadInterval(long uploadInterval) {
        sUploadInterval = uploadInterval;
    }

    public static int getCacheCount() {
        return sCacheCount;
    }

}
