/*
 * Lets the user pick one of two theme modes, shown as image cards in a two-column leanback grid.
 * The starting choice comes from SettingsDataStore.isSimpleVer(). That card is highlighted and
 * gets default focus. Clicking a card stores its drawable in selectRes, whose setter keeps
 * isSimpleVer in step, and then finishes the activity. The overridden finish() passes isSimpleVer
 * to App, so every finish() call applies the current mode, even an unchanged one.
 */
package com.cytavel.launcher.settings

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.leanback.widget.VerticalGridView
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.lib.brv.leanback.RvalPresenter
import com.cytavel.lib.brv.leanback.getRval
import com.cytavel.lib.brv.leanback.rvalSingle
import com.velnera.uicompat.scale.ScaleCalculator

class ThemeModeSettingActivity : CoroutineActivity() {

    /**
     * The chosen card is tracked by its drawable id, and the mini drawable means the simple
     * version. The setter runs only on later assignments, not for this initial value.
     */
    private var selectRes = if (SettingsDataStore.isSimpleVer()) R.drawable.img_theme_mode_mini else R.drawable.img_theme_mode_normal
        set(value) {
            field = value
            isSimpleVer = value == R.drawable.img_theme_mode_mini
        }
    /**
     * Declared after selectRes, so its initializer reads the value already set there and covers
     * the initial case the setter skips.
     */
    private var isSimpleVer: Boolean = selectRes == R.drawable.img_theme_mode_mini
    private lateinit var gridView: VerticalGridView
    private lateinit var allMode: Collection<ThemeModeBean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_mode_setting)
        gridView = findViewById(R.id.gridView)
        gridView.setNumColumns(2)
        // List order fixes the grid positions: normal is at 0 and mini is at 1.
        allMode = arrayOf(
            ThemeModeBean(R.drawable.img_theme_mode_normal, getString(R.string.overlay_menu_mcchanghui)),
            ThemeModeBean(R.drawable.img_theme_mode_mini, getString(R.string.overlay_menu_mcjianjie))
        ).asList()
        val imgW = ScaleCalculator.getInstance().scaleWidth(744)
        val imgH = ScaleCalculator.getInstance().scaleHeight(418)
        val imgMargin = ScaleCalculator.getInstance().scaleHeight(10)
        val indSize = ScaleCalculator.getInstance().scaleHeight(80)
        val btnWidth = ScaleCalculator.getInstance().scaleWidth(264)
        val btnHeight = ScaleCalculator.getInstance().scaleHeight(96)
        val btnMarginTop = ScaleCalculator.getInstance().scaleHeight(80)
        gridView.setGravity(Gravity.CENTER)
        gridView.rvalSingle(RvalPresenter(R.layout.item_theme_mode).apply {
            // Focus starts on the current mode's card. For example, a simple-version setting
            // matches the mini drawable and gives position 1.
            setDefaultFocusedAdapterPosition(allMode.indexOfFirst { it.imageRes == selectRes })
            itemCreated {
                (it.getView<View>(R.id.image).layoutParams as ViewGroup.MarginLayoutParams).run {
                    width = imgW
                    height = imgH
                    setMargins(imgMargin, imgMargin, imgMargin, imgMargin)
                    // Assigning the params back is what makes the view apply the edited size and
                    // margins.
                    it.getView<View>(R.id.image).layoutParams = this
                }
                (it.getView<View>(R.id.selectIndicator).layoutParams as ViewGroup.MarginLayoutParams).run {
                    // With the unscaled values 80 and 10, the indicator is 80 square and its top
                    // margin becomes -(40 - 10) = -30.
                    width = indSize
                    height = indSize
                    // Pull the indicator up so it overlaps the image's top edge
                    topMargin = -(indSize / 2 - imgMargin)
                    it.getView<View>(R.id.selectIndicator).layoutParams = this
                }
                (it.getView<View>(R.id.button).layoutParams as ViewGroup.MarginLayoutParams).run {
                    width = btnWidth
                    height = btnHeight
                    topMargin = btnMarginTop
                    it.getView<View>(R.id.button).layoutParams = this
                }
            }
            itemBind { it ->
                val item = it.model as ThemeModeBean
                // The indicator marks the mode that was active when the screen opened, because a
                // click closes the activity right away.
                it.getView<View>(R.id.selectIndicator).isSelected = item.imageRes == selectRes
                it.getView<ImageView>(R.id.image).setImageResource(item.imageRes)
                it.setText(R.id.button, item.name)
            }
            itemClick { it, _ ->
                val item = it.model as ThemeModeBean
                // Going through the setter updates isSimpleVer before finish() reads it.
                selectRes = item.imageRes
                finish()
            }
        })
        gridView.getRval<ThemeModeBean>().setItems(allMode as List<ThemeModeBean>)
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish() and uses whatever isSimpleVer holds at that moment.
        App.getInstance().changeThemeMode(isSimpleVer)
    }
}
