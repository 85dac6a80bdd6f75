// Stand-in for the Aliyun SLS Android log producer SDK (aliyun-log-android-sdk), not served by
// any registry: the answer of LogProducerClient.addLog.
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    /** The record was kept. Its ordinal, 0, is the callback's resultCode for success. */
    LOG_PRODUCER_OK,
    /** The record is null or the client has been destroyed. */
    LOG_PRODUCER_INVALID,
    /** The record could not be written to the persistent file. */
    LOG_PRODUCER_WRITE_ERROR
}
