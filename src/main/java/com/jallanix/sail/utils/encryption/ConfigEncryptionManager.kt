/*
 * Wraps configuration text in AES-GCM encryption under a key kept in the Android Keystore, and
 * falls back to SimpleAESEncryption when the Keystore is unusable. initialize must run first: it
 * creates or finds the key and sets encryptionAvailable, which encrypt and decrypt read to pick a
 * path. encrypt writes a 4-byte header, the 12-byte IV and the ciphertext. decrypt tells the two
 * formats apart by their headers and rejects data that carries neither.
 */
package com.jallanix.sail.utils.encryption

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.jallanix.sail.logger.ALog
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 配置文件加密管理器
 * 使用 Android Keystore 进行加密保护
 */
object ConfigEncryptionManager {
    private const val TAG = "ConfigEncryptionManager"
    private const val KEY_ALIAS = "config_encryption_key"
    private const val KEY_SIZE = 256
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_LENGTH = 128

    /**
     * Created on first use. load(null) is needed before the Keystore can answer alias or key
     * lookups.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }
    }

    /**
     * Once true, initialize returns the cached encryptionAvailable instead of trying again.
     */
    private var isInitialized: Boolean = false
    /**
     * Stays false until initialize succeeds, so encrypt called before initialize always takes the
     * SimpleAESEncryption path.
     */
    private var encryptionAvailable: Boolean = false

    // 固定的魔数头部，用于验证加密文件
    private val FILE_HEADER: Int = 0x4B4E4543  // "KNEC" in hex

    /**
     * 初始化加密管理器
     * 注意：如果 Keystore 不可用，将尝试使用简单 AES 加密作为后备方案
     */
    suspend fun initialize(context: Context): Boolean = withContext(Dispatchers.IO) {
        // A failed first attempt also sets isInitialized, so later calls return false at once and
        // the key is not requested again.
        if (isInitialized) {
            return@withContext encryptionAvailable
        }

        try {
            // 尝试创建或获取加密密钥
            getOrCreateKey()
            encryptionAvailable = true
            isInitialized = true
            ALog.getInstance().d(TAG, "ConfigEncryptionManager initialized successfully")
            return@withContext true
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to initialize ConfigEncryptionManager: ${e.message}")
            encryptionAvailable = false
            isInitialized = true
            return@withContext false
        }
    }

    /**
     * 获取或创建加密密钥
     */
    private suspend fun getOrCreateKey(): SecretKey = withContext(Dispatchers.IO) {
        // Reusing an existing alias keeps files written in earlier runs decryptable.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            keyStore.getKey(KEY_ALIAS, null) as SecretKey
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                )

                val parameterSpec = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEY_SIZE)
                    .build()

                keyGenerator.init(parameterSpec)
                keyGenerator.generateKey()
            } else {
                // Below API 23 this throws, initialize catches it and returns false, and every
                // later encrypt goes to SimpleAESEncryption.
                throw UnsupportedOperationException(
                    "KeyGenParameterSpec requires API 23+, current: ${Build.VERSION.SDK_INT}"
                )
            }
        }
    }

    /**
     * 使用 Android Keystore 加密数据
     */
    private suspend fun encryptWithKeystore(content: String): ByteArray = withContext(Dispatchers.IO) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Assumes the alias exists; if it does not, the cast or init throws, and encrypt catches
        // that and falls back.
        val secretKey = keyStore.getKey(KEY_ALIAS, null) as SecretKey
        // No IV is passed, so the cipher makes a fresh one on each call, which must be stored with
        // the output for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        // 获取生成的 IV
        val iv = cipher.iv

        // 加密数据
        val encrypted = cipher.doFinal(content.toByteArray())

        // 构建输出格式：[Header: 4 bytes][IV: 12 bytes][Encrypted data]
        val result = ByteArray(4 + GCM_IV_LENGTH + encrypted.size)

        // 写入 Header（4 字节）
        result[0] = 0x4B.toByte()
        // These four bytes are FILE_HEADER written from its most significant byte down, which is
        // the order isEncrypted reads them in.
        result[1] = 0x4E.toByte()
        result[2] = 0x45.toByte()
        result[3] = 0x43.toByte()

        // 写入 IV
        System.arraycopy(iv, 0, result, 4, GCM_IV_LENGTH)

        // 写入加密数据
        System.arraycopy(encrypted, 0, result, 4 + GCM_IV_LENGTH, encrypted.size)

        // For a 10-byte UTF-8 string, doFinal returns 10 bytes plus a 16-byte tag, so result is 4
        // + 12 + 26 = 42 bytes.
        result
    }

    /**
     * 使用 Android Keystore 解密数据
     */
    private suspend fun decryptWithKeystore(encrypted: ByteArray): String = withContext(Dispatchers.IO) {
        // 验证数据大小
        if (encrypted.size < 4 + GCM_IV_LENGTH + 16) {
            // The minimum is 4 + 12 + 16 = 32 bytes: header, IV and the 128-bit tag, with empty
            // plaintext.
            throw ConfigEncryptionException("Invalid encrypted data size")
        }

        // 读取并验证 Header（大端序）
        val headerInt = ((encrypted[0].toInt() and 0xFF) shl 24) or
                        ((encrypted[1].toInt() and 0xFF) shl 16) or
                        ((encrypted[2].toInt() and 0xFF) shl 8) or
                        (encrypted[3].toInt() and 0xFF)
        if (headerInt != FILE_HEADER) {
            throw ConfigEncryptionException("Invalid file header")
        }

        // 读取 IV
        val iv = ByteArray(GCM_IV_LENGTH)
        System.arraycopy(encrypted, 4, iv, 0, GCM_IV_LENGTH)

        // 读取加密数据
        val encryptedData = ByteArray(encrypted.size - 4 - GCM_IV_LENGTH)
        System.arraycopy(encrypted, 4 + GCM_IV_LENGTH, encryptedData, 0, encryptedData.size)

        // 解密
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = keyStore.getKey(KEY_ALIAS, null) as SecretKey
        // The tag length must match the 128 bits used when encrypting, or doFinal fails its tag
        // check.
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

        // Throws if the data or tag was altered or the key differs; decrypt turns that into
        // ConfigEncryptionException.
        val decrypted = cipher.doFinal(encryptedData)

        String(decrypted)
    }

    /**
     * 加密配置内容
     * 如果 Keystore 可用，使用 Keystore 加密
     * 如果不可用，使用简单 AES 加密作为后备方案
     */
    suspend fun encrypt(context: Context, content: String): ByteArray = withContext(Dispatchers.IO) {
        // Reads only the flag set by initialize, not whether the key still exists, so a Keystore
        // failure here is handled by falling back per call.
        if (encryptionAvailable) {
            try {
                encryptWithKeystore(content)
            } catch (e: Exception) {
                ALog.getInstance().w(TAG, "Keystore encryption failed, fallback to simple AES: ${e.message}")
                ALog.getInstance().d(TAG, "Using simple AES encryption as fallback")
                SimpleAESEncryption.encrypt(context, content)
            }
        } else {
            ALog.getInstance().d(TAG, "Using simple AES encryption as fallback")
            SimpleAESEncryption.encrypt(context, content)
        }
    }

    /**
     * 解密配置内容
     */
    suspend fun decrypt(context: Context, encrypted: ByteArray): String = withContext(Dispatchers.IO) {
        // The Keystore header is checked before the SimpleAESEncryption test, so data with both
        // markers is treated as Keystore output.
        val isKeystoreEncrypted = isEncrypted(encrypted)

        when {
            isKeystoreEncrypted && encryptionAvailable -> {
                try {
                    decryptWithKeystore(encrypted)
                } catch (e: Exception) {
                    ALog.getInstance().e(TAG, "Keystore decryption failed: ${e.message}")
                    throw ConfigEncryptionException("Failed to decrypt with Keystore", e)
                }
            }

            // Keystore-format data cannot be read through the fallback, so this fails rather than
            // trying SimpleAESEncryption.
            isKeystoreEncrypted && !encryptionAvailable -> {
                throw ConfigEncryptionException("Encrypted file found but Keystore not available")
            }

            SimpleAESEncryption.isSimpleAESEncrypted(encrypted) -> {
                SimpleAESEncryption.decrypt(context, encrypted)
            }

            else -> {
                // Data with neither header, such as plain text, is rejected, and the caller must
                // handle this exception.
                throw ConfigEncryptionException("Unencrypted file found (old version)")
            }
        }
    }

    /**
     * 检查数据是否为加密格式
     */
    fun isEncrypted(data: ByteArray): Boolean {
        // Shorter input cannot hold a header, so it counts as not Keystore-encrypted instead of
        // failing on an index.
        if (data.size < 4) return false

        // 使用位运算显式重建 Header（大端序）
        val headerInt = ((data[0].toInt() and 0xFF) shl 24) or
                        ((data[1].toInt() and 0xFF) shl 16) or
                        ((data[2].toInt() and 0xFF) shl 8) or
                        (data[3].toInt() and 0xFF)
        return headerInt == FILE_HEADER
    }

    /**
     * 检查数据是否为任何加密格式（Keystore 或 AES）
     */
    fun isAnyEncrypted(data: ByteArray): Boolean {
        // Lets callers tell encrypted data from plain data without needing to know which format it
        // uses.
        return isEncrypted(data) || SimpleAESEncryption.isSimpleAESEncrypted(data)
    }

    /**
     * 检查加密是否可用（始终为 true，因为有后备方案）
     */
    val isEncryptionAvailable: Boolean
        get() = true
}
