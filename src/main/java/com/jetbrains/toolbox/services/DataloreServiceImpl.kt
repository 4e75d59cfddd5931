/*
 * Holds the Datalore connection as one nullable instance in a state flow, seeded from the stored
 * dataloreConnected flag. connect and disconnect first update that flag and then set or clear the
 * instance. serviceInstances exposes the instance as a list of zero or one element.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class DataloreServiceImpl(val storageManager: StorageManager) : ServiceImpl<DataloreServiceInstance>(
    "Datalore", false
) {
    private val _instance = MutableStateFlow<DataloreServiceInstance?>(
        if (storageManager.storage.value.dataloreConnected) {
            DataloreServiceInstance(this)
        } else {
            null
        }

    )

    /**
     * Collected eagerly in this service's own scope, so the list follows _instance without
     * subscribers; it reads empty until the first mapping runs.
     */
    override val serviceInstances: StateFlow<List<DataloreServiceInstance>> =
        _instance.map { listOfNotNull(it) }.stateIn(this, SharingStarted.Eagerly, emptyList())

    override val requiresLogin: Boolean
        get() = false

    override suspend fun connect(config: ServiceConfig) {
        // Any other config type is ignored without touching storage or state.
        if (config !is DataloreServiceConfig) return
        storageManager.storage.update {
            it.copy(dataloreConnected = true)
        }
        val instance = DataloreServiceInstance(this)
        this._instance.value = instance
        // With no osIntegrationManager the page is not opened, but the connection is still stored
        // and published.
        config.osIntegrationManager?.openUrl("https://www.jetbrains.com/datalore?utm_source=product&utm_medium=link&utm_campaign=TBA")
    }

    /**
     * instanceId is not consulted: any id clears the single instance and the stored flag.
     */
    override suspend fun disconnect(instanceId: String) {
        storageManager.storage.update {
            it.copy(dataloreConnected = false)
        }
        _instance.value = null
    }

    companion object
}
