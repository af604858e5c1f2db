package ru.telrodex.client

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * A short text kept in the app's private no-backup storage, sealed with AES-GCM under a key that
 * never leaves the Android keystore. On disk: the 12-byte IV, then the ciphertext with its 16-byte
 * tag; [maxBytes] caps the whole file, so the text may take `maxBytes - 28` bytes (12011 for the
 * profile link's 12039).
 *
 * Refusals throw: a text too large to write, a file over the cap or too short, and content that
 * fails the tag check (tampered, or sealed under a key this keystore no longer has).
 */
class EncryptedTextFile(context: Context, private val name: String, private val maxBytes: Int) {
    private val file = File(context.noBackupFilesDir, "$name.sealed")

    /** The text, or null when none was written. */
    fun read(): String? {
        if (!file.exists()) return null
        val size = file.length()
        if (size > maxBytes || size < IV + TAG) throw IOException("$name: bad size $size")
        val data = file.readBytes()
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.DECRYPT_MODE, key(name), GCMParameterSpec(TAG * 8, data, 0, IV))
        return String(cipher.doFinal(data, IV, data.size - IV), Charsets.UTF_8)
    }

    /** Replaces the text; the new file is renamed over the old one, so a reader sees either. */
    fun write(text: String) {
        val plain = text.toByteArray(Charsets.UTF_8)
        if (plain.size + IV + TAG > maxBytes) throw IOException("$name: text too large")
        val cipher = Cipher.getInstance(CIPHER)
        // The keystore picks the IV itself: a key made for randomized encryption refuses one given.
        cipher.init(Cipher.ENCRYPT_MODE, key(name))
        val sealed = cipher.iv + cipher.doFinal(plain)
        val tmp = File(file.parentFile, "$name.tmp")
        tmp.writeBytes(sealed)
        if (!tmp.renameTo(file)) throw IOException("$name: not saved")
    }

    fun delete() {
        file.delete()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val CIPHER = "AES/GCM/NoPadding"
        const val IV = 12
        const val TAG = 16

        /** The file's key under the alias `text.<name>`, made on first use. */
        @Synchronized
        fun key(name: String): SecretKey {
            val alias = "text.$name"
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            (store.getKey(alias, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            return generator.generateKey()
        }
    }
}
