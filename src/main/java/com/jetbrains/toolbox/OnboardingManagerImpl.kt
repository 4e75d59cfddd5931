/*
 * Keeps onboarding progress in the shared storage flow and exposes it as read-only state flows.
 * Saves and reset write only through storageManager.storage.update; a collector launched at
 * construction copies each stored onboarding value into the private flows, which are first seeded
 * from the current storage value. Unprocessed informational steps exist only in memory and are
 * never stored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import com.jetbrains.toolbox.manager.Onboarding
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class OnboardingManagerImpl(private val storageManager: StorageManager) : OnboardingManager, CoroutineScope {
  /**
   * SupervisorJob keeps one failing child coroutine from cancelling the scope; the storage
   * collector runs on the IO dispatcher.
   */
  override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

  private val _currentTechnicalStep = MutableStateFlow(storageManager.storage.value.onboarding.currentTechnicalStep)
  override val currentTechnicalStep: StateFlow<Int> = _currentTechnicalStep.asStateFlow()

  private val _processedInformationalSteps =
    MutableStateFlow(storageManager.storage.value.onboarding.processedInformationalSteps)
  override val processedInformationalSteps: StateFlow<List<Int>> = _processedInformationalSteps.asStateFlow()

  /**
   * Starts empty on every construction; steps enter it only through
   * registerUnprocessedInformationalStep.
   */
  private val _unprocessedInformationalSteps = MutableStateFlow<Set<InformationalOnboardingSteps>>(emptySet())
  override val unprocessedInformationalSteps: StateFlow<Set<InformationalOnboardingSteps>> =
    _unprocessedInformationalSteps.asStateFlow()

  private val _technicalOnboardingFinished =
    MutableStateFlow(storageManager.storage.value.onboarding.isTechnicalOnboardingFinished)
  override val technicalOnboardingFinished = _technicalOnboardingFinished.asStateFlow()

  private val _informationalOnboardingFinished =
    MutableStateFlow(storageManager.storage.value.onboarding.isInformationalOnboardingFinished)
  override val informationalOnboardingFinished: StateFlow<Boolean> = _informationalOnboardingFinished.asStateFlow()

  init {
    // Mirror the persisted onboarding state into the local flows, declared above so that they exist
    // when the collector first runs
    launch {
      // The block only assigns values and never suspends, so each emission is copied in full
      // before the next one.
      storageManager.storage.collectLatest { storage ->
        _currentTechnicalStep.value = storage.onboarding.currentTechnicalStep
        _processedInformationalSteps.value = storage.onboarding.processedInformationalSteps
        _technicalOnboardingFinished.value = storage.onboarding.isTechnicalOnboardingFinished
        _informationalOnboardingFinished.value = storage.onboarding.isInformationalOnboardingFinished
      }
    }
  }

  override fun saveCurrentTechnicalStep(stepIndex: Int) {
    // Only storage is written here; currentTechnicalStep changes once the collector copies the new
    // value.
    storageManager.storage.update {
      it.copy(
        onboarding = it.onboarding.copy(currentTechnicalStep = stepIndex)
      )
    }
  }

  override fun saveProcessedInformationalStep(step: InformationalOnboardingSteps) {
    // Duplicate ids are ignored, checked against the mirrored list, which may lag storage until
    // the collector runs.
    if (processedInformationalSteps.value.contains(step.id)) return
    storageManager.storage.update {
      // Appends to the mirrored list, e.g. [1, 2] plus id 4 gives [1, 2, 4].
      val newStoredSteps = processedInformationalSteps.value + step.id
      it.copy(
        onboarding = it.onboarding.copy(processedInformationalSteps = newStoredSteps)
      )
    }
    unregisterInformationalStep(step)
  }

  override fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps) {
    // Registering a step already present returns the same set, so the flow does not emit.
    _unprocessedInformationalSteps.update {
      if (it.contains(step)) it else it + step
    }
  }

  override fun reset() {
    // Clears the in-memory set that storage does not hold; the stored flows follow
    // Onboarding.empty through the collector.
    _unprocessedInformationalSteps.value = emptySet()
    storageManager.storage.update {
      it.copy(
        onboarding = Onboarding.empty
      )
    }
  }

  private fun unregisterInformationalStep(step: InformationalOnboardingSteps) {
    _unprocessedInformationalSteps.update {
      if (it.contains(step)) it - step else it
    }
  }
}
