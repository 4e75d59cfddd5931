/*
 * Keeps cached projects and their modification time per key in a concurrent map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.project.LocalProject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

open class ProjectCache {
    private var cache: ConcurrentHashMap<String, ProjectCacheItem> = ConcurrentHashMap()
    fun cached(key: String): Boolean = cache.containsKey(key)

    open fun update(key: String, value: ProjectCacheItem) {
        cache[key] = value
    }

    /**
     * Returns copies with runningIdes cleared; an unknown key yields an empty list.
     */
    open fun getProjects(key: String): List<LocalProject> =
        cache[key]?.projects?.map { it.copy(runningIdes = emptySet()) } ?: emptyList()

    /**
     * Long.MIN_VALUE for an unknown key, so any recorded time compares newer.
     */
    fun lastModified(key: String): Long = cache[key]?.lastModified ?: Long.MIN_VALUE
}
