package com.jetbrains.toolbox.datamodel.project

import kotlinx.serialization.Serializable

/**
 * Base type of all projects, ordered by display path, then by name.
 */
@Serializable
sealed class Project: Comparable<Project> {

    abstract val name: String

    /** Path under which the project is displayed **/
    abstract val displayPath: String

    abstract fun key(): String

    /**
     * Ordering compares displayPath first and name only on ties, so "a/x" sorts before "b/a".
     */
    override fun compareTo(other: Project): Int {
        return projectComparator.compare(this, other)
    }

    companion object {
        private val projectComparator =
            compareBy<Project> { it.displayPath }
                .thenBy { it.name }
    }

}
