package com.jetbrains.toolbox.manager

/**
 * Callouts that introduce parts of the window. [id] is what storage keeps; of the steps sharing a
 * [context] only one callout shows at a time.
 */
enum class InformationalOnboardingSteps(val id: Int, val context: String) {
  /**
   * The ids are stored, so never renumber or reuse one.
   */
  FirstIDEInstalled(0, "tools"),
  AvailableTools(1, "tools"),
  ProjectsDetected(2, "tabs"),
  Services(3, "tabs"),
  SpaceConnected(4, "services"),
}
