/*
 * Adapts a SpaceAccount into a ServiceInstance under a SpaceService parent, reading id, name, logo
 * URL and instance URL once at construction.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.valueMatches

class SpaceServiceInstance(private val account: SpaceAccount, override val parent: SpaceService) : ServiceInstance {

    override val id: String = account.id

    override val name: String = account.organizationName

    val logoUrl: String? = account.organizationLogoUrl

    /**
     * True if either the account's domain or its full name passes valueMatches; the domain is
     * checked first, so full name is checked only on a miss.
     */
    override fun matches(filter: String): Boolean {
        return account.domain.valueMatches(filter) || account.fullName.valueMatches(filter)
    }

    override val instanceUrl: String = account.instanceUrl
}
