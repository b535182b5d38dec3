/*
 * Turns keys, IVs, plaintext and ciphertext given as text or byte arrays into the byte arrays that
 * crypto calls take, and turns bytes back into hex.
 */
package com.example.comic.legado

import android.util.Base64

/** 密钥、IV：null 还是 null，字符串取 UTF-8 字节，字节数组原样。 */
fun keyBytes(key: Any?): ByteArray? = when (key) {
    null -> null
    is ByteArray -> key
    else -> key.toString().toByteArray(Charsets.UTF_8)
}

/** RSA / EC 密钥：字节数组原样；文本按 Base64 解，PEM 的头尾行去掉。 */
fun keyData(key: Any?): ByteArray = when (key) {
    is ByteArray -> key
    else -> Base64.decode(
        (key ?: "").toString().lines().filterNot { it.trim().startsWith("-----") }.joinToString(""),
        Base64.DEFAULT,
    )
}

/** 明文：文本取 UTF-8 字节，字节数组原样。 */
fun plainBytes(data: Any?): ByteArray = when (data) {
    // Unlike keyBytes, null becomes an empty array rather than null.
    null -> ByteArray(0)
    is ByteArray -> data
    else -> data.toString().toByteArray(Charsets.UTF_8)
}

/** 密文：字节数组原样，十六进制文本按十六进制解，其余按 Base64 解。 */
fun cipherBytes(data: Any?): ByteArray {
    if (data is ByteArray) return data
    val s = (data ?: "").toString().trim()
    // Even-length text made only of hex digits is read as hex first, so "0aff" gives bytes 10 and
    // 255, and anything else goes to Base64.
    if (s.length % 2 == 0 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
    return Base64.decode(s, Base64.DEFAULT)
}

/** 小写十六进制。 */
fun hexOf(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
