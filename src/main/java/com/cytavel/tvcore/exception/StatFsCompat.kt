/*
 * Turns StatFs partition data into byte counts across Android versions, giving zero for a null
 * StatFs.
 */
package com.cytavel.tvcore.exception

import android.os.Build
import android.os.StatFs

object StatFsCompat {
    /**
     * 获取某个分区的总容量
     *
     * @param stat 某个分区的信息
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getTotalBytes(stat: StatFs?): Long {
        return if (stat == null) {
            0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stat.totalBytes
        } else {
            // Before API 18 there are no byte getters, so block counts are multiplied as Long:
            // 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which is more than Int's
            // 2,147,483,647.
            stat.blockCount.toLong() * stat.blockSize.toLong()
        }
    }

    /**
     * 获取某个分区的可用空间大小
     *
     * @param stat 某个分区的信息
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getAvailableBytes(stat: StatFs?): Long {
        return if (stat == null) {
            0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stat.availableBytes
        } else {
            stat.availableBlocks.toLong() * stat.blockSize.toLong()
        }
    }
}
