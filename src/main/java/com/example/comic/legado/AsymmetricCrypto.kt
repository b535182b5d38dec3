/*
 * Wraps a javax.crypto Cipher for public-key encryption and decryption with keys loaded from
 * encoded bytes. setPublicKey and setPrivateKey pass their input through keyData into an X.509 or
 * PKCS#8 spec for the algorithm family. The matching setter must be called before any encrypt or
 * decrypt that uses that key. Each encrypt or decrypt call converts its input and then goes
 * through run, which builds a fresh Cipher and concatenates block-by-block output.
 */
package com.example.comic.legado

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.RSAKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

/**
 * 非对称加密。
 *
 * 链式 `setPrivateKey` / `setPublicKey` / `encrypt*` / `decrypt*`，transformation 形如
 * `RSA/NONE/PKCS1Padding`；不含 '/' 时补成 `/ECB/PKCS1Padding`。超过单块大小的明文/密文
 * 按块循环加解密。
 */
class AsymmetricCrypto(private val transformation: String) {

    private var publicKey: PublicKey? = null
    private var privateKey: PrivateKey? = null

    // 算法族 = transformation 里第一个 '/' 前的部分（RSA/NONE/PKCS1Padding → RSA）。
    private val algorithm: String = transformation.substringBefore('/')

    fun setPublicKey(key: Any?): AsymmetricCrypto {
        val data = keyData(key)
        this.publicKey =
            KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(data))
        return this
    }

    fun setPrivateKey(key: Any?): AsymmetricCrypto {
        val data = keyData(key)
        this.privateKey =
            KeyFactory.getInstance(algorithm).generatePrivate(PKCS8EncodedKeySpec(data))
        return this
    }

    private fun run(mode: Int, data: ByteArray, usePublicKey: Boolean): ByteArray {
        val hasSlash = transformation.contains('/')
        // For example, "RSA" becomes "RSA/ECB/PKCS1Padding" here.
        val full = if (hasSlash) transformation else "$transformation/ECB/PKCS1Padding"
        val cipher = Cipher.getInstance(full)
        val key =
            (if (usePublicKey) publicKey else privateKey)
                ?: throw IllegalStateException("还没有设置密钥")
        cipher.init(mode, key)
        // 单块字节数：RSA 模长(bits)/8，加密时再减填充开销。
        val modulusBytes =
            ((key as? RSAKey)?.modulus?.bitLength() ?: 2048) / 8
        // PKCS#1 v1.5 padding costs 11 bytes. With a 2048-bit key, a 500-byte plaintext is split
        // into 245, 245 and 10 bytes, giving 768 bytes of ciphertext. OAEP costs twice its digest
        // length plus 2: 42 bytes with SHA-1, 66 with SHA-256.
        val digest = Regex("OAEPWith(.+)AndMGF1", RegexOption.IGNORE_CASE).find(full)?.groupValues?.get(1)
        val padding = if (full.contains("OAEP", true)) 2 * MessageDigest.getInstance(digest ?: "SHA-1").digestLength + 2 else 11
        // Decryption consumes whole modulus-sized blocks, because each encrypted block is exactly
        // that long.
        val blockSize = if (mode == Cipher.ENCRYPT_MODE) modulusBytes - padding else modulusBytes
        // Input that fits in one block is handled by a single doFinal.
        if (data.size <= blockSize) return cipher.doFinal(data)
        val out = ByteArrayOutputStream()
        var offset = 0
        while (offset < data.size) {
            val len = minOf(blockSize, data.size - offset)
            // Each doFinal completes one block and resets the cipher for the next block with the
            // same key.
            out.write(cipher.doFinal(data, offset, len))
            offset += len
        }
        return out.toByteArray()
    }

    /** 解密：[usePublicKey] 默认按公钥解。 */
    @JvmOverloads
    fun decrypt(data: Any?, usePublicKey: Boolean = true): ByteArray =
        run(Cipher.DECRYPT_MODE, cipherBytes(data), usePublicKey)

    @JvmOverloads
    fun decryptStr(data: Any?, usePublicKey: Boolean = true): String =
        String(decrypt(data, usePublicKey), Charsets.UTF_8)

    @JvmOverloads
    fun encrypt(data: Any?, usePublicKey: Boolean = true): ByteArray =
        run(Cipher.ENCRYPT_MODE, plainBytes(data), usePublicKey)

    /** 标准 Base64（带 padding，不换行）。 */
    @JvmOverloads
    fun encryptBase64(data: Any?, usePublicKey: Boolean = true): String =
        Base64.encodeToString(encrypt(data, usePublicKey), Base64.NO_WRAP)

    @JvmOverloads
    fun encryptHex(data: Any?, usePublicKey: Boolean = true): String =
        hexOf(encrypt(data, usePublicKey))
}
