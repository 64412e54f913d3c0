/*
 * Encrypts and decrypts strings with DES keyed by the bytes of DefaultKey, carrying ciphertext as
 * Base64 text. Output of Encrypt passed to Decrypt gives back the original string. Both methods
 * log any exception and return an empty string.
 */
@file:JvmName("EncryptUtilityKt")

package com.ralvorix.WLION.util.systems

import com.ralvorix.WLION.util.Logger
import com.sun.mail.util.BASE64DecoderStream
import com.sun.mail.util.BASE64EncoderStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Both methods derive their key from these bytes, so text encrypted before a change here will not
 * decrypt afterwards.
 */
val DefaultKey = "CHANGEME"

class EncryptUtility {
    companion object {

        @JvmStatic
        fun Decrypt(value: String): String {
            try {
                val key = SecretKeySpec(DefaultKey.toByteArray(), "DES")
                val cipher = Cipher.getInstance("DES")
                cipher.init(Cipher.DECRYPT_MODE, key);
                // Malformed Base64 or a wrong key ends in the catch, so an empty result can mean
                // failure.
                val result = cipher.doFinal(BASE64DecoderStream.decode(value.toByteArray()))
                return String(result)
            } catch (ex: Exception) {
                Logger.d("Encrypt", "EncryptUtility Error is ${ex}")
                return ""
            }
        }

        @JvmStatic
        fun Encrypt(value: String): String {
            try {
                val key = SecretKeySpec(DefaultKey.toByteArray(), "DES")
                val cipher = Cipher.getInstance("DES")
                cipher.init(Cipher.ENCRYPT_MODE, key)
                val result = cipher.doFinal(value.toByteArray())
                return String(BASE64EncoderStream.encode(result))
            } catch (ex: Exception) {
                Logger.d("Encrypt", "EncryptUtility Error is ${ex}")
                return ""
            }
        }
    }
}
