/*
 * Holds a list of local projects together with a last-modified timestamp.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.project.LocalProject

data class ProjectCacheItem(val projects: List<LocalProject>, val lastModified: Long)
