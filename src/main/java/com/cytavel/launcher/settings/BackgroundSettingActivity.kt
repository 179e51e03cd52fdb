/*
 * Shows a fixed set of wallpaper drawables in a three-column leanback grid and marks the one
 * currently stored; clicking a cell stores it and closes the screen. The stored value lives under
 * one of two settings keys, chosen by the simple-version flag read when the activity is built.
 * Every change goes through set(), which updates selectRes and persists it together. onCreate
 * loads the stored value before building the presenter, because default focus and the selection
 * mark are both derived from selectRes.
 */
package com.cytavel.launcher.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.VerticalGridView
import com.bumptech.glide.Glide
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.lib.brv.leanback.RvalPresenter
import com.cytavel.lib.brv.leanback.getRval
import com.cytavel.lib.brv.leanback.rvalSingle
import com.cytavel.lib.util.toHighLight
import com.cytavel.lib.util.updateSize
import com.velnera.uicompat.scale.ScaleCalculator
import java.util.Locale

class BackgroundSettingActivity : CoroutineActivity() {

    private lateinit var gridView: VerticalGridView

    /**
     * Drawable resource id of the chosen background, not a grid position; 0 until onCreate loads
     * the stored value.
     */
    private var selectRes = 0

    /**
     * Read once at construction; it decides whether the Mini or the Main key is read and written
     * for the rest of this activity.
     */
    private val isSampleVer = SettingsDataStore.isSimpleVer()


    /**
     * List order sets the adapter positions, so indexOf on a resource id gives its cell position
     * in the grid.
     */
    private val allRes = listOf(
        R.drawable.home_window_bg1,
        R.drawable.home_window_bg9,
        R.drawable.home_window_bg10,
        R.drawable.home_window_bg11,
        R.drawable.home_window_bg14,
        R.drawable.home_window_bg16,
        R.drawable.home_window_bg27,
        R.drawable.home_window_bg29,
        R.drawable.home_window_bg30,
        R.drawable.home_window_bg33,
        R.drawable.home_window_bg36,
        R.drawable.home_window_bg38
    )

    /**
     * Keeps the in-memory selection and the persisted setting in step; callers should not assign
     * selectRes directly.
     */
    private fun set(new: Int) {
        selectRes = new
        if (isSampleVer) {
            SettingsDataStore.setHomeWindowBackgroundResMini(selectRes)
        } else {
            SettingsDataStore.setHomeWindowBackgroundResMain(selectRes)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background_setting)

        val locale: Locale = resources.configuration.locale
        // The hint text is picked by UI language; toHighLight gets the highlight colour and the
        // bracketed key label to emphasise.
        if ("en" == locale.language) {
            findViewById<TextView>(R.id.tipText).text =
                "Press【Enter】set as background".toHighLight(
                    ContextCompat.getColor(App.instance, R.color.text_color_highlight_primary), "【Enter】"
                )
        } else {
            findViewById<TextView>(R.id.tipText).text =
                "按【确定键】设置为背景".toHighLight(
                    ContextCompat.getColor(App.instance, R.color.text_color_highlight_primary), "【确定键】"
                )
        }
        gridView = findViewById<VerticalGridView>(R.id.gridView)
        gridView.setNumColumns(3)

        // Passing the loaded value through set() also writes it back under the same key; this must
        // run before the presenter below reads selectRes.
        if (isSampleVer) {
            set(SettingsDataStore.getHomeWindowBackgroundResMini())
        } else {
            set(SettingsDataStore.getHomeWindowBackgroundResMain())
        }

        // Cell and icon sizes are design pixels scaled to the screen, for example a 528 by 298
        // cell; Glide decodes at the same size.
        val wPx = ScaleCalculator.getInstance().scaleWidth(528)
        val hPx = ScaleCalculator.getInstance().scaleHeight(298)
        val itemDecorationPx = ScaleCalculator.getInstance().scaleWidth(48)

        val selectIconSize = ScaleCalculator.getInstance().scaleWidth(42)

        gridView.setItemSpacing(itemDecorationPx)

        gridView.rvalSingle<Int>(
            RvalPresenter(R.layout.item_image_select).apply {

                // indexOf returns -1 when the stored id is not one of allRes.
                setDefaultFocusedAdapterPosition(allRes.indexOf(selectRes))


                itemCreated {
                    view.updateSize(wPx, hPx)
                    getView<View>(R.id.im_select)
                        .updateSize(selectIconSize, selectIconSize)
                }

                itemBind {
                    val res = getModel<Int>()
                    // Only the cell whose resource equals selectRes shows the selection mark.
                    getView<View>(R.id.im_select).isSelected = res == selectRes

                    getView<ImageView>(R.id.im_image).let {
                        Glide.with(it)
                            .load(res)
                            .override(wPx, hPx)
                            .into(it)
                    }
                }

                itemClick {
                    val res = getModel<Int>()
                    // Captures the previous resource id before set() replaces it; it is turned
                    // into a grid position below.
                    val oldIndex = selectRes
                    set(res)

                    getView<View>(R.id.im_select).isSelected = true

                    val oldPosition = allRes.indexOf(oldIndex)

                    // Rebinding the old cell clears its mark, because its resource no longer
                    // equals the new selectRes.
                    gridView.getRval().notifyItemChanged(oldPosition)

                    // The screen closes right after a choice, so only one selection is made per
                    // visit.
                    finish()
                }
            }
        )

        // Items are supplied only after the presenter is attached.
        gridView.getRval()
            .setItems(allRes)
    }
}
