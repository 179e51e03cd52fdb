/*
 * Holds one row of a settings list: type takes one of the ITEM_TYPE_* values below, icon is an
 * Int, and funType is 0 unless a caller passes one.
 */
package com.cytavel.launcher.network.module

data class SettingItemData(val type: Int, val title: String, val subTitle: String, val icon: Int, val funType: Int = 0) {
    companion object {
        const val ITEM_TYPE_TITLE = 1  //标题项

        const val ITEM_TYPE_SETTING_ITEM = 2 //设置选项

        const val ITEM_TYPE_SUB_TITLE = 3 //小标题

        const val ITEM_TYPE_BLOCK_TOP = 4 //标题上面块高度

        const val ITEM_TYPE_BLOCK_BOTTOM = 5 //标题下面块高度

        const val ITEM_TYPE_BLANK = 6  //空白高度
    }
}
