// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.lion3), which is not to be used:
// where FeatureUsageLogger puts the events it builds.
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent

interface FeatureUsageLogWriter {
  fun writeEvent(event: LogEvent)
}
