/*
 * Holds app storage in a MutableStateFlow and lets callers raise a tool's freshness, storing a
 * period that ends targetFreshness.days after today.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.FreshnessPeriod
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

interface StorageManager {
    val storage: MutableStateFlow<Storage>

    fun setToolFreshness(applicationType: String, launchDate: Instant?, targetFreshness: Freshness) {
        // Nothing changes if no period exists for this type and launch date, or canBeUpgradedTo
        // rejects the target.
        storage.value.getFreshnessPeriodFor(applicationType, launchDate)?.let { freshnessPeriod ->
            if (freshnessPeriod.canBeUpgradedTo(targetFreshness)) {
                // update retries the lambda if another writer changes storage meanwhile.
                storage.update {
                    // With days = 7, the period expires seven days after today.
                    val expiresAt = FreshnessPeriod.today().plus(targetFreshness.days.toLong(), ChronoUnit.DAYS)
                    it.copy(toolFreshness = it.toolFreshness.toMutableMap()
                        .apply {
                            put(applicationType, FreshnessPeriod(targetFreshness, expiresAt))
                        })
                }
            }
        }
    }
}
