/*
 * Layout wrapping a loading indicator found by id custom_loading; start and stop show or hide the
 * indicator and switch this view between visible and invisible.
 */
package com.cytavel.launcher.ui.indicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.cytavel.launcher.R
import com.velnera.uicompat.scale.ScaleLinearLayout

/**
 * 菊花view
 *
 */
class LoadingView : ScaleLinearLayout {

    private var loadingView: AVLoadingIndicatorView? = findViewById(R.id.custom_loading)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs)

    fun stopLoading() {

        // Looked up again on each call because the property initializer runs during construction,
        // possibly before children exist; if still missing, nothing changes.
        loadingView = findViewById(R.id.custom_loading)

        if (loadingView != null) {
            loadingView!!.hide();
            visibility = View.INVISIBLE
        }
    }

    fun startLoading() {

        loadingView = findViewById(R.id.custom_loading)
        if (loadingView != null) {
            loadingView!!.show();
            visibility = View.VISIBLE
        }
    }
}
