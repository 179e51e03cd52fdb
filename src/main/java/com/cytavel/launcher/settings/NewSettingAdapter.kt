/*
 * Supplies a leanback-based list adapter for a settings screen, where each SettingItemData row is
 * drawn by a presenter chosen from its numeric type. TypeSettingPresenter maps the type to a
 * presenter. The plain presenters inflate a layout at a fixed scaled height, and only the
 * subtitle, rounded-edge and setting presenters copy anything from the item. SettingPresenter is
 * an inner class so it can read mCleanCache, the one piece of adapter state; setClickCache sets
 * it, and it decides the content text of cache-clearing rows at bind time. Focus changes on a
 * setting row swap its background drawable.
 */
package com.cytavel.launcher.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.network.module.SettingItemData
import com.cytavel.tvcore.recyclerview.ItemTypeListAdapter
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class NewSettingAdapter : ItemTypeListAdapter() {
    /**
     * Read by SettingPresenter on each bind, and only rows whose funType is 7 look at it.
     */
    var mCleanCache: Boolean=false


    init {
        setNeedFocus(false)
    }

    override fun createPresenter(): PresenterSelector {
        return TypeSettingPresenter()
    }
	
	//clean cache
    fun setClickCache(setClickCache: Boolean) {
        // Only stores the flag and triggers no rebind, so rows already on screen keep their text
        // until they are bound again.
        mCleanCache = setClickCache
    }

    inner class TypeSettingPresenter : PresenterSelector() {
        // item types: 1 title, 2 setting, 3 subtitle, 4/5 rounded top/bottom, 6 empty, 7 top empty
        override fun getPresenter(item: Any): Presenter? {
            // Stays null when the item is not a SettingItemData or its type is outside 1 to 7, so
            // such items get no presenter. Each call builds a new presenter instance.
            var presenter: Presenter? = null
            if (item is SettingItemData) {
                if (item.type==1) {
                    presenter = TitlePresenter()
                } else if (item.type==2) {
                    presenter=SettingPresenter()
                } else if (item.type==3){
					presenter=SubTitlePresenter()
				} else if (item.type == 4
						|| item.type == 5) {
                    // Types 4 and 5 share one presenter; its onBindViewHolder picks the top or
                    // bottom drawable from the type.
                    presenter = TopRadiousPresenter()
                } else if (item.type == 6) {
                    presenter = EmptyPresenter()
                } else if (item.type == 7) {
                    presenter = TopEmptyPresenter()
                }

            }
            return presenter
        }

    }

    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean) {

    }

    class TitlePresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // Inflating with a null root drops the layout's own root layout params, so the next
            // line sets width and height explicitly. Every presenter here follows the same
            // pattern.
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_new_setting_title, null)
            // Full width, with height from ScaleCalculator for 208; this row binds nothing, so its
            // whole content comes from the layout.
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScaleCalculator.getInstance().scaleHeight(208))
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {


        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }

    }

    class TopRadiousPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_setting_top_bg, null)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScaleCalculator.getInstance().scaleHeight(20))
            return TopRadiusHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if(item is SettingItemData){
                val holder = viewHolder as TopRadiusHolder
                // Type 4 gets the top drawable and type 5 the bottom one; any other type leaves
                // the inflated background unchanged.
                when(item.type){
                    4->{
                        holder.flParent.setBackgroundResource(R.drawable.top_bg)
                    }
                    5->{
                        holder.flParent.setBackgroundResource(R.drawable.bottom_bg)
                    }

                }
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }

    }


    class EmptyPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_setting_empty, null)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScaleCalculator.getInstance().scaleHeight(40))
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {

        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }


    }

    class TopEmptyPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_setting_top_empty, null)
            // Differs from EmptyPresenter only in layout and height, 20 here against 40 there.
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScaleCalculator.getInstance().scaleHeight(20))
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {

        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }


    }

    class SubTitlePresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_new_setting_subtitle, null)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScaleCalculator.getInstance().scaleHeight(80))
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if(item is SettingItemData){
                // Looks the TextView up on every bind instead of caching it in a holder. A null
                // holder or a missing view turns the assignment into a no-op through the safe
                // calls.
                val title=viewHolder?.view?.findViewById<TextView>(R.id.tv_title)
                title?.text=item.title
            }

        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }

    }


    inner class SettingPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_new_setting, null)
            // Unlike the other rows, width is fixed from ScaleCalculator for 1432 instead of
            // matching the parent.
            view.layoutParams = ViewGroup.LayoutParams(ScaleCalculator.getInstance().scaleWidth(1432), ScaleCalculator.getInstance().scaleHeight(120))
            return SettingViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder != null) {
                if(item==null){
                    return
                }
                // The cast comes before any type check; it holds because this presenter's holders
                // always come from its own onCreateViewHolder.
                val holder = viewHolder as SettingViewHolder
				if(item is SettingItemData){
				// Resets the unfocused background on each bind, so a recycled holder does not keep
				// the focused colors of its previous row. Both color arguments are the same value.
				holder.llItem.background= ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10), 0x08ffffff, 0x08ffffff)
                holder.itemIcon.setImageResource(item.icon)
                holder.itemTitle.text = item.title
				// Example: after setClickCache(true), a row with funType 7 shows the fixed
				// completion literal instead of subTitle. Rows with any other funType, and every
				// row while the flag is false, show subTitle.
				if(mCleanCache && item.funType == 7){
					holder.itemContent.text = "清理完成"
				}else{
					holder.itemContent.text = item.subTitle
				}
				}
                // Attached even when the item is not a SettingItemData, and each bind replaces the
                // previous listener. The focus change is passed to Tracker before the background
                // is swapped.
                holder.view.onFocusChangeListener = View.OnFocusChangeListener { view, isFocus ->
                    Tracker.onFocusChange(view, isFocus)
					if (isFocus) {
						// Hex literals above 0x7fffffff are Long in Kotlin, hence toInt();
						// 0x08ffffff already fits in Int and needs no conversion.
						holder.llItem.background= ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10), 0xff1a6bf9.toInt(), 0xff1aabf9.toInt())
					} else {
						holder.llItem.background= ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(10), 0x08ffffff, 0x08ffffff)
					}
				}
			}
		}

		override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

		}
	}

	class SettingViewHolder(view: View) : Presenter.ViewHolder(view) {
		/**
		 * Views are found once per holder through the R class of the com.velnera.zhuomian package,
		 * not the launcher R used for the layouts, so these ids must exist there.
		 */
		val itemIcon: ImageView=view.findViewById<ImageView>(com.velnera.zhuomian.R.id.imIcon)
		val itemTitle: TextView=view.findViewById<TextView>(com.velnera.zhuomian.R.id.tvName)
		val imRight: ImageView=view.findViewById<ImageView>(com.velnera.zhuomian.R.id.imRight)
		val itemContent: TextView=view.findViewById<TextView>(com.velnera.zhuomian.R.id.tvSubName)
		val llItem: LinearLayout=view.findViewById<LinearLayout>(com.velnera.zhuomian.R.id.ll_item)
	}

	class TopRadiusHolder(view: View) : Presenter.ViewHolder(view) {
		/**
		 * Found once at creation; TopRadiousPresenter only changes its background.
		 */
		var flParent: FrameLayout=view.findViewById<FrameLayout>(com.velnera.zhuomian.R.id.fl_parent)
		
	}
}
