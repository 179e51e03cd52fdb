/*
 * Turns a string into a black-and-white QR code bitmap with ZXing. It can also trim the blank
 * border around the code and stamp a resource image over its centre. getQR and getQRWidthLogo
 * reject empty input, then call createQRCode. getQRWidthLogo instead calls createQRCodeDeleteWhite
 * when margin is zero or less, and that method crops the encoded matrix through deleteWhite before
 * rendering. addLogo then draws the logo on a new bitmap. Failures are caught at each level,
 * logged at level 6 and returned to callers as a null bitmap.
 */
package com.cytavel.tvcore.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.text.TextUtils
import com.elvishew.xlog.XLog
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.cytavel.log.Logger
import java.util.LinkedHashMap

object QrCodeUtils {

    private var TAG = "QRUtils"

    /**
     * These are ARGB colour ints written once per module: BLACK is 0xFF000000 (opaque black) and
     * WHITE is 0xFFFFFFFF (opaque white).
     */
    private const val BLACK = -0x1000000
    private const val WHITE = -0x1

    /**
     * 生成二维码的图片
     *
     * @param str 需要生成二维码的内容
     * @param widthAndHeight 二维码的尺寸
     * @param margin 二维码的边距
     * @return 二维码的图片
     */
    fun createQRCode(str: String?, widthAndHeight: Int, margin: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // UTF-8 lets non-ASCII text encode. Error correction level Q tolerates about a quarter
            // of the codewords being damaged, so a code with a covered centre can still be read.
            val hints = LinkedHashMap<EncodeHintType, Any>()
            //设置字符编码
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            //设置二维码边的空度，非负数
            hints[EncodeHintType.MARGIN] = margin
            //设置二维码的纠错级别
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.Q
            //开始编码
            val matrix = MultiFormatWriter().encode(
                    str, BarcodeFormat.QR_CODE, widthAndHeight,
                    widthAndHeight, hints)
            // Empty or null contents make encode throw, and the catch turns that into a null
            // result. ZXing makes the matrix at least widthAndHeight on each side, so the sizes
            // below come from the matrix rather than from the request.
            if (matrix == null) {
                return null
            }
            val width = matrix.width
            val height = matrix.height
            // Pixels are row-major: module (x, y) goes to index y * width + x, which is the layout
            // setPixels reads with stride width. For example, in a 200-wide matrix, (5, 2) lands
            // at index 405.
            val pixels = IntArray(width * height)
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫码的结果
            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = BLACK
                    } else {
                        pixels[y * width + x] = WHITE
                    }
                }
            }
            // RGB_565 has no alpha and uses 2 bytes per pixel. Pure black and pure white keep
            // their values through the conversion.
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565)
            bitmap!!.setPixels(pixels, 0, width, 0, 0, width, height)
        } catch (e: Throwable) {
            if (Logger.isLoggable(6)) {
                val message = Unit.toString()
                XLog.log(6, if (TAG.isNotBlank()) "$TAG: $message" else message, e)
            }
        }

        return bitmap
    }

    /**
     * Renders the same way as createQRCode, but first crops the encoded matrix to its dark modules
     * through deleteWhite. The bitmap can therefore be smaller than widthAndHeight and has no
     * blank border, whatever margin is.
     */
    fun createQRCodeDeleteWhite(str: String?, widthAndHeight: Int, margin: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val hints = LinkedHashMap<EncodeHintType, Any>()
            //设置字符编码
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            //设置二维码边的空度，非负数
            hints[EncodeHintType.MARGIN] = margin
            //设置二维码的纠错级别
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.Q
            //开始编码
            val matrix1 = MultiFormatWriter().encode(
                    str, BarcodeFormat.QR_CODE, widthAndHeight,
                    widthAndHeight, hints)
            // From here on, every step uses the cropped matrix instead of the encoder output.
            val matrix = deleteWhite(matrix1)
            if (matrix == null) {
                return null
            }
            val width = matrix.width
            val height = matrix.height
            val pixels = IntArray(width * height)
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫码的结果
            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = BLACK
                    } else {
                        pixels[y * width + x] = WHITE
                    }
                }
            }
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565)
            bitmap!!.setPixels(pixels, 0, width, 0, 0, width, height)
        } catch (e: Throwable) {
            if (Logger.isLoggable(6)) {
                val message = Unit.toString()
                XLog.log(6, if (TAG.isNotBlank()) "$TAG: $message" else message, e)
            }
        }

        return bitmap
    }

    /**
     * Copies the smallest rectangle holding every set module into a new matrix whose origin is (0,
     * 0). enclosingRectangle gives [left, top, width, height]. For example, [12, 12, 176, 176]
     * from a 200×200 matrix yields a 176×176 copy whose (0, 0) is the source's (12, 12). A null
     * matrix, or one with no set bits, makes this throw.
     */
    fun deleteWhite(matrix: BitMatrix?): BitMatrix {
        val rec = matrix!!.enclosingRectangle
        val resWidth = rec[2]
        val resHeight = rec[3]

        val resMatrix = BitMatrix(resWidth, resHeight)
        // Only dark modules are set below; every other bit stays clear and renders white.
        resMatrix.clear()
        for (i in 0 until resWidth) {
            for (j in 0 until resHeight) {
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j)
            }
        }
        return resMatrix
    }

    /**
     * Returns null for an empty or null url before any encoding. A margin of zero or less picks
     * the cropped variant, so the logo is centred on the code itself rather than on a padded
     * canvas. A null QR bitmap passes through addLogo and comes back as null.
     */
    fun getQRWidthLogo(context: Context, url: String?, widthAndHeight: Int, margin: Int, logResId: Int): Bitmap? {
        if (TextUtils.isEmpty(url)) return null

        return try {
            if (margin <= 0) {
                addLogo(createQRCodeDeleteWhite(url, widthAndHeight, margin), context, logResId)
            } else {
                addLogo(createQRCode(url, widthAndHeight, margin), context, logResId)
            }
        } catch (e: Throwable) {
            if (Logger.isLoggable(6)) {
                val message = Unit.toString()
                XLog.log(6, if (TAG.isNotBlank()) "$TAG: $message" else message, e)
            }
            null
        }
    }

    /**
     * Gives a plain QR code with no logo and no cropping, behind the same empty-url guard as
     * getQRWidthLogo.
     */
    fun getQR(url: String?, widthAndHeight: Int, margin: Int): Bitmap? {
        if (TextUtils.isEmpty(url)) return null
        return try {
            createQRCode(url, widthAndHeight, margin)
        } catch (e: Throwable) {
            if (Logger.isLoggable(6)) {
                val message = Unit.toString()
                XLog.log(6, if (TAG.isNotBlank()) "$TAG: $message" else message, e)
            }
            null
        }
    }

    /**
     * 在二维码的中心添加小LOGO图
     *
     * @param src 生成的二维码的图片
     * @param logResId LOGO图片的资源ID
     * @return 返回中心带LOGO的二维码图片
     */
    private fun addLogo(src: Bitmap?, context: Context, logResId: Int): Bitmap? {
        if (src == null)
            return null

        var logo: Bitmap? = null

        logo = try {
            BitmapFactory.decodeResource(context.resources, logResId)
        } catch (e: Throwable) {
            Logger.e(TAG, "", e)
            null
        }

        if (logo == null) {
            //不再在创建带有logo的二维码
            return src
        }

        //获取图片的宽高
        val srcWidth = src.width
        val srcHeight = src.height
        val logoWidth = logo!!.width
        val logoHeight = logo!!.height

        if (srcWidth == 0 || srcHeight == 0) {
            return null
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src
        }

        //logo大小为二维码整体大小的1/4
        val scaleFactor = srcWidth.toFloat() * 1.0f / 4f / logoWidth.toFloat()
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(srcWidth, srcHeight,
                    Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap!!)
            //画src原图
            canvas.drawBitmap(src, 0f, 0f, null)
            //在原图的中间画QR的logo图标
            canvas.scale(scaleFactor, scaleFactor, srcWidth.toFloat() / 2f, srcHeight.toFloat() / 2f)
            canvas.drawBitmap(logo, (srcWidth.toFloat() - logoWidth.toFloat()) / 2f, (srcHeight.toFloat() - logoHeight.toFloat()) / 2f, null)
            canvas.save()
            canvas.restore()
            //回收掉这些临时变量
            logo.recycle()
            src.recycle()
        } catch (e: Throwable) {
            if (Logger.isLoggable(6)) {
                val message = Unit.toString()
                XLog.log(6, if (TAG.isNotBlank()) "$TAG: $message" else message, e)
            }
        }

        return bitmap
    }
}
