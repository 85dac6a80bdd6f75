/*
 * Encrypts text with AES in CBC mode under a key hashed from the app's signing certificate, and
 * lays the output out as a 4-byte header, a 16-byte random IV and the ciphertext. decrypt checks
 * the header, splits that layout apart and reverses the cipher, while isSimpleAESEncrypted looks
 * at the header alone. encrypt and decrypt each call getKey to derive the key again, so data
 * decrypts only when that call gives the key that encrypted it.
 */
package com.jallanix.sail.utils.encryption

import android.content.Context
import android.content.pm.PackageManager
import com.jallanix.sail.logger.ALog
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 简化版AES加密工具
 */
object SimpleAESEncryption {

    private const val TAG = "SimpleAESEncryption"

    // 文件头标识：KNEA = 0x4B4E4541
    private const val FILE_HEADER = 0x4B4E4541

    // IV长度：16字节
    private const val IV_SIZE = 16

    // AES加密算法
    private const val ALGORITHM = "AES/CBC/PKCS5Padding"

    // AES密钥长度（256位）
    private const val KEY_SIZE = 256

    /**
     * 从应用签名生成密钥
     * 使用应用签名的 SHA-256 哈希作为密钥
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun getKey(context: Context): SecretKey {
        // Any exception from the package lookup or the hashing switches to the fixed fallback key
        // instead of propagating. This includes a null signatures array that fails the !! below.
        try {
            // 获取应用签名
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            // Only the first signature is hashed; SHA-256 always yields 32 bytes, so SecretKeySpec
            // gets a 256-bit key whatever the certificate's length.
            val signature = packageInfo.signatures!![0].toByteArray()

            // 生成 SHA-256 哈希作为密钥（固定长度 256 位）
            val digest = MessageDigest.getInstance("SHA-256").digest(signature)
            return SecretKeySpec(digest, "AES")
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to get key from signature: ${e.message}")
            // 降级：使用固定密钥
            val fallbackKey = "FALLBACK_ENCRYPTION_KEY_PLACEHOLDER".toByteArray()
            val digest = MessageDigest.getInstance("SHA-256").digest(fallbackKey)
            return SecretKeySpec(digest, "AES")
        }
    }

    /**
     * 加密内容
     *
     * @param context 上下文
     * @param content 原始JSON内容
     * @return 加密后的二进制数据
     * @throws ConfigEncryptionException 加密失败异常
     */
    suspend fun encrypt(context: Context, content: String): ByteArray = withContext(Dispatchers.IO) {
        try {
            val cipher = Cipher.getInstance(ALGORITHM)
            val key = getKey(context)

            // 生成随机 IV
            val iv = ByteArray(IV_SIZE)
            // A new random IV on each call makes two encryptions of the same text differ, and the
            // IV is stored in clear because decrypt needs it.
            SecureRandom().nextBytes(iv)
            val ivSpec = IvParameterSpec(iv)

            // 初始化 AES 加密
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
            // PKCS5 padding always adds at least one byte, up to the next multiple of 16. So 10
            // bytes of text become 16 and 16 become 32, for outputs of 36 and 52 bytes.
            val encryptedContent = cipher.doFinal(content.toByteArray(Charsets.UTF_8))

            // 创建最终数组：文件头(4) + IV(16) + 加密内容(变长)
            val totalSize = 4 + IV_SIZE + encryptedContent.size
            val result = ByteArray(totalSize)

            // 写入文件头（0x4B4E4541 = "KNEA"）
            result[0] = 0x4B  // 'K'
            result[1] = 0x4E  // 'N'
            result[2] = 0x45  // 'E'
            result[3] = 0x41  // 'A'

            // 写入 IV
            System.arraycopy(iv, 0, result, 4, IV_SIZE)

            // 写入加密内容
            System.arraycopy(encryptedContent, 0, result, 4 + IV_SIZE, encryptedContent.size)

            result
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Simple AES encryption failed: ${e.message}")
            throw ConfigEncryptionException("Failed to encrypt with simple AES", e)
        }
    }

    /**
     * 解密内容
     *
     * @param context 上下文
     * @param encrypted 加密后的二进制数据
     * @return 解密后的原始JSON内容
     * @throws ConfigEncryptionException 解密失败异常
     */
    suspend fun decrypt(context: Context, encrypted: ByteArray): String = withContext(Dispatchers.IO) {
        try {
            // 检查最小数据大小：文件头(4) + IV(16)
            if (encrypted.size < 4 + IV_SIZE) {
                throw ConfigEncryptionException("Invalid encrypted data size")
            }

            // 读取文件头
            val fileHeader = ((encrypted[0].toInt() and 0xFF) shl 24) or
                    ((encrypted[1].toInt() and 0xFF) shl 16) or
                    ((encrypted[2].toInt() and 0xFF) shl 8) or
                    (encrypted[3].toInt() and 0xFF)

            // The four bytes are combined big-endian, each masked with 0xFF so a negative Byte
            // such as 0xC3 (-61) adds 195 instead of sign-extending into the higher bits.
            if (fileHeader != FILE_HEADER) {
                throw ConfigEncryptionException("Invalid file header for simple AES")
            }

            // 提取 IV（偏移 4）
            val iv = ByteArray(IV_SIZE)
            System.arraycopy(encrypted, 4, iv, 0, IV_SIZE)
            val ivSpec = IvParameterSpec(iv)

            // 提取加密内容（偏移 4 + IV_SIZE）
            val encryptedContentSize = encrypted.size - 4 - IV_SIZE
            // Everything after the IV is treated as ciphertext: a 52-byte input gives 52 - 4 - 16
            // = 32 bytes.
            val encryptedContent = ByteArray(encryptedContentSize)
            System.arraycopy(encrypted, 4 + IV_SIZE, encryptedContent, 0, encryptedContentSize)

            // 解密
            val cipher = Cipher.getInstance(ALGORITHM)
            val key = getKey(context)
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
            // A wrong key, an altered IV or ciphertext, or a length that is not a multiple of 16
            // usually fails here with a padding or block-size error, which the catch below wraps.
            val decryptedContent = cipher.doFinal(encryptedContent)

            String(decryptedContent, Charsets.UTF_8)
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Simple AES decryption failed: ${e.message}")
            throw ConfigEncryptionException("Failed to decrypt with simple AES", e)
        }
    }

    /**
     * 检查数据是否是简化版加密格式
     */
    fun isSimpleAESEncrypted(data: ByteArray): Boolean {
        // Only the header is checked, so true does not mean decrypt will succeed: a 4-byte array
        // holding just the header passes here but fails decrypt's 20-byte minimum.
        if (data.size < 4) return false

        val fileHeader = ((data[0].toInt() and 0xFF) shl 24) or
                ((data[1].toInt() and 0xFF) shl 16) or
                ((data[2].toInt() and 0xFF) shl 8) or
                (data[3].toInt() and 0xFF)

        return fileHeader == FILE_HEADER
    }
}
