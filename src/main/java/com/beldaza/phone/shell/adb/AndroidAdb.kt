/*
 * Connects the ADB identity code to Android storage and TLS. One AdbIdentitySource is built lazily
 * under double-checked locking. It reads and writes its PKCS#8 key through an AdbKeyStore backed
 * by a file under noBackupFilesDir, encrypted with an AES-256-GCM key from the Android Keystore.
 * Identities it hands out go to AdbTls along with an exporter built on SSLSockets, and forget
 * clears both the file and the Keystore entry.
 */
package com.beldaza.phone.shell.adb

import android.content.Context
import android.net.ssl.SSLSockets
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.net.ssl.SSLException

/**
 * Wires the ADB identity manager to Android: the adbkey is stored encrypted
 * on disk (see [WrappedKeyFile]), wrapped by an AES-GCM key held in the
 * Android Keystore.
 */
object AndroidAdb {

    private const val KEYSTORE = "AndroidKeyStore"
    private const val WRAP_ALIAS = "beldaza_adb_key_wrap"
    private const val TAG = "BeldazaAdbKey"

    /** TLS keying-material exporter for Android (API 31+). */
    val exporter: KeyingMaterialExporter = KeyingMaterialExporter { socket, label, length ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // SSLSockets.exportKeyingMaterial exists only from API 31, so older devices get an
            // SSLException here rather than a missing-method error.
            throw SSLException("keying material export requires Android 12+")
        }
        // The context argument is an empty array, not null, and a null result becomes an
        // SSLException, so callers handle one exception type.
        SSLSockets.exportKeyingMaterial(socket, label, ByteArray(0), length)
            ?: throw SSLException("keying material export failed")
    }

    @Volatile private var source: AdbIdentitySource? = null

    /** Process-wide [AdbIdentitySource], created once and encrypted at rest. */
    fun identitySource(context: Context): AdbIdentitySource = source ?: synchronized(this) {
        // The second check inside the lock stops two threads that both saw null from building two
        // sources. For example, the model "Pixel 8 Pro" gives the label "beldaza@Pixel_8_Pro".
        source ?: AdbIdentitySource(
            keyStore(context),
            // Key label: app prefix plus the device model with whitespace replaced.
            { "beldaza@" + Build.MODEL.replace(Regex("\\s+"), "_") },
            { msg, e -> Log.w(TAG, msg, e) },
        ).also { source = it }
    }

    /** The identity used for connecting. */
    fun identity(context: Context): AdbIdentity = identitySource(context).forConnect()

    /** The identity used for pairing. */
    fun pairingIdentity(context: Context): AdbIdentity = identitySource(context).forPairing()

    fun tls(identity: AdbIdentity): AdbTls = AdbTls(identity, exporter)

    /** Wipe the identity (encrypted blob + Keystore wrap key). */
    fun forget(context: Context) {
        identitySource(context).forget()
    }

    private fun keyStore(context: Context): AdbKeyStore {
        // applicationContext keeps the cached object from holding an Activity. wrappingKey is
        // passed as a function, not as a key.
        val file = WrappedKeyFile(File(context.applicationContext.noBackupFilesDir, "adb/adbkey.bin")) { wrappingKey() }
        return object : AdbKeyStore {
            override fun read(): ByteArray? = file.read()
            override fun write(pkcs8: ByteArray) = file.write(pkcs8)
            override fun clear() {
                file.clear()
                // runCatching swallows any Keystore failure, so clear does not throw after the
                // file is already cleared.
                runCatching {
                    KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(WRAP_ALIAS)
                }
            }
        }
    }

    /** The Keystore AES key that wraps the persisted adbkey (generated if missing). */
    private fun wrappingKey(): SecretKey {
        // An existing SecretKey under the alias is reused, and a new key is generated only when
        // the alias is missing or holds another key type.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(WRAP_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        // The key is limited to GCM with no padding at 256 bits, for both encrypting and
        // decrypting the blob.
        generator.init(
            KeyGenParameterSpec.Builder(
                WRAP_ALIAS,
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
