/*
 * Turns each direct child of the inflated search_num_root layout into a keypad key and forwards
 * its events to a SearchNumCallback. The init block builds one click listener, one key listener
 * and one focus listener, and shares them across all children. A click passes the key's text to
 * clickNum. Left or right presses on certain tagged keys go to callKeyLeft or callKeyRight.
 */
package com.cytavel.launcher.ui.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.search.it.SearchNumCallback
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class SearchNumView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private val root: RelativeLayout

    /**
     * While this is null, clicks reach only the tracker and no D-pad press is consumed.
     */
    private var callback: SearchNumCallback? = null

    init {
        inflate(context, R.layout.view_search_num, this)
        root = findViewById(R.id.search_num_root)

        val onClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                // The value sent is the key's displayed text, not its tag; children that are not
                // TextViews send nothing.
                if (v is TextView) {
                    val text = v.text.toString()
                    callback?.clickNum(text)
                }
            }
        }

        val onKeyListener = object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // A child whose tag is not a String never consumes a key, so focus moves by the
                // default search.
                if (v.tag is String) {
                    if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                        if (callback != null) {
                            val tag: String = v.tag as String
                            // Only keys tagged A, G, M, S, Y or 5 hand a left press to the
                            // callback; a left press on the key tagged B returns false and focus
                            // moves normally.
                            if (TextUtils.equals("A", tag) || TextUtils.equals("G", tag)
                                    || TextUtils.equals("M", tag) || TextUtils.equals("S", tag)
                                    || TextUtils.equals("Y", tag) || TextUtils.equals("5", tag)) {
                                callback?.callKeyLeft()
                                return true
                            }
                        }
                    }
                    if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                        if (callback != null) {
                            val tag: String = v.tag as String
                            // Right presses are handed over only on keys tagged F, L, R, X, 4 or
                            // 0.
                            if (TextUtils.equals("F", tag) || TextUtils.equals("L", tag)
                                    || TextUtils.equals("R", tag) || TextUtils.equals("X", tag)
                                    || TextUtils.equals("4", tag) || TextUtils.equals("0", tag)) {
                                callback?.callKeyRight()
                                return true
                            }
                        }
                    }
                }
                return false
            }
        }
        val onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            Tracker.onFocusChange(v, hasFocus)
            // Focused keys scale to 1.056 and get a focus drawable sized by scaleWidth(10);
            // unfocused keys return to 1.0 on a black_0 background.
            AnimateUtils.scaleView(v, if (hasFocus) 1.056f else 1.0f)
            if (hasFocus) {
                v.background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10), 0xFF2766E4.toInt(), 0xFF2766E4.toInt())
            } else {
                v.setBackgroundColor(resources.getColor(R.color.black_0))
            }


            if (v is TextView) {
                val color = if (hasFocus) Color.WHITE else v.context.resources.getColor(R.color.white_70)
                v.setTextColor(color)
            }

        }
        val count = root.childCount
        // Only direct children are wired; views nested inside a child get no listeners or focus
        // flags.
        for (i in 0 until count) {
            val child: View = root.getChildAt(i)
            child.isFocusable = true
            child.isFocusableInTouchMode = true
            child.isClickable = true
            child.setOnClickListener(onClickListener)
            child.setOnKeyListener(onKeyListener)
            child.onFocusChangeListener = onFocusChangeListener
        }
    }

    fun requestFocusO() {
        findViewById<View>(R.id.search_num_o).requestFocus()
    }

    fun setCallback(callback: SearchNumCallback?) {
        this.callback = callback
    }


}
