/*
 * Samples JVM CPU load and heap and non-heap memory usage into queues, then summarizes them as log
 * lines or into usage-statistics fields. Callers invoke updatePerformanceData repeatedly to
 * collect samples; logMetrics, dumpMemory and dumpCpuPerformance only read the queues plus the
 * live process CPU time. Memory is sampled only on full updates, so the queues can hold different
 * numbers of samples.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.util.Locale
import kotlin.math.pow
import org.tinylog.kotlin.Logger

class PerformanceMetricsImpl(
    private val cpuMonitor: OperatingSystemMXBean = ManagementFactory
        .getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean,
    private val memoryMonitor: MemoryMXBean = ManagementFactory.getMemoryMXBean()
) : PerformanceMetrics {

    /**
     * Only the CPU queue gets an explicit capacity of 200; the memory queues use the queue's
     * default.
     */
    private val myCpuValues: EvictingQueue<Double> = EvictingQueue(capacity = 200)
    private val myHeapMemoryValues: EvictingQueue<MemoryUsage> = EvictingQueue()
    private val myNonHeapMemoryValues: EvictingQueue<MemoryUsage> = EvictingQueue()

    /**
     * With no non-NaN samples, average() returns NaN, which is formatted as "NaN".
     */
    private fun averageCpu(): String {
        val cpuAverage = myCpuValues.elements
            .filterNot { it.isNaN() }
            .average()
        return analyticsString(cpuAverage)
    }

    private fun cpuTime(): String {
        // processCpuTime is in nanoseconds, so dividing by 10^9 gives seconds, e.g. 2,500,000,000
        // ns becomes "2.500".
        val cpuTime = cpuMonitor.processCpuTime / 10.0.pow(9.0)
        return analyticsString(cpuTime)
    }

    private fun systemLoadAverage(): Double = cpuMonitor.systemLoadAverage

    private fun averageHeap(): String = humanMemorySize(myHeapMemoryValues.elements
        .map { it.used }
        .average())

    private fun averageNonHeap(): String = humanMemorySize(myNonHeapMemoryValues.elements
        .map { it.used }
        .average())

    override fun updatePerformanceData(cpuOnly: Boolean) {
        // cpuLoad is a fraction from 0.0 to 1.0, or negative when unavailable.
        myCpuValues.push(cpuMonitor.cpuLoad)
        if (cpuOnly) {
            return
        }
        memoryMonitor.heapMemoryUsage?.let { myHeapMemoryValues.push(it) }
        memoryMonitor.nonHeapMemoryUsage?.let { myNonHeapMemoryValues.push(it) }
    }

    /**
     * A field is written only when its queue yields a value, so fields for empty queues keep what
     * the target already held.
     */
    override fun dumpMemory(to: FusFieldDescriptions.MemoryPerformance) {
        average(myHeapMemoryValues)?.let { to.averageHeap = humanMemorySize(it, withSpace = false) }
        average(myNonHeapMemoryValues)?.let { to.averageNonHeap = humanMemorySize(it, withSpace = false) }

        max(myHeapMemoryValues)?.let { to.maxHeap = humanMemorySize(it.toDouble(), withSpace = false) }
        max(myNonHeapMemoryValues)?.let { to.maxNonHeap = humanMemorySize(it.toDouble(), withSpace = false) }
    }

    /**
     * MemoryUsage.max is -1 when undefined, so those samples are skipped; the result is null when
     * none remain.
     */
    private fun max(queue: EvictingQueue<MemoryUsage>): Long? =
        queue.elements
            .map { it.max }
            .filterNot { it == -1L }
            .maxOrNull()

    override fun dumpCpuPerformance(to: FusFieldDescriptions.CpuPerformance) {
        val processCpuTimeNanos = cpuMonitor.processCpuTime
        val averageCpuUsage = myCpuValues.elements
            .filterNot { it.isNaN() || it == -1.0 }
            .average()
        if (!averageCpuUsage.isNaN()) to.averageUsage = averageCpuUsage.toFloat()
        // -1 means CPU time is unsupported, so cpuTime is then left unset.
        if (processCpuTimeNanos != -1L) to.cpuTime = (processCpuTimeNanos / 10.0.pow(9.0)).toFloat()
    }

    private fun average(queue: EvictingQueue<MemoryUsage>): Double? =
        queue.elements
            .map { it.used }
            .average()
            .takeIf { !it.isNaN() }

    override fun logMetrics() {
        Logger.info(
            """
         Average CPU: ${averageCpu()},
         cpu time: ${cpuTime()} s,
         average system load for last minute: ${systemLoadAverage()}
      """.trimIndent()
        )
        Logger.info(
            """
        Average heap memory usage: ${averageHeap()},
        average non-heap memory usage: ${averageNonHeap()}.
      """.trimIndent()
        )
        // Both queues must be non-empty before element 0 is read for its max limit.
        if (myHeapMemoryValues.elements.isNotEmpty() && myNonHeapMemoryValues.elements.isNotEmpty()) {
            Logger.info(
                """
          max allowed heap memory for Toolbox JVM: ${humanMemorySize(myHeapMemoryValues.elements[0].max.toDouble())},
          max allowed non-heap memory for Toolbox JVM: ${
                    humanMemorySize(myNonHeapMemoryValues.elements[0].max.toDouble())
                }.
        """.trimIndent()
            )
        }
    }


    /**
     * Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale; e.g.
     * 0.12345 becomes "0.123".
     */
    private fun analyticsString(value: Double): String = String.format(Locale.ENGLISH, "%.3f", value)
}
