// Stand-in for the Aliyun SLS Android log producer SDK (aliyun-log-android-sdk), not served by
// any registry: told the result of each record LogProducerClient keeps or fails to keep.
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}
