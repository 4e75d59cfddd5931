/*
 * Serializable onboarding progress; the defaults mark technical onboarding done and every
 * informational step but Services processed, while empty starts at step zero with only Services
 * processed.
 */
package com.jetbrains.toolbox.manager

import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
  val currentTechnicalStep: Int =  TechnicalOnboardingSteps.values().size,
  val processedInformationalSteps: List<Int> = InformationalOnboardingSteps.values().filterNot { it ==  InformationalOnboardingSteps.Services }.map { it.id }
) {
  val isTechnicalOnboardingFinished
    get() = currentTechnicalStep >= TechnicalOnboardingSteps.values().size

  // Compares counts only, so the default list, which lacks Services, is never finished.
  val isInformationalOnboardingFinished
    get() = processedInformationalSteps.size == InformationalOnboardingSteps.values().size

  companion object {
    val empty = Onboarding(0, listOf(InformationalOnboardingSteps.Services.id))
  }
}
