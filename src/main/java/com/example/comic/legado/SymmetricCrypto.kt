package com.example.comic.legado

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Symmetric cipher for the given transformation. The algorithm name before the first '/'
 * is used for the key; the IV is applied unless none is given or the mode is ECB.
 */
class SymmetricCrypto(
  private val transformation: String,
  key: Any?,
  iv: Any?
) {
  /**
   * A missing key becomes an empty array; SecretKeySpec rejects empty keys, so the error surfaces
   * on each cipher call, not at construction.
   */
  private val key: ByteArray = keyBytes(key) ?: ByteArray(0)
  private val iv: ByteArray? = keyBytes(iv)

  private fun cipher(mode: Int): Cipher {
    val c = Cipher.getInstance(transformation)
    // "AES/CBC/PKCS5Padding" gives "AES"; a transformation without '/' is used whole.
    val algo = transformation.substringBefore('/')
    val keySpec = SecretKeySpec(key, algo)
    // ECB takes no IV, and init would throw if one were passed.
    val hasIv = iv != null && !transformation.contains("/ECB", ignoreCase = true)
    if (hasIv) {
      c.init(mode, keySpec, IvParameterSpec(iv))
    } else {
      c.init(mode, keySpec)
    }
    return c
  }

  fun decrypt(data: Any?): ByteArray =
    cipher(Cipher.DECRYPT_MODE).doFinal(cipherBytes(data))

  fun decryptStr(data: Any?): String =
    String(decrypt(data), Charsets.UTF_8)

  fun encrypt(data: Any?): ByteArray =
    cipher(Cipher.ENCRYPT_MODE).doFinal(plainBytes(data))

  fun encryptBase64(data: Any?): String = Base64.encodeToString(encrypt(data), Base64.NO_WRAP)

  fun encryptHex(data: Any?): String = hexOf(encrypt(data))
}
