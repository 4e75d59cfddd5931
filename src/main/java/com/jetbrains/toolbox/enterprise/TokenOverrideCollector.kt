package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.manager.DownloadManager

import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] which handles new [TbeMachineConfig]:
 * - detects and applies an overridden token to the Enterprise account (if present)
 */
private class TokenOverrideCollector(
    private val provider: ToolboxEnterpriseAccountProviderImpl,
    private val downloadManager: DownloadManager,
) : FlowCollector<TbeMachineConfig?> {
    /**
     * Each emitted config, including null, is passed straight to the provider; a collector
     * exception propagates to the flow being collected.
     */
    override suspend fun emit(value: TbeMachineConfig?) {
        provider.detectAndApplyOverriddenToken(downloadManager, value)
    }
}
