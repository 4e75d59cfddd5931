/*
 * Exposes the manager's only SpaceService; single() throws unless exactly one exists.
 */
@file:JvmName("ServiceManagerKt")

package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.SpaceService

val ServiceManager.space: SpaceService
    get() = services.filterIsInstance<SpaceService>().single()
