package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

/**
 * An organization's config offered by an invitation link, with the file's bytes as downloaded.
 */
class ToolboxEnterpriseMachineConfigSuggestion(val config: TbeMachineConfig, val rawData: ByteArray)
