// Stand-in for the maker's statistics validator (com.intellij.internal.statistic.eventLog.validator), which is
// not to be used: keeps only the events that the allowed list in [storage] accepts.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport

class SensitiveDataValidator<S : ValidationRuleStorage<*>>(private val storage: S) {
  /** [event] when its group, version, build, event id and every data field are allowed, otherwise null. */
  fun validateEvent(event: LogEvent): LogEvent? =
    event.takeIf { storage.getGroupRules(it.group.id)?.accepts(it) == true }

  /** [report] with only its allowed events; a record left empty is dropped. */
  fun validateReport(report: ValidatedFusReport): ValidatedFusReport = ValidatedFusReport(
    report.product,
    report.device,
    report.recorder,
    report.internal,
    report.records.map { record -> ValidatedFusRecord(record.events.mapNotNull(::validateEvent)) }.filter { it.events.isNotEmpty() },
  )
}
