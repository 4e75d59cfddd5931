/*
 * Fixes Service's type parameter to SpaceServiceInstance and adds no members of its own.
 */
package com.jetbrains.toolbox.datamodel

interface SpaceService : Service<SpaceServiceInstance> {

}
