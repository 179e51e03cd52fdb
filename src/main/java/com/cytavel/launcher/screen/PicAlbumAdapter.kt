/*
 * Binds BannerAdPic slides into item_album_pic pages for the banner and loads the image with
 * Glide. A local file is used if it still exists; otherwise the network URL is used. With neither
 * available nothing is loaded, so a reused page keeps its previous image.
 */
package com.cytavel.launcher.screen

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.widget.ImageView

import com.cytavel.launcher.R
import com.cytavel.launcher.global.GlideApp
import com.cytavel.launcher.global.GlideRequest
import com.cytavel.launcher.network.module.BannerAdPic
import com.cytavel.tvcore.banner.bannerview.BaseBannerAdapter
import com.cytavel.tvcore.banner.bannerview.BaseViewHolder

class PicAlbumAdapter(private val mContext: Context) : BaseBannerAdapter<BannerAdPic>() {

    override fun bindData(holder: BaseViewHolder<BannerAdPic>, data: BannerAdPic, position: Int, pageSize: Int) {
        val imImage: ImageView? = holder.findViewById(R.id.im_image)
        // The existence check lets a file that has since been deleted fall back to netImageUrl.
        if (data.file != null && data.file!!.exists() ) {
            GlideApp.with(mContext).load(data.file).into(imImage!!)
        } else if (!TextUtils.isEmpty(data.netImageUrl)){
            val glideRequest: GlideRequest<Drawable> =
                GlideApp.with(mContext).load(data.netImageUrl)
            // Throws if the layout has no im_image, as the file branch does.
            glideRequest.into(imImage!!)
        }

    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_album_pic
    }
}
