/*
 * Wraps javax.crypto to encrypt and decrypt byte arrays. The public calls offer only AES in ECB
 * mode with PKCS5 padding. Both send their data to crypt, which builds the transformation name,
 * initialises the cipher with or without an IV, and runs doFinal in one pass. Any failure is
 * logged at level 5 and returned as null.
 */
package com.cytavel.tvcore.util

import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SymmetricalCryptUtil {
    private const val DESEDE_ALGORITHM = "DESede"

    private const val AES_ALGORITHM = "AES"

    private const val ECB_MODE = "ECB"
    private const val CBC_MODE = "CBC"

    private const val ZERO = "NoPadding"
    private const val PKCS5 = "PKCS5Padding"
    private const val PKCS7 = "PKCS7Padding"

    /**
     * The AES key size follows keyBytes: 16 bytes gives AES-128. Lengths other than 16, 24 or 32
     * bytes make crypt return null.
     */
    fun encryptAES128ECBPK5(dataBytes: ByteArray, keyBytes: ByteArray): ByteArray? {
        return crypt(dataBytes, keyBytes, null, Cipher.ENCRYPT_MODE, AES_ALGORITHM, ECB_MODE, PKCS5)
    }

    fun decryptAES128ECBPK5(dataBytes: ByteArray, keyBytes: ByteArray): ByteArray? {
        return crypt(dataBytes, keyBytes, null, Cipher.DECRYPT_MODE, AES_ALGORITHM, ECB_MODE, PKCS5)
    }

    private fun crypt(dataBytes: ByteArray, keyBytes: ByteArray, ivBytes: ByteArray?, cipherMode: Int, algorithm: String, mode: String, padding: String): ByteArray? {
        return try {
            val key = SecretKeySpec(keyBytes, algorithm)
            // For example, AES, ECB and PKCS5Padding become "AES/ECB/PKCS5Padding". A null ivBytes
            // skips IvParameterSpec, since ECB takes no IV.
            val cipher = Cipher.getInstance(String.format("%s/%s/%s", algorithm, mode, padding))
            if (ivBytes == null) {
                cipher.init(cipherMode, key)
            } else {
                val iv = IvParameterSpec(ivBytes)
                cipher.init(cipherMode, key, iv)
            }
            cipher.doFinal(dataBytes)
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, Unit.toString(), e)
            }
            null
        }
    }
}
