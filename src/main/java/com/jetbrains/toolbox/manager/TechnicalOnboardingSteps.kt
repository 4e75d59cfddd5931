package com.jetbrains.toolbox.manager

/**
 * The wizard pages shown on first start, in order; the stored step is an index into these.
 */
enum class TechnicalOnboardingSteps {
  /**
   * Saved progress is an index into this order, so reordering or removing entries makes a saved
   * index point at another page.
   */
  Welcome,
  EndUserAgreement,
  Configure,
}
