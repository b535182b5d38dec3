/*
 * Signs data with a java.security Signature for the given algorithm name. KeyFactory builds the
 * keys from keyData bytes: public keys as X.509 and private keys as PKCS#8. setPrivateKey must run
 * before sign, which otherwise throws IllegalStateException. The setters return this for chaining.
 */
package com.example.comic.legado

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * 签名工具：设置公钥 / 私钥，对数据签名，可输出十六进制。
 */
class Signer(private val algorithm: String) {

    /**
     * 'SHA256withRSA' gives RSA, any name containing ECDSA gives EC, and a name without 'with'
     * falls back to RSA.
     */
    private val family =
        if (algorithm.contains("ECDSA", ignoreCase = true)) "EC"
        else algorithm.substringAfterLast("with", "RSA")

    private var publicKey: PublicKey? = null
    private var privateKey: PrivateKey? = null

    fun setPublicKey(key: Any?): Signer {
        publicKey = KeyFactory.getInstance(family).generatePublic(X509EncodedKeySpec(keyData(key)))
        return this
    }

    fun setPrivateKey(key: Any?): Signer {
        privateKey = KeyFactory.getInstance(family).generatePrivate(PKCS8EncodedKeySpec(keyData(key)))
        return this
    }

    fun sign(data: Any?): ByteArray = Signature.getInstance(algorithm).run {
        initSign(checkNotNull(privateKey) { "还没有设置私钥" })
        update(plainBytes(data))
        sign()
    }

    fun signHex(data: Any?): String = hexOf(sign(data))
}
