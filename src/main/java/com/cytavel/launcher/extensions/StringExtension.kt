/*
 * Renders the receiver string as a QR code bitmap. ZXing encodes the string into a bit matrix at
 * the requested square size. Each set cell becomes an opaque black pixel and each clear cell a
 * white one, and the pixel buffer then fills an RGB_565 bitmap. Any failure while encoding or
 * drawing returns null instead of throwing.
 */
package com.cytavel.launcher.extensions

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Hashtable

/**
 * These are opaque ARGB colours. The Long literals are narrowed to Int because the alpha byte
 * overflows a signed Int.
 */
private const val BLACK: Int = 0xff000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

fun String.createQRCode(widthAndHeight:Int,margin:Int):Bitmap? {
    var bitmap: Bitmap? = null
    try {
        val hst = Hashtable<EncodeHintType, Any>()
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8") // 设置字符转码格式
        hst.put(EncodeHintType.MARGIN, margin)//设置空白边距的宽度
        hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q) // 设置二维码容错率
        val bitMatrix = MultiFormatWriter().encode(
            this,
            BarcodeFormat.QR_CODE,
            widthAndHeight,
            widthAndHeight,
            hst
        )
        bitMatrix?.let {
            val w = bitMatrix.width
            val h = bitMatrix.height
            // The buffer is row-major. Cell (x=3, y=2) in a 10-wide matrix lands at index 2*10+3 =
            // 23, which matches how setPixels reads it with stride w.
            val pixels = IntArray(w * h)
            for (y in 0..<h) {
                for (x in 0..<w) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * w + x] = BLACK

                    } else {
                        pixels[y * w + x] = WHITE
                    }
                }
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            bitmap!!.setPixels(pixels, 0, w, 0, 0, w, h)
        }
    } catch (e: Throwable) {
        bitmap = null
    }
    return bitmap
}

/**
 * 去掉二维码矩阵四周的白边，只保留包含黑块的最小区域
 */
private fun deleteWhite(matrix: BitMatrix): BitMatrix {
    val rec: IntArray = matrix.getEnclosingRectangle()
    val resWidth = rec[2]
    val resHeight = rec[3]
    val resMatrix: BitMatrix = BitMatrix(resWidth, resHeight)
    resMatrix.clear()
    for (i in 0..<resWidth) {
        for (j in 0..<resHeight) {
            if (matrix.get(i + rec[0], j + rec[1])) resMatrix.set(i, j)
        }
    }
    return resMatrix
}
