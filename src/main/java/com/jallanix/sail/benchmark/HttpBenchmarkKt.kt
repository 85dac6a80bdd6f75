/*
 * Declares a class in the benchmark package that has no members, state or behavior.
 */
package com.jallanix.sail.benchmark

class HttpBenchmarkKt {
}
