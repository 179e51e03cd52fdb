/*
 * Chooses between two presenters for CleanPoint items: a plain group row, or a group row with a
 * nested child list, picked by displayChildren. Both bind the name, formatted size and check state
 * in the same way, and both toggle the model's selection on click. The parent presenter gives each
 * view holder its own child RecyclerView, set up by the activity. On a payload update it refreshes
 * either one child row or the whole child list.
 */
package com.cytavel.system.cleaner

import android.view.View
import androidx.core.view.isVisible
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.recyclerview.widget.RecyclerView
import com.cytavel.lib.brv.leanback.RvalPresenter
import com.cytavel.lib.brv.leanback.RvalViewHolder
import com.cytavel.lib.brv.leanback.getRval
import com.cytavel.lib.brv.leanback.rvalSingle
import com.cytavel.lib.util.updateHeight
import com.cytavel.tvcore.R

class ListPresenterSelector(
    private val listSetup: ListViewSetup,
    val itemHeight: Int,
    val itemHPadding: Int
) : PresenterSelector() {

    /**
     * Shared click handler that inverts the group model's selection; the clicked view is ignored,
     * and a model that is not a CleanPoint fails the cast.
     */
    val itemClickField: (RvalViewHolder, View) -> Unit = { holder, _ ->
        (holder.model as CleanPoint).also {
            it.setSelected(!it.isSelected)
        }
    }

    val singleGroupPresenter: RvalPresenter = RvalPresenter().apply {
        // 创建ViewHolder
        itemCreate {
            RvalViewHolder(
                it,
                R.layout.cleanup_item_group,
                false
            ).also {
                it.view.apply {
                    // The fixed height is applied only to plain group rows; the parent layout's
                    // height is not changed.
                    updateHeight(itemHeight)
                    setPadding(itemHPadding, paddingTop, itemHPadding, paddingBottom)
                }
            }
        }
        // 绑定ViewHolder数据
        itemBind(this@ListPresenterSelector::bindHolderBaseInfo)
        // 绑定单击事件
        itemClick(itemClickField)
    }

    private fun bindHolderBaseInfo(holder: RvalViewHolder) {
        (holder.model as CleanPoint).also { model ->
            holder.setText(R.id.nameView, model.name)
            holder.setText(R.id.sizeView, model.sizeFormatted)
            // Check state is shown through the view's selected flag, so the layout's state
            // drawables decide the look.
            holder.getView<View>(R.id.checkStateView).isSelected = model.isSelected
        }
    }

    /**
     * Both branches set the items, so an empty list also clears stale children from a recycled
     * holder before the list is hidden.
     */
    private val updateChildren: (RvalViewHolder, List<CleanPointCeil>) -> Unit = { holder, item ->
        if (item.isNotEmpty()) {
            holder.getView<RecyclerView>(R.id.childListView)
                .also {
                    it.getRval().setItems(item)
                    it.isVisible = true
                }
        } else {
            holder.getView<RecyclerView>(R.id.childListView)
                .also {
                    it.getRval().setItems(item)
                    it.isVisible = false
                }
        }
    }

    val parentGroupPresenter: RvalPresenter = RvalPresenter().apply {
        // 创建ViewHolder
        itemCreate {
            RvalViewHolder(
                it,
                R.layout.cleanup_item_group_with_children,
                false
            ).also {
                // The child presenter and adapter are created once per view holder, so each bind
                // only swaps the child items.
                it.getView<RecyclerView>(R.id.childListView).also { childListView ->
                    val childPresenter = RvalPresenter()
                    listSetup.activity.setupChildPresenter(childPresenter)
                    childListView.rvalSingle(childPresenter)
                }
                it.getView<View>(R.id.groupHeader).apply {
                    setPadding(itemHPadding, paddingTop, itemHPadding, paddingBottom)
                }
            }
        }
        // 绑定ViewHolder数据
        itemBind {
            (this.model as CleanPoint).also { model ->
                bindHolderBaseInfo(this)
                setVisibleOrNot(R.id.divider, model.ceils.isNotEmpty())
                updateChildren(this, model.ceils)
            }
        }
        // 局部刷新：负载为子项时只刷新该子项
        itemBindPayloads { payloads ->
            (this.model as CleanPoint).also { model ->
                bindHolderBaseInfo(this)
                setVisibleOrNot(R.id.divider, model.ceils.isNotEmpty())
                // Only the first payload is examined; any payload that is not a CleanPointCeil
                // falls back to a full child refresh.
                val cCeil = payloads?.firstOrNull() as? CleanPointCeil
                if (cCeil == null) {
                    updateChildren(this, model.ceils)
                } else {
                    getView<RecyclerView>(R.id.childListView).getRval().also {
                        val indexOf = it.indexOf(cCeil)
                        // If the child is not in the current child list, for example because the
                        // list changed, the whole list is rebound; otherwise only that child row
                        // is notified, with a Unit payload.
                        if (indexOf >= 0) {
                            it.notifyItemChanged(indexOf, Unit)
                        } else {
                            updateChildren(this, model.ceils)
                        }
                    }
                }
            }
        }
        // 绑定单击事件
        itemClick(itemClickField)

        // Clicks on the header area toggle the group selection just like a click on the whole
        // item.
        itemChildClick(R.id.groupHeader, itemClickField)
    }

    /**
     * Built once from the two fixed presenter instances and returned as is by getPresenters.
     */
    private val presenters = arrayOf<Presenter>(singleGroupPresenter, parentGroupPresenter)

    @Throws(RuntimeException::class)
    override fun getPresenter(item: Any?): Presenter {
        return when (item) {
            // Null and any non-CleanPoint item throw; a CleanPoint with displayChildren true gets
            // the parent presenter, otherwise the plain one.
            !is CleanPoint -> throw RuntimeException("不支持的数据类型$item")
            else -> if (item.displayChildren) parentGroupPresenter else singleGroupPresenter
        }
    }

    override fun getPresenters(): Array<Presenter> = presenters
}
