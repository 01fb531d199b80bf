/*
 * Encrypts and decrypts byte arrays with one AES-GCM key kept in the Android Keystore under a
 * fixed alias, generating it on the first call of either method. Encryption lets the cipher pick
 * the IV and prefixes it to the output; decryption splits that prefix off and checks the 128-bit
 * tag.
 */
package com.pridedor.donote.autofill

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Chiffrement local (Android Keystore, clé AES-256-GCM non exportable).
 *
 * Format blob : [IV 12 o][ciphertext + tag GCM].
 */
object DspCrypto {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "pridedor_dsp_aes_v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val GCM_TAG_BITS = 128

    /** Chiffre [plain] ; renvoie [IV 12 o][ciphertext + tag 16 o]. */
    fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // The key requires randomized encryption, so no IV is passed in and it must be read back
        // from the cipher.
        val iv = cipher.iv // 12 octets générés par le provider
        val ct = cipher.doFinal(plain)
        return iv + ct
    }

    /** Déchiffre un blob [IV][ciphertext+tag] produit par [encrypt]. */
    fun decrypt(blob: ByteArray): ByteArray {
        // A blob of 12 bytes or fewer fails here with IllegalArgumentException; a longer one that
        // is altered or truncated fails in doFinal instead.
        require(blob.size > IV_SIZE) { "DSP blob trop court" }
        val iv = blob.copyOfRange(0, IV_SIZE)
        val ct = blob.copyOfRange(IV_SIZE, blob.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ct)
    }

    private fun getOrCreateKey(): SecretKey {
        // The keystore must be loaded before lookup; a missing alias or a non-secret-key entry
        // falls through to generating a key.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(spec)
        return gen.generateKey()
    }
}
