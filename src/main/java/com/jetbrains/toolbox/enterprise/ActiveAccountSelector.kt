/*
 * Picks the first Enterprise account whose server URL equals the machine configuration's server
 * URL, and returns null when no account matches.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount

internal class ActiveAccountSelector {
    /**
     * Selects the account whose [ToolboxEnterpriseAccount.tbeServerUrl] matches the given [TbeMachineConfig]'s
     * [TbeMachineConfig.tbeServerUrl].
     */
    suspend operator fun invoke(config: TbeMachineConfig?, accounts: List<ToolboxEnterpriseAccount>) =
        accounts.find { account -> account.tbeServerUrl == config?.tbeServerUrl }
}
