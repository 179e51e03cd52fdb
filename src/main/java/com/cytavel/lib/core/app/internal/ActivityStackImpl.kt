package com.cytavel.lib.core.app.internal

import android.app.Activity
import com.cytavel.lib.core.app.ActivityStack
import java.util.Stack

/**
 * Activity Stack is a set of activities saved in Stack. It provides functions
 * to add, remove reference of activity in the Stack.
 *
 */
internal class ActivityStackImpl : ActivityStack {

    private val mStack = Stack<Activity>()

    override val size: Int
        get() = mStack.size

    /**
     * 新增一个元素
     *
     * @param activity 元素
     */
    @Synchronized
    override fun add(activity: Activity) {
        mStack.add(activity)
    }

    /**
     * 移除一个元素
     *
     * @param activity 元素
     */
    @Synchronized
    override fun remove(activity: Activity) {
        mStack.remove(activity)
    }

    /**
     * 获得一个 {@link Activity}
     *
     * @param cls Activity 的类
     * @return {@link Activity}
     */
    override operator fun get(cls: Class<out Activity>): Activity? {
        // Matches the exact class only, so subclasses are not found. Returns the earliest added
        // match.
        return mStack.firstOrNull { it.javaClass == cls }
    }

    override fun getCurrent(): Activity? {
        // The top is the most recently added activity. An empty stack gives null.
        return if (mStack.size == 0) null else mStack.lastElement()
    }

    /**
     * finish指定Activity
     *
     * @param activity
     */
    override fun finish(activity: Activity) {
        finishInternal(activity)
        remove(activity)
    }

    /**
     * 关闭所有Activity
     */
    override fun finishAll() {
        // Every activity is finished before the whole stack is emptied at once.
        for (activity in mStack) {
            finishInternal(activity)
        }
        clear()
    }

    override fun clear() {
        mStack.clear()
    }

    private fun finishInternal(activity: Activity) {
        // Activities already finishing are skipped, so finish is not called twice.
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
}
