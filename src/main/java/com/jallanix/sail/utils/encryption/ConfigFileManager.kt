/*
 * Stores configuration text on disk only in encrypted form, running each operation on the IO
 * dispatcher. writeConfig sends the text through ConfigEncryptionManager.encrypt and writes the
 * raw bytes. readConfig reads them back, rejects data that isAnyEncrypted does not accept, and
 * returns ConfigEncryptionManager.decrypt's result. Existence checks and deletion work on the path
 * alone and need no Context.
 */
package com.jallanix.sail.utils.encryption

import android.content.Context
import com.jallanix.sail.logger.ALog
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.readBytes
import kotlin.io.writeBytes

/**
 * 配置文件管理工具
 * 用于加密存储和读取配置文件
 */
object ConfigFileManager {

    private const val TAG = "ConfigFileManager"

    /**
     * 加密写入配置文件
     *
     * @param context 上下文
     * @param path 文件路径
     * @param content JSON 内容
     * @throws ConfigEncryptionException 加密失败异常
     */
    suspend fun writeConfig(context: Context, path: String, content: String): Int = withContext(Dispatchers.IO) {
        try {
            val file = File(path)
            // Missing parent directories are created first so writeBytes can write to a new path;
            // a bare file name has a null parent and skips this step.
            file.parentFile?.mkdirs()

            // 加密内容
            val encrypted = ConfigEncryptionManager.encrypt(context, content)

            // 写入加密后的二进制数据
            file.writeBytes(encrypted)

            ALog.getInstance().d(TAG, "Config written (encrypted): $path")
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to write config: $path, error: ${e.message}")
            // Every failure, including one from encryption, is logged and reaches callers as
            // ConfigEncryptionException with the original as its cause.
            throw ConfigEncryptionException("Failed to write config", e)
        }
    }

    /**
     * 解密读取配置文件
     *
     * @param context 上下文
     * @param path 文件路径
     * @return 解密后的 JSON 内容
     * @throws FileNotFoundException 文件不存在
     * @throws ConfigEncryptionException 文件不是加密格式或解密失败
     */
    suspend fun readConfig(context: Context, path: String): String = withContext(Dispatchers.IO) {
        try {
            val file = File(path)
            // A missing file is checked here so it surfaces as FileNotFoundException instead of
            // being wrapped as a read failure by the generic handler below.
            if (!file.exists()) {
                throw FileNotFoundException("Config file not found: $path")
            }

            val encrypted = file.readBytes()

            // 检查文件是否是新版加密格式
            if (!ConfigEncryptionManager.isAnyEncrypted(encrypted)) {
                // 旧版未加密文件，提示重新下载
                throw ConfigEncryptionException("Unencrypted file found (old version), need to re-download")
            }

            // 解密内容
            ConfigEncryptionManager.decrypt(context, encrypted)
        } catch (e: FileNotFoundException) {
            // This clause and the next come before the generic Exception clause, so a missing file
            // or a format error passes through unchanged while other failures are logged and
            // wrapped.
            throw e
        } catch (e: ConfigEncryptionException) {
            throw e
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to read config: $path, error: ${e.message}")
            throw ConfigEncryptionException("Failed to read config", e)
        }
    }

    /**
     * 检查配置文件是否存在
     *
     * @param path 文件路径
     * @return true 文件存在
     */
    suspend fun fileExists(path: String): Boolean = withContext(Dispatchers.IO) {
        File(path).exists()
    }

    /**
     * 删除配置文件
     *
     * @param path 文件路径
     * @return true 删除成功
     */
    suspend fun deleteConfig(path: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val file = File(path)
            // File.delete returns false both when the file is absent and when it cannot be
            // removed; only a thrown exception is logged.
            file.delete()
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "Failed to delete config: $path, error: ${e.message}")
            false
        }
    }
}
