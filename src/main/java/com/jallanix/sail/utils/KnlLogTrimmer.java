/*
 * Cuts a log file in the app's external files directory down to its last 400 MiB, starting at a
 * line boundary. It copies that tail to a temp file and renames the temp file over the original.
 * It returns false without trimming for a missing or undersized file, and on any exception.
 */
package com.jallanix.sail.utils;

import android.content.Context;

import com.jallanix.sail.logger.ALog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class KnlLogTrimmer {
  private static final String TAG = "[LXHVPN]/KnlLogTrimmer";

  //  保留400M
  private static final long LOGFILE_SIZE_LIMIT = (1024 * 1024 * 400);

  private static final int BLOCK_SIZE = 1024 * 1024 * 4;

  // 裁剪保留日志，裁剪前日志文件大小必须不小于LOGFILE_SIZE_LIMIT
  public static boolean trimFile(Context context, String fileName) {
    try {
      // 获取指定目录（共享分区）
      File dir = context.getExternalFilesDir(null);
      // 获取原始文件
      File logFile = new File(dir, fileName);
      if (!logFile.exists()) { return false; }

      if (logFile.length() < LOGFILE_SIZE_LIMIT) { return false; }

      try (RandomAccessFile raInFile = new RandomAccessFile(logFile, "rw")) {
        long keepSize = Math.min(LOGFILE_SIZE_LIMIT, raInFile.length());
        // Given the size check above, keepSize equals the limit, so copying starts that many bytes
        // before the end; for example, a 500 MiB file is copied from 100 MiB onward.
        long seek2Pos = Math.max(raInFile.length() - keepSize, 0);
        File tmpFile = File.createTempFile("temp_log", ".tmp", dir);
        try (RandomAccessFile raOutFile = new RandomAccessFile(tmpFile, "rw")) {
          byte[] buffer = new byte[BLOCK_SIZE];
          int size;
          // 定位到开始保留点，向前查找换行符，从完整的行开始保留
          raInFile.seek(seek2Pos);
          // Each read advances one byte, so stepping back two moves one byte earlier; the scan
          // stops just past a newline, so the kept tail starts with a whole line.
          while (raInFile.read() != '\n') {
            raInFile.seek(raInFile.getFilePointer() - 2);
          }
          while ((size = raInFile.read(buffer)) > 0) {
            raOutFile.write(buffer, 0, size);
          }
        } catch (IOException | RuntimeException copyExp) {
          // A failed copy leaves the log as it was and removes its partial temp file.
          tmpFile.delete();
          throw copyExp;
        }
        logFile.delete();
        tmpFile.renameTo(logFile);
        ALog.getInstance().d(TAG, "<trimFile> successful, fileName=" + fileName);
      }
    } catch (IOException ioExp) {
      ioExp.printStackTrace();
      ALog.getInstance().e(TAG, "<trimFile> [IO_EXP], fileName=" + fileName + ", ioExp=" + ioExp);
      return false;
    } catch (Exception exp) {
      exp.printStackTrace();
      ALog.getInstance().e(TAG, "<trimFile> [EXP], fileName=" + fileName + ", exp=" + exp);
      return false;
    }

    return true;
  }
}
