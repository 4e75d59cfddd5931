/*
 * Holds a service's current ServiceInfo in a state flow that observers read through info, starting
 * from an info built from the id alone. update replaces that value only when the incoming info
 * carries the same id, and toString renders whatever value is current. The class is also its own
 * coroutine scope, using the given context, which defaults to the IO dispatcher with a supervisor
 * job.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Convenience implementation of [Service].
 *
 * Implementers provide a [Service] with instances of type [I].
 */

abstract class ServiceImpl<I : ServiceInstance>(
    final override val id: String,
    private val allowsMultipleInstances: Boolean,
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob(),
) : Service<I>, CoroutineScope {

    private val _info = MutableStateFlow(ServiceInfo(id))

    override val info: StateFlow<ServiceInfo> = _info.asStateFlow()

    override val fusId: String
        get() = id

    override fun update(serviceInfo: ServiceInfo): Boolean {
        // When the ids differ, for example "space" against any other id, the stored info stays as
        // it was and update returns false.
        val shouldUpdate = id == serviceInfo.id
        if (shouldUpdate) {
            _info.value = serviceInfo
        }
        return shouldUpdate
    }

    override fun toString(): String {
        return _info.value.toString()
    }
}
