package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * The account on the organization's enterprise server; [activeAccount] is the one of the current
 * machine config.
 */
interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount, OAuthSecureToken> {
    /**
     * Null while there is no account. enterpriseAccount() suspends on this until it becomes
     * non-null.
     */
    val activeAccount: StateFlow<ToolboxEnterpriseAccount?>

    fun initiateLogin(config: TbeMachineConfig)
}
