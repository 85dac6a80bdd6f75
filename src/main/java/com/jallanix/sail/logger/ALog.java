/*
 * Sends app log lines both to Android logcat and to a remote SLS log store through one producer
 * client. A shared instance comes from getInstance. The remote side works only between initialize,
 * which creates the client, and release, which clears it; outside that span d, i, w and e write to
 * logcat only. Each remote record carries device fields computed in the constructor, the user id
 * from setUserId, the tag, and the message prefixed with a local timestamp. The methods that
 * change state or log are synchronized on the instance, so calls from different threads run one at
 * a time.
 */
package com.jallanix.sail.logger;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.aliyun.sls.android.producer.LogProducerResult;

import java.util.Calendar;
import java.util.Locale;

public final class ALog {
    /**
     * volatile makes the fully constructed instance visible to threads that read it outside the
     * lock in getInstance.
     */
    private static volatile ALog mInstance = null;
    private LogProducerConfig mLogCfg = null;
    /**
     * Null before initialize succeeds and again after release; every logging method checks it and
     * skips the remote record when it is null.
     */
    private LogProducerClient mLogClient = null;
    private String mLogFile;
    private String mDevType;
    private String mDevId;
    private String mUserId;

    private static final String TAG = "[LXHVPN]/" + "ALog";

    public final static int VERBOSE = Log.VERBOSE;
    public final static int DEBUG = Log.DEBUG;
    public final static int INFO = Log.INFO;
    public final static int WARN = Log.WARN;
    public final static int ERROR = Log.ERROR;
    public final static int ASSERT = Log.ASSERT;

    /**
     * The device description is built once from brand, product, hardware, incremental build, SDK
     * level and release joined with dashes; the user id stays unknown until setUserId replaces it.
     */
    public ALog() {
        mDevType = Build.BRAND + "-" + Build.PRODUCT + "-" + Build.HARDWARE + "-" + Build.VERSION.INCREMENTAL
        + "-sdk " + Build.VERSION.SDK_INT + "-android" + Build.VERSION.RELEASE;
        mDevId = Build.ID;
        mUserId = "unknown";
    }

    @NonNull
    public static ALog getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each creating one.
        if (mInstance == null) { 
            synchronized(ALog.class) {
                if (mInstance == null) { 
                    mInstance = new ALog();
                }
            }
        }
        return mInstance;
    }

    /**
     * A LogProducerException from the config or client constructor is caught and printed, leaving
     * mLogClient as it was, so remote logging just stays off in that case.
     */
    public synchronized boolean initialize(@NonNull Context ctx, @Nullable String logFile) {
        mLogFile = logFile;
        try {
            Log.d(TAG, "load config success, begin init");
            String endpoint = "https://cn-shanghai.log.aliyuncs.com";
            String project = "sail-log";
            String logstore = "sail-android-prod";
            String accessKeyId = "YOUR_ACCESS_KEY_ID";
            String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
            mLogCfg = new LogProducerConfig(ctx, endpoint, project, logstore, accessKeyId, accessKeySecret);
            mLogCfg.setTopic("sail_topic");
            mLogCfg.addTag("TAG", "sail_tag");
            // Packets are bounded at 1 MiB (1024 * 1024 bytes) and 1024 records with a 3000 ms
            // timeout; the buffer limit is 64 MiB and one send thread is used.
            mLogCfg.setPacketLogBytes(1024 * 1024);
            mLogCfg.setPacketLogCount(1024);
            mLogCfg.setPacketTimeout(3000);
            mLogCfg.setMaxBufferLimit(64 * 1024 * 1024);
            mLogCfg.setSendThreadCount(1);
            // Persistence is given 0, while the file settings that follow still pass logFile, at
            // most 10 files of 1 MiB each and 64 * 1024 = 65536 records.
            mLogCfg.setPersistent(0);
            mLogCfg.setPersistentFilePath(logFile);
            mLogCfg.setPersistentForceFlush(1);
            mLogCfg.setPersistentMaxFileCount(10);
            mLogCfg.setPersistentMaxFileSize(1024 * 1024);
            mLogCfg.setPersistentMaxLogCount(64 * 1024);
            // The callback only reports each send result to logcat; nothing here retries a failed
            // send.
            mLogClient = new LogProducerClient(mLogCfg, new LogProducerCallback() {
                @Override
                public void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes) {
                    Log.d(TAG, "<onCall> resultCode=" + resultCode 
                            + ", reqId=" + reqId 
                            + ", errorMessage=" + errorMessage 
                            + ", logBytes=" + logBytes 
                            + ", compressedBytes=" + compressedBytes);
                }
            });
        } catch (LogProducerException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "<initialize> done, logFile=" + logFile);
        return true;
    }

    /**
     * Destroys the producer and drops the reference, so later log calls reach logcat only until
     * initialize creates a new client.
     */
    public synchronized void release() {
        if (mLogClient != null) {
            mLogClient.destroyLogProducer();
            mLogClient = null;
        }
        mLogFile = null;
    }

    /**
     * Only records built after this call carry the new uid; records already handed to the client
     * keep the old one.
     */
    public synchronized void setUserId(@NonNull String userId) {
        mUserId = userId;
        Log.d(TAG, "<setUserId> userId=" + mUserId);
    }

    /**
     * Returns 0 regardless of outcome. Unlike i, w and e, d checks the addLog result and reports a
     * result other than LOG_PRODUCER_OK to logcat under the plain ALog tag.
     */
    public synchronized int d(@NonNull String tag, @NonNull String msg) {
        Log.d(tag, msg);
        if (mLogClient != null) {
            com.aliyun.sls.android.producer.Log log = new com.aliyun.sls.android.producer.Log();
            // v carries the literal 1.4.0, d the device description, did the build id and uid the
            // current user id; the same keys appear in every level's record.
            log.putContent("v", "1.4.0");
            log.putContent("d", mDevType);
            log.putContent("did", mDevId);
            log.putContent("uid", mUserId);
            log.putContent("tag", tag);
            // The timestamp from getTimestamp is prepended, so the stored text reads [year-MM-dd
            // HH:mm:ss.ms] followed by a space and msg.
            log.putContent("msg", getTimestamp() + msg);
            LogProducerResult result = mLogClient.addLog(log);
            if (result != LogProducerResult.LOG_PRODUCER_OK) {
                Log.d("ALog", "<addLog> error, result=" + result);
            }
        }
        return 0;
    }

    public synchronized int i(@NonNull String tag, @NonNull String msg) {
        Log.i(tag, msg);
        if (mLogClient != null) {
            com.aliyun.sls.android.producer.Log log = new com.aliyun.sls.android.producer.Log();
            log.putContent("v", "1.4.0");
            log.putContent("d", mDevType);
            log.putContent("did", mDevId);
            log.putContent("uid", mUserId);
            log.putContent("tag", tag);
            log.putContent("msg", getTimestamp() + msg);
            mLogClient.addLog(log);
        }
        return 0;
    }

    public synchronized int w(@NonNull String tag, @NonNull String msg) {
        Log.w(tag, msg);
        if (mLogClient != null) {
            com.aliyun.sls.android.producer.Log log = new com.aliyun.sls.android.producer.Log();
            log.putContent("v", "1.4.0");
            log.putContent("d", mDevType);
            log.putContent("did", mDevId);
            log.putContent("uid", mUserId);
            log.putContent("tag", tag);
            log.putContent("msg", getTimestamp() + msg);
            mLogClient.addLog(log);
        }
        return 0;
    }

    public synchronized int e(@NonNull String tag, @NonNull String msg) {
        Log.e(tag, msg);
        if (mLogClient != null) {
            com.aliyun.sls.android.producer.Log log = new com.aliyun.sls.android.producer.Log();
            log.putContent("v", "1.4.0");
            log.putContent("d", mDevType);
            log.putContent("did", mDevId);
            log.putContent("uid", mUserId);
            log.putContent("tag", tag);
            log.putContent("msg", getTimestamp() + msg);
            mLogClient.addLog(log);
        }
        return 0;
    }

    public synchronized void flush() {

    }

    @NonNull
    private String getTimestamp() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March reads as 2 and becomes 3.
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        int ms = now.get(Calendar.MILLISECOND);
        // Month, day, hour, minute and second are padded to two digits, but milliseconds use plain
        // %d, so 7 ms prints as .7 and 70 ms as .70.
        return String.format(Locale.getDefault(), "[%d-%02d-%02d %02d:%02d:%02d.%d] ",
                year, month, day, hour, minute, second, ms);
    }
}
