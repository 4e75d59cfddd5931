/*
 * Keeps a fixed list of services in step with a remote feed, reports them to statistics on a
 * repeating schedule, and exposes all their instances merged into one state flow. Connect requests
 * go to the service with the matching id, while disconnects find the owning service through the
 * instance's parent. Every coroutine runs in this object's own IO scope.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Main implementation of ServiceManager
 */
class ServiceManagerImpl(
    services: List<Service<out ServiceInstance>>,
    private val remoteApplications: RemoteApplications,
    private val statisticsManager: StatisticsManager,
    private val scheduler: BackgroundTaskScheduler
) : ServiceManager {
    /**
     * The cast drops the out-projection so that each service's instance flow reads as
     * ServiceInstance.
     */
    @Suppress("UNCHECKED_CAST")
    override val services = services as List<Service<ServiceInstance>>

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the feed, statistics or
     * merge coroutines.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.IO


    init {
        launch {
            // collectLatest drops an unfinished update when a newer feed value arrives.
            remoteApplications.remoteFeed.collectLatest {
                update(it.services)
            }
        }
        launch {
            scheduler.runAndSchedule(1000) {
                statisticsManager.reportServices(this@ServiceManagerImpl)
            }
        }
    }

    // Re-publishes the combined instances of all services whenever any single service changes
    override val serviceInstances = channelFlow<List<ServiceInstance>> {
        services.forEach {
            launch {
                it.serviceInstances.collectLatest {
                    // Each change rebuilds the full list from every service's current value, not
                    // only from the service that changed.
                    send(services.flatMap { it.serviceInstances.value })
                }
            }
        }
    }.stateIn(this, SharingStarted.Eagerly, emptyList())

    /**
     * An unknown id matches nothing and the call returns without error.
     */
    override suspend fun connect(id: String, config: ServiceConfig) {
        services.firstOrNull { it.id == id }?.run {
            connect(config)
        }
    }

    override suspend fun disconnect(id: String) {
        // first throws NoSuchElementException if no current instance has this id.
        serviceInstances.value.first { it.id == id }.run {
            parent.disconnect(id)
        }
    }

    /**
     * Every info is passed to every service.
     */
    fun update(infos: List<ServiceInfo>) {
        infos.forEach {
            for (service in services) {
                service.update(it)
            }
        }
    }
}
