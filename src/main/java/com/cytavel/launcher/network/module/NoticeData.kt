/*
 * Describes a notice with its content, range, position and speed, plus mutable start and end times
 * and a times count that defaults to 1.
 */
package com.cytavel.launcher.network.module

data class NoticeData(
        val content: String?, //内容
        val range: Int,
        val position: Int, //出现的位置
        val speed: Int,   //滚动速度
        var startTime: Long = 0,
        var endTime: Long = 0,
        var times: Int = 1
) {
    // startTime and endTime take no part in equality
    override fun equals(other: Any?): Boolean {
        return other is NoticeData && content == other.content && range == other.range
                && position == other.position && speed == other.speed && times == other.times
    }

    override fun hashCode(): Int {
        // Combines content, range, position and speed with factor 31, counting null content as 0;
        // times is left out, so objects that are equal still hash alike.
        return (((content?.hashCode() ?: 0) * 31 + range) * 31 + position) * 31 + speed
    }
}
