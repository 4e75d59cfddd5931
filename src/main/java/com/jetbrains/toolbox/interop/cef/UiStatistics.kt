/*
 * Function object with no arguments. Unlike the activation handler, it launches even the logging
 * on UIGlobalState's scope, so invoke does not wait for the logging.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch

/**
 * Runs when the window goes to the background: logs it.
 */
internal class UiStatistics(
    private val statisticsManager: StatisticsManager,
    private val uiGlobalState: UIGlobalState,
) : () -> Unit {
    override fun invoke() {
        uiGlobalState.launch { statisticsManager.logger.log(Fus.Counters.Performance.windowDeactivated) }
    }
}
