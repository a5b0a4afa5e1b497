// Stands in for the host SDK: the AES used for the encrypted "data" part of requests.
// The stand-in server decrypts with the same key.
package com.valmelor.sdk.internal

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Encipher {
    private val KEY = SecretKeySpec("StandInApiKey#16".toByteArray(), "AES")
    private val IV = IvParameterSpec("StandInApiIv#016".toByteArray())

    private fun cipher(mode: Int) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, KEY, IV) }

    /** AES-CBC of the UTF-8 text, Base64. */
    fun aesEncryptApi(plain: String): String =
        Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.toByteArray()))

    fun aesDecryptApi(encrypted: String): String =
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)))
}
