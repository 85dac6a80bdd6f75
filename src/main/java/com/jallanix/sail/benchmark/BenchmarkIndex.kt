package com.jallanix.sail.benchmark

object BenchmarkIndex {

    /**
     * Each index selects the same slot in BenchmarkMgr's URL, method, benchmark, time and callback
     * arrays.
     */
    const val GMAIL         =  0
    const val CHATGPT       =  1
    const val CLAUDE_CODE   =  2
    const val MANUS         =  3
    const val BAIDU         =  4
    const val INTRANET      =  5
    const val KN_WORKSPACE  =  6
    const val KN_CHAT       =  7
    /**
     * COUNT sizes those arrays, so it must stay one past the highest index.
     */
    const val COUNT         =  8 // Total number of indexes, specifically the list of benchmark results
}
