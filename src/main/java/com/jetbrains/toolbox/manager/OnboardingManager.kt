package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface OnboardingManager {
  val currentTechnicalStep: StateFlow<Int>

  /**
   * Ids of the informational steps already shown and dismissed.
   */
  val processedInformationalSteps: StateFlow<List<Int>>

  /**
   * Steps whose callouts are on screen and waiting to be shown, in registration order.
   */
  val unprocessedInformationalSteps: StateFlow<Set<InformationalOnboardingSteps>>

  val technicalOnboardingFinished: StateFlow<Boolean>

  val informationalOnboardingFinished: StateFlow<Boolean>

  fun saveCurrentTechnicalStep(stepIndex: Int)

  fun saveProcessedInformationalStep(step: InformationalOnboardingSteps)

  /**
   * Registering the same step twice keeps a single entry, because the set holds each step once.
   */
  fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps)

  fun reset()
}
