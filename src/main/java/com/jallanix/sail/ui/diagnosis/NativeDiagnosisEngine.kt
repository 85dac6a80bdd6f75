/*
 * Runs three groups of network diagnostics at the same time (DNS resolvers, hosts and APIs) and
 * returns a JSON report string. runDiagnosis starts one async job per group in its own IO scope.
 * Each group runner splits its config list into fixed-size chunks, runs one tester per item in a
 * chunk concurrently, and waits for the whole chunk before starting the next. Each TestResult a
 * tester reports is added to a shared list under a lock and forwarded to the caller as a
 * ParsedUpdate tagged with its section. After all three groups finish, the elapsed time goes to
 * generateReport.
 */
package com.jallanix.sail.ui.diagnosis

import android.content.Context
import com.jallanix.sail.constant.Status
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Native Diagnosis Engine
 * Coordinate all diagnostic tasks using Kotlin coroutines
 */
class NativeDiagnosisEngine(private val context: Context) {

    companion object {
        private const val TAG = "[VPN]/NativeDiagnosisEngine"
        /**
         * The chunk sizes cap how many testers of one kind run at once. With 7 resolvers and a
         * size of 3, they run as chunks of 3, 3 and then 1.
         */
        private const val DEFAULT_DNS_CONCURRENCY = 3
        private const val DEFAULT_HOST_CONCURRENCY = 5
        private const val DEFAULT_API_CONCURRENCY = 3
    }

    /**
     * Run complete diagnosis with progress callback
     */
    suspend fun runDiagnosis(
        config: DiagnosisConfig,
        callback: (ParsedUpdate) -> Unit
    ): String = withContext(Dispatchers.IO) {
        // Timing starts before any group is launched, so the duration covers all three groups,
        // including any that return at once on an empty list.
        val startTime = System.currentTimeMillis()
        // SupervisorJob keeps one failed group from cancelling its siblings directly, but awaitAll
        // below still rethrows the first failure it sees.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Results arrive from several IO threads at once, and a mutable list is not thread-safe,
        // so every add is wrapped in synchronized on resultsLock.
        val results = mutableListOf<TestResult>()
        val resultsLock = Any()

        try {
            // Launch all test phases in parallel
            val dnsResults = scope.async {
                runDNSTests(config.resolvers) { result ->
                    synchronized(resultsLock) {
                        results.add(result)
                    }
                    // The callback runs outside the lock on whichever IO thread produced the
                    // result, so calls from different groups can overlap.
                    callback.invoke(
                        ParsedUpdate(
                            section = "resolvers",
                            name = result.name,
                            status = result.status,
                            resultText = result.resultText,
                            errorCode = result.errorCode
                        )
                    )
                }
            }

            // Host results use the same lock and list as the DNS group, tagged with the section
            // "hosts".
            val hostResults = scope.async {
                runHostTests(config.hosts) { result ->
                    synchronized(resultsLock) {
                        results.add(result)
                    }
                    callback.invoke(
                        ParsedUpdate(
                            section = "hosts",
                            name = result.name,
                            status = result.status,
                            resultText = result.resultText,
                            errorCode = result.errorCode
                        )
                    )
                }
            }

            // API results are tagged with the section "apis".
            val apiResults = scope.async {
                runApiTests(config.apis) { result ->
                    synchronized(resultsLock) {
                        results.add(result)
                    }
                    callback.invoke(
                        ParsedUpdate(
                            section = "apis",
                            name = result.name,
                            status = result.status,
                            resultText = result.resultText,
                            errorCode = result.errorCode
                        )
                    )
                }
            }

            // Wait for all phases to complete
            awaitAll(dnsResults, hostResults, apiResults)

        } catch (e: Exception) {
            // The failure is logged and rethrown, so no report string is returned; the finally
            // block still cancels the scope.
            ALog.getInstance().e(TAG, "Diagnosis failed: ${e.message}")
            throw e
        } finally {
            // Cancelling stops any group still running after another one failed, and ends the
            // scope's job once all have succeeded.
            scope.cancel()
        }

        // This is measured only after every group's awaitAll has returned, so the slowest group
        // sets the duration.
        val duration = System.currentTimeMillis() - startTime
        generateReport(results, duration)
    }

    /**
     * Run DNS resolver tests
     */
    private suspend fun runDNSTests(
        resolvers: List<ResolverConfig>?,
        callback: (TestResult) -> Unit
    ) {
        // A null or empty list produces no results and no callbacks for this group.
        if (resolvers.isNullOrEmpty()) return

        // Each group gets its own supervised scope, so one tester's coroutine failing does not
        // cancel the others in its chunk.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        try {
            // chunk.map starts every tester in the chunk, then awaitAll suspends until they all
            // finish, so one slow resolver delays the whole next chunk.
            resolvers.chunked(DEFAULT_DNS_CONCURRENCY).forEach { chunk ->
                chunk.map { resolverConfig ->
                    scope.async {
                        try {
                            // The tester reports through the same callback. If test() throws, the
                            // catch turns that into one ERROR result with code EXCEPTION and the
                            // exception's message, and the chunk continues.
                            val tester = ResolverTester(context, resolverConfig) { result -> callback(result) }
                            tester.test()
                        } catch (e: Exception) {
                            ALog.getInstance().e(TAG, "DNS test failed for ${resolverConfig.name}: ${e.message}")
                            callback(
                                TestResult(
                                    name = resolverConfig.name,

                                    status = TestStatus.ERROR,
                                    resultText = "Test failed: ${e.message}",
                                    errorCode = "EXCEPTION"
                                )
                            )
                        }
                    }
                }.awaitAll()
            }
        } finally {
            // Cancelling here ends this group's scope once its chunks are done, or when an
            // exception leaves the loop.
            scope.cancel()
        }
    }

    /**
     * Run host connectivity tests
     */
    private suspend fun runHostTests(
        hosts: List<HostConfig>?,
        callback: (TestResult) -> Unit
    ) {
        if (hosts.isNullOrEmpty()) return

        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        try {
            // Hosts run five at a time, so 12 hosts run as chunks of 5, 5 and then 2.
            hosts.chunked(DEFAULT_HOST_CONCURRENCY).forEach { chunk ->
                chunk.map { hostConfig ->
                    scope.async {
                        try {
                            // A HostTester that throws produces one ERROR result named after the
                            // host config, in the same way as the DNS branch.
                            val tester = HostTester(context, hostConfig) { result -> callback(result) }
                            tester.test()
                        } catch (e: Exception) {
                            ALog.getInstance().e(TAG, "Host test failed for ${hostConfig.name}: ${e.message}")
                            callback(
                                TestResult(
                                    name = hostConfig.name,

                                    status = TestStatus.ERROR,
                                    resultText = "Test failed: ${e.message}",
                                    errorCode = "EXCEPTION"
                                )
                            )
                        }
                    }
                }.awaitAll()
            }
        } finally {
            scope.cancel()
        }
    }

    /**
     * Run API tests
     */
    private suspend fun runApiTests(
        apis: List<ApiConfig>?,
        callback: (TestResult) -> Unit
    ) {
        if (apis.isNullOrEmpty()) return

        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        try {
            // APIs run three at a time, and ApiTester is built from its config alone, without the
            // context.
            apis.chunked(DEFAULT_API_CONCURRENCY).forEach { chunk ->
                chunk.map { apiConfig ->
                    scope.async {
                        try {
                            val tester = ApiTester(apiConfig) { result -> callback(result) }
                            tester.test()
                        } catch (e: Exception) {
                            // The log line and the ERROR result both carry the exception message,
                            // so the caller sees the same text that is logged.
                            ALog.getInstance().e(TAG, "API test failed for ${apiConfig.name}: ${e.message}")
                            callback(
                                TestResult(
                                    name = apiConfig.name,

                                    status = TestStatus.ERROR,
                                    resultText = "Test failed: ${e.message}",
                                    errorCode = "EXCEPTION"
                                )
                            )
                        }
                    }
                }.awaitAll()
            }
        } finally {
            scope.cancel()
        }
    }

    /**
     * Check if VPN is enabled
     */
    private fun isVpnEnabled(): Boolean {
        return try {
            // Reports enabled only when the main activity's service status equals Started.
            MainActivity.mInstance.serviceStatus.value == Status.Started
        } catch (e: Exception) {
            // Any exception thrown while reading that status is logged as a warning and treated as
            // not enabled.
            ALog.getInstance().w(TAG, "Failed to check VPN status: ${e.message}")
            false
        }
    }

    /**
     * Generate diagnosis report
     */
    private fun generateReport(
        results: List<TestResult>,
        durationMs: Long
    ): String {
        // The individual results are not included in the report yet
        return """{
            "meta": {
                "version": "0.1.0",
                "duration_millis": $durationMs
            },
            "dns": [],
            "connectivity": [],
            "api_tests": []
        }"""
    }
}
