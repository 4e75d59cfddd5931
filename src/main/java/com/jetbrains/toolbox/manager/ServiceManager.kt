/*
 * Declares a coroutine-scoped manager that lists services, publishes current instances as a
 * StateFlow, and connects or disconnects services by id.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface ServiceManager : CoroutineScope {
    val services: List<Service<ServiceInstance>>

    val serviceInstances: StateFlow<List<ServiceInstance>>

    suspend fun connect(id: String, config: ServiceConfig)

    suspend fun disconnect(id: String)

    /**
     * Returns the first service whose id matches, or null if none does.
     */
    fun getService(id: String): Service<ServiceInstance>? = services.firstOrNull { it.id == id }
}
