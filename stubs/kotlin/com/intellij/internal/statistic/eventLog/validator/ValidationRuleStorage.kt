// Stand-in for the maker's statistics validator (com.intellij.internal.statistic.eventLog.validator), which is
// not to be used: where the validator finds the allowed list's rules.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.lion3.LogEvent

interface ValidationRuleStorage<T : Comparable<T>> {
  /** The rules of the group [groupId], or null when the allowed list has no such group. */
  fun getGroupRules(groupId: String): GroupValidationRules?
}

/** The allowed list's rules of one group. */
interface GroupValidationRules {
  /** Whether [event] (its group version, build, event id and each data field) is allowed. */
  fun accepts(event: LogEvent): Boolean
}
