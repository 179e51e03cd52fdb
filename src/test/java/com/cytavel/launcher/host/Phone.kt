package com.cytavel.launcher.host

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/** A phone on the same network: scans a QR code on the screen and sends files from its browser. */
object Phone {
    /** The text of the QR code an ImageView shows (read with a white quiet zone around it, as on screen). */
    fun scan(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val w = bitmap.width
        val h = bitmap.height
        val border = 16
        val pixels = IntArray((w + 2 * border) * (h + 2 * border)) { -1 }
        bitmap.getPixels(pixels, border * (w + 2 * border) + border, w + 2 * border, 0, 0, w, h)
        val source = RGBLuminanceSource(w + 2 * border, h + 2 * border, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /**
     * Posts a file as a browser's upload form does (multipart/form-data) and returns the HTTP status.
     * The address names this machine; the test reaches it over loopback, as no traffic may leave it.
     */
    fun upload(url: String, name: String, bytes: ByteArray): Int {
        val boundary = "----phone${System.nanoTime()}"
        val address = URL(url)
        val connection = URL(address.protocol, "127.0.0.1", address.port, address.file).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use {
            val type = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
            it.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
                    "Content-Type: $type\r\n\r\n").toByteArray())
            it.write(bytes)
            it.write("\r\n--$boundary--\r\n".toByteArray())
        }
        return connection.responseCode.also { connection.inputStream.close() }
    }
}
