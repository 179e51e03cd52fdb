/*
 * Fragment base that can keep one inflated view across view-destroy cycles and gives subclasses
 * two hooks: createContentView to build a view when no layout id was given, and initView for
 * setup. onCreateView reuses the cached view after detaching it from any old parent. onViewCreated
 * gates initView with a flag. onDestroyView either detaches the cached view or drops it.
 * Visibility and lifecycle callbacks also forward to the applog Tracker before calling super.
 */
package com.cytavel.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import com.bytedance.applog.tracker.Tracker

open class BaseFragment : Fragment {

    /**
     * Holds the view kept between onDestroyView and the next onCreateView when caching is on; null
     * until the first view is created.
     */
    private var contentView: View? = null

    private var hasCallInitView = false

    /**
     * Default for getViewCacheable; because it is a val, subclasses can change caching only by
     * overriding the getter.
     */
    private val viewCacheable = true

    constructor() : super()

    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    protected open fun getViewCacheable(): Boolean {
        return viewCacheable
    }

    protected fun getContentView(): View? {
        return contentView
    }

    /**
     * Final so the caching rule can't be bypassed; subclasses supply views through the constructor
     * layout id or createContentView instead.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (getViewCacheable()) {
            if (contentView != null) {
                // A cached view may still be attached to the previous container, and a View can
                // have only one parent, so it is detached before being returned again.
                val parent = contentView?.parent as? ViewGroup
                parent?.removeView(contentView)
                contentView
            } else {
                contentView = createContentViewInternal(inflater, container, savedInstanceState)
                contentView
            }
        } else {
            createContentViewInternal(inflater, container, savedInstanceState)
        }
    }

    /**
     * The Fragment's own onCreateView inflates the layout id given to the constructor; if none was
     * given it returns null, and createContentView is used.
     */
    private fun createContentViewInternal(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
                ?: createContentView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView runs only once for a cached view, and again for every newly created view when
        // caching is off.
        if (!hasCallInitView || !getViewCacheable()) {
            hasCallInitView = true
            initView(view, savedInstanceState)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With caching on, the view is kept for reuse but detached from its parent; with caching
        // off, the reference is cleared.
        if (getViewCacheable()) {
            (contentView?.parent as? ViewGroup)?.removeView(contentView)
        } else {
            contentView = null
        }
    }

    protected fun finish() {
        activity?.finish()
    }

    //Region managed

    protected open fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return null
    }

    protected open fun initView(view: View, savedInstanceState: Bundle?) {
    }
    //endregion

    //region 埋点
    override fun onHiddenChanged(hidden: Boolean) {
        // Tracker is notified before super runs, in each of these callbacks.
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        Tracker.onPause(this)
        super.onPause()
    }

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }
    //endregion
}
