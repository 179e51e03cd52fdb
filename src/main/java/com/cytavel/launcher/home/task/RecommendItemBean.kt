/*
 * Holds one recommendation list entry and uses its type to decide which string is the play source.
 * equals and hashCode cover every constructor field except subType. playSourceUrl and
 * isPlayableSource are set once when the object is built, so later changes to type, channelId or
 * highFragment do not update them. Both fields are marked transient on the JVM, so Java
 * serialization and any serializer that honours that modifier skip them.
 */
package com.cytavel.launcher.home.task

/**
 * 推荐列表
 *
 * @param type    1 时以 channelId 作为播放源，2 时以 highFragment 作为播放源
 * @param subType 默认为 "4"
 */
data class RecommendItemBean(
    var title: String,
    var icon: String,
    var cover: String,
    var type: Int,
    var channelId: String,
    var packageName: String,
    var md5: String,
    var apkSize: Long,
    var downloadUrl: String,
    var link: String,
    var highFragment: String,
    var subType: String = "4"
) {
    /**
     * 播放源的地址
     */
    @Transient
    val playSourceUrl = when (type) {
        // Type 1 uses channelId unchanged, so "abc" gives "abc", while an empty channelId gives ""
        // and makes isPlayableSource false.
        1 -> {
            channelId
        }
        2 -> {
            // The "highFragment#" prefix is added only to a non-empty value, so "x1" becomes
            // "highFragment#x1" and an empty fragment stays "", which keeps the item unplayable;
            // every other type also yields "".
            if (highFragment.isNotEmpty()) {
                "highFragment#" + highFragment
            } else {
                ""
            }
        }
        else -> {
            ""
        }
    }

    /**
     * 是否是可播放的资源
     */
    @Transient
    val isPlayableSource = playSourceUrl.isNotEmpty()

    // subType 不参与比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because the exact runtime classes are compared, a subclass instance is never equal to a
        // plain RecommendItemBean.
        if (javaClass != other?.javaClass) return false

        other as RecommendItemBean

        // Items that differ only in subType, such as "4" versus "1", are equal here.
        if (title != other.title) return false
        if (icon != other.icon) return false
        if (cover != other.cover) return false
        if (type != other.type) return false
        if (channelId != other.channelId) return false
        if (packageName != other.packageName) return false
        if (md5 != other.md5) return false
        if (apkSize != other.apkSize) return false
        if (downloadUrl != other.downloadUrl) return false
        if (link != other.link) return false
        if (highFragment != other.highFragment) return false

        return true
    }

    // subType 不参与计算
    override fun hashCode(): Int {
        // Combines the same fields as equals with multiplier 31, so equal items hash alike; type
        // is added as its raw Int.
        var result = title.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + cover.hashCode()
        result = 31 * result + type
        result = 31 * result + channelId.hashCode()
        result = 31 * result + packageName.hashCode()
        result = 31 * result + md5.hashCode()
        result = 31 * result + apkSize.hashCode()
        result = 31 * result + downloadUrl.hashCode()
        result = 31 * result + link.hashCode()
        result = 31 * result + highFragment.hashCode()
        return result
    }
}
