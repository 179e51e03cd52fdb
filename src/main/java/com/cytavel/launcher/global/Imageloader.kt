/*
 * Extension functions on ImageView load URLs through the generated Glide API, with placeholders
 * and optional bitmap transformations, and lazily built corner sizes, placeholder drawables and
 * transformation arrays back them. On first read, each corner size is taken from a dimension
 * resource and scaled by ScaleCalculator. The placeholders and transformation arrays are built
 * from those sizes, so the App instance must be ready when any of them is first read. The rounded
 * helpers spread a shared CenterCrop plus RoundedCorners array into the vararg load overloads.
 * Those overloads build a request, add a placeholder, apply any transformations and call into.
 * This file and the logging file share the multifile facade GlobalsKt, so Java callers see them as
 * one class.
 */
@file:JvmName("GlobalsKt")
@file:JvmMultifileClass

package com.cytavel.launcher.global

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.lib.core.graphics.RoundedRectShapeDrawable
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * Default placeholder resource used as the default argument of several loaders; its setter is
 * private, so only this file can reassign it.
 */
var imagePlaceHolderRes: Int = R.drawable.bg_image_default
    private set

val IMAGE_CORNER_SIZE: Int by lazy {
    ScaleCalculator.getInstance().scaleHeight(
        App.getInstance().resources.getDimensionPixelSize(R.dimen.image_corner_size)
    )
}

val ROUNDED_IMAGE_PLACEHOLDER_DRAWABLE: Drawable by lazy {
    ImagePlaceHoler(IMAGE_CORNER_SIZE)
}

/**
 * One array is shared by every rounded-image load; CenterCrop comes first, so the corners are cut
 * on the already cropped bitmap.
 */
val ROUNDED_IMAGE_TRANS: Array<out Transformation<Bitmap>> by lazy {
    arrayOf<BitmapTransformation>(CenterCrop(), RoundedCorners(IMAGE_CORNER_SIZE))
}

val ICON_CORNER_SIZE: Int by lazy {
    ScaleCalculator.getInstance().scaleHeight(
        App.getInstance().resources.getDimensionPixelSize(R.dimen.icon_corner_size)
    )
}

//圆角icon占位符
val ROUNDED_ICON_PLACEHOLDER: Drawable by lazy {
    ImagePlaceHoler(ICON_CORNER_SIZE)
}

val ROUNDED_ICON_TRANS: Array<out Transformation<Bitmap>> by lazy {
    arrayOf<BitmapTransformation>(CenterCrop(), RoundedCorners(ICON_CORNER_SIZE))
}

@JvmOverloads
fun ImageView.loadRoundedIcon(
    url: String?,
    placeHolder: Drawable? = ROUNDED_ICON_PLACEHOLDER
) {
    load(url, placeHolder, *ROUNDED_ICON_TRANS)
}

/**
 * 加载默认图片或者本地定义图片，取消Glide加载
 *
 * @param res 图片资源，默认为全局定义资源
 * @param cancelLoad 是否取消Glide加载
 */
@JvmOverloads
fun ImageView.loadLocalDefault(res: Int = imagePlaceHolderRes, cancelLoad: Boolean = true) {
    // Clearing first stops a pending Glide request from later replacing the local resource set on
    // the next line.
    if (cancelLoad) GlideApp.with(this).clear(this)
    setImageResource(res)
}

@JvmOverloads
fun ImageView.loadRoundedGlobal(
    url: String?,
    placeHolder: Int = imagePlaceHolderRes
) {
    load(url, placeHolder, *ROUNDED_IMAGE_TRANS)
}

@JvmOverloads
fun ImageView.loadRoundedGlobal2(
    url: String?,
    placeHolder: Drawable? = ROUNDED_IMAGE_PLACEHOLDER_DRAWABLE
) {
    load(url, placeHolder, *ROUNDED_IMAGE_TRANS)
}

fun ImageView.load0(url: String?) {
    GlideApp.with(this).load(url).into(this)
}

@JvmOverloads
fun ImageView.load(url: String?, placeHolder: Int = imagePlaceHolderRes) {
    // The same resource is both placeholder and error image, so a null URL or a failed load also
    // ends on it.
    GlideApp.with(this)
        .load(url).placeholder(placeHolder).error(placeHolder).into(this)
}


fun ImageView.load(url: String?, vararg transformations: Transformation<Bitmap>) {
    load(url, imagePlaceHolderRes, *transformations)
}

fun ImageView.load(url: String?, placeHolderRes: Int, vararg transformations: Transformation<Bitmap>) {
    // A resource id of 0 means no resource, so the placeholder call is skipped and the request is
    // kept as is.
    val req = GlideApp.with(this).load(url).run {
        if (placeHolderRes != 0) placeholder(placeHolderRes) else this
    }

    when {
        // transform is called only when at least one transformation was passed; otherwise the
        // request loads unchanged.
        transformations.isNotEmpty() -> req.transform(*transformations).into(this)
        else -> req.into(this)
    }

}

fun ImageView.load(url: String?, placeHolder: Drawable?, vararg transformations: Transformation<Bitmap>) {
    // Unlike the Int overload, the placeholder is applied here even when it is null, with no zero
    // check.
    val req = GlideApp.with(this).load(url).placeholder(placeHolder)
    when {
        transformations.isNotEmpty() -> req.transform(*transformations).into(this)
        else -> req.into(this)
    }
}

@JvmOverloads
fun ImageView.loadRounded(
    url: String?,
    cornerSize: Int = IMAGE_CORNER_SIZE,
    placeHolder: Int = imagePlaceHolderRes
) {
    // A size of zero or less uses the plain loader, which also sets an error image; a positive
    // size uses the vararg overload, which sets only a placeholder.
    if (cornerSize <= 0) {
        load(url, placeHolder)
    } else {
        load(url, placeHolder, RoundedCorners(cornerSize))
    }
}

/**
 * 默认占位图(圆角）
 *
 * @param cornerSize 圆角大小
 * @param color 占位图颜色
 */
fun ImagePlaceHoler(cornerSize: Int = IMAGE_CORNER_SIZE, color: Int = 0xFF354186.toInt()): Drawable {
    // Each call builds a new drawable; the lazy placeholder properties above each keep a single
    // instance.
    return RoundedRectShapeDrawable(cornerSize).apply { paint.color = color }
}
