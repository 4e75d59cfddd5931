/*
 * Exposes Space service instances built from the account provider's accounts, sorted by instance
 * URL, and routes connect and disconnect to that same provider. connect passes the configured URL
 * through the verifier and then starts a login with the verifier's result, while disconnect hands
 * the instance id straight to logout.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * [SpaceService] whose instances are derived from the accounts of a [SpaceAccountProvider].
 */

class SpaceServiceImpl internal constructor(

    private val manager: SpaceAccountProvider,

    private val spaceInstanceVerifier: SpaceInstanceVerifier,

    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob(),

    ):  SpaceService, ServiceImpl<SpaceServiceInstance>(id = "space", allowsMultipleInstances = true) {

    /**
     * Each emission of accounts is rebuilt into instances that reference this service; stateIn
     * with Eagerly starts collecting in this scope at construction, so the list stays empty until
     * the provider emits.
     */
    override val serviceInstances: StateFlow<List<SpaceServiceInstance>> = manager.accounts.map { spaceAccounts ->
        val instances = spaceAccounts.map { SpaceServiceInstance(it, this) }
        // Instances are kept sorted by their instance URL.
        instances.sortedBy { it.instanceUrl }
    }.stateIn(this, SharingStarted.Eagerly, initialValue = listOf())

    override val fusId: String
        get() = "Space"

    override val requiresLogin: Boolean
        get() = true

    override suspend fun connect(config: ServiceConfig) {
        // Configs of any other type are ignored without error, and no login is started.
        if (config is SpaceServiceConfig) {
            val instanceUrl = spaceInstanceVerifier.verify(config.instanceUrl)
            manager.initiateLogin(instanceUrl)
        }
    }

    override suspend fun disconnect(instanceId: String) {
        manager.logout(instanceId)
    }
}
