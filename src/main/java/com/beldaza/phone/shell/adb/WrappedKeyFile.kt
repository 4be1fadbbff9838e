/*
 * Keeps the adb private key (PKCS#8) in one file, sealed with AES-GCM under the wrapping key the
 * supplier returns: the cipher's IV, then the ciphertext. A file that will not open is reported
 * as AdbKeyUnreadableException.
 */
package com.beldaza.phone.shell.adb

import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class WrappedKeyFile(
    private val file: File,
    private val key: () -> SecretKey,
) {
    /** The stored PKCS#8, or null when no file exists. */
    fun read(): ByteArray? {
        if (!file.exists()) return null
        return try {
            val blob = file.readBytes()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, blob, 0, IV_SIZE))
            cipher.doFinal(blob, IV_SIZE, blob.size - IV_SIZE)
        } catch (e: Exception) {
            throw AdbKeyUnreadableException("stored adb key cannot be decrypted", e)
        }
    }

    fun write(pkcs8: ByteArray) {
        // The Keystore picks the IV itself; it is stored in front of the ciphertext.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val blob = cipher.iv + cipher.doFinal(pkcs8)
        file.parentFile?.mkdirs()
        file.writeBytes(blob)
    }

    fun clear() {
        file.delete()
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
    }
}
