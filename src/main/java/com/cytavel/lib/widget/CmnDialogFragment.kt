/*
 * Shows a dialog from one layout holding a title, a message and up to two buttons. Each button is
 * a text paired with an optional handler, and a button with no handler just dismisses the dialog.
 * Texts set before the view exists are only stored, and onViewCreated applies them by assigning
 * them again through their setters. Texts set after that update the view at once. The companion's
 * new builds a ready instance with its message and callbacks, while an instance the system
 * re-creates through the no-argument constructor dismisses itself in onCreate.
 */
package com.cytavel.lib.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bytedance.applog.tracker.Tracker
import com.cytavel.tvcore.R

class CmnDialogFragment(
    private val positiveBtnPair: Pair<CharSequence, ((DialogFragment, View) -> Unit)?>,
    private val negativeBtnPair: Pair<CharSequence, ((DialogFragment, View) -> Unit)?>? = null,
    private val themeRes: Int = R.style.DialogTheme
) : DialogFragment() {
    /**
     * Handler for a button pair whose handler is null, so a bare text such as "OK" to null gives a
     * button that only closes the dialog.
     */
    private val defaultBtnClick: (DialogFragment, View) -> Unit = { dialog, _ ->
        dialog.dismiss()
    }

    var onViewCreateCallback: ((View) -> Unit)? = null

    var onDismissCallback: (() -> Unit)? = null

    /**
     * Null or empty hides the title view; before the view exists only the field is kept.
     */
    var title: CharSequence? = null
        set(value) {
            field = value
            view?.findViewById<TextView>(R.id.title)?.let {
                if (value.isNullOrEmpty()) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    it.text = value
                }
            }
        }

    /**
     * Same rules as title, applied to the message view.
     */
    var message: CharSequence? = null
        set(value) {
            field = value
            view?.findViewById<TextView>(R.id.message)?.let {
                if (value.isNullOrEmpty()) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    it.text = value
                }
            }
        }

    /** For the system, which makes a shown dialog anew after a configuration change; see onCreate. */
    constructor() : this("" to null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set before the dialog is built, which is why this happens in
        // onCreate.
        setStyle(STYLE_NORMAL, themeRes)
        // Made anew by the system (a configuration change or a restored process), it has lost its
        // texts and click handlers: it closes, and its screen shows it again when asked.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cmn_alert_dialog_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs before the buttons and texts are bound, so anything it sets on those views is
        // overwritten by the steps below.
        onViewCreateCallback?.invoke(view)
        bindButton(R.id.positiveBtn, positiveBtnPair)
        bindButton(R.id.negativeBtn, negativeBtnPair)

        // refresh texts
        message = message
        title = title
    }

    private fun bindButton(
        buttonId: Int,
        pair: Pair<CharSequence, ((DialogFragment, View) -> Unit)?>?
    ) {
        // Nothing happens if the layout has no view with this id, and a null pair hides the
        // button; the default null negativeBtnPair therefore gives a one-button dialog.
        view?.findViewById<TextView>(buttonId)?.also {
            pair?.also { (btnText, onClick) ->
                it.visibility = View.VISIBLE
                it.text = btnText
                // The handler receives this fragment and decides itself whether to dismiss; only
                // the default handler dismisses.
                it.setOnClickListener { view ->
                    Tracker.onClick(view)
                    (onClick ?: defaultBtnClick).invoke(this, view)
                }
            } ?: run {
                it.visibility = View.GONE
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }

    companion object {
        fun new(
            message: CharSequence,
            positiveBtnPair: Pair<CharSequence, ((DialogFragment, View) -> Unit)?>,
            negativeBtnPair: Pair<CharSequence, ((DialogFragment, View) -> Unit)?>? = null,
            themeRes: Int = R.style.DialogTheme,
            onViewCreated: ((View) -> Unit)? = null,
            onDismiss: (() -> Unit)? = null
        ): DialogFragment {
            // The view does not exist yet, so the message setter only stores the text, and title
            // stays null and hidden unless set later.
            return CmnDialogFragment(positiveBtnPair, negativeBtnPair, themeRes).also {
                it.message = message
                it.onViewCreateCallback = onViewCreated
                it.onDismissCallback = onDismiss
            }
        }
    }
}
