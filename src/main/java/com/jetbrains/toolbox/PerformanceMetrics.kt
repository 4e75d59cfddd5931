package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Samples the app's own CPU and memory use and reports them to statistics and the log.
 */
interface PerformanceMetrics {
    /**
     * Takes one sample; with cpuOnly the memory is not sampled.
     */
    fun updatePerformanceData(cpuOnly: Boolean = false)

    /**
     * These dump methods copy the most recent sample into the given event.
     */
    fun dumpMemory(to: FusFieldDescriptions.MemoryPerformance)

    fun dumpCpuPerformance(to: FusFieldDescriptions.CpuPerformance)

    fun logMetrics()
}
