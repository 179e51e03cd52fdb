package com.cytavel.lib.core.app

import android.app.Activity

/**
 * Activity Stack is a set of activities saved in Stack. It provides functions
 * to add, remove reference of activity in the Stack.
 *
 */
interface ActivityStack {

    /**
     * 数量
     */
    val size: Int

    /**
     * 新增一个元素
     * @param activity 元素
     */
    fun add(activity: Activity)

    /**
     * 移除一个元素
     * @param activity 元素
     */
    fun remove(activity: Activity)

    /**
     * 获得一个 [Activity]
     * @param cls Activity 的类
     * @return [Activity]
     */
    operator fun get(cls: Class<out Activity>): Activity?

    /**
     * 获取栈顶的Activity
     * @return 栈顶 activity
     */
    fun getCurrent(): Activity?

    /**
     * finish指定Activity
     * @param activity
     */
    fun finish(activity: Activity)

    /**
     * 关闭所有Activity
     */
    fun finishAll()

    /**
     * 清空 ActivityStack
     */
    fun clear()
}
