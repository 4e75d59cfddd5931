/*
 * Describes a coroutine scope that holds the enterprise machine configuration as a state flow,
 * null when none is loaded, and lets the user leave the organization or accept a suggested config.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import java.io.File

interface EnterpriseConfigManager : CoroutineScope {
    val configPath: File?
    val hasAdminLevelConfig: Boolean
    val solidConfig: StateFlow<TbeMachineConfig?>

    suspend fun leaveOrganization()
    suspend fun acceptConfigFromLink(proposedConfig: ToolboxEnterpriseMachineConfigSuggestion)
}
