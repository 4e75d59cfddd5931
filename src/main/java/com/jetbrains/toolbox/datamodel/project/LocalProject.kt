/*
 * Models a project on local disk as a serializable record tagged "local-project", and defines its
 * identity key and its ordering among projects.
 */
package com.jetbrains.toolbox.datamodel.project

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.VcsInfo
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("local-project")
data class LocalProject(
    override val name: String,
    val path: String,
    override val displayPath: String,
    val defaultOpenItem: ApplicationIdAndChannel = ApplicationIdAndChannel.Companion.Empty,
    val lastModified: Instant,
    val lightIconUrl: String = "",
    val darkIconUrl: String = "",
    val favorite: Boolean = false,
    val vcsInfo: Set<VcsInfo> = emptySet(),
    val openItems: Set<OpenItem> = emptySet(),
    val runningIdes: Set<ApplicationIdAndChannel> = emptySet(),
) : Project() {

    /**
     * Built from the path alone, so records that share a path share a key even if their other
     * fields differ.
     */
    override fun key() = "project-$path"

    // Favorites come first; two favorites order by name in reverse, the rest by modification time, then by name.
    override fun compareTo(other: Project): Int {
        // Other Project kinds fall back to the base ordering.
        if (other !is LocalProject) return super.compareTo(other)
        // Non-favorites sort by ascending lastModified, so older projects come before newer ones.
        return when {
            // Operands are swapped: favorites named "B" and "A" sort with "B" first.
            favorite && other.favorite -> other.name.compareTo(name)
            favorite && !other.favorite -> -1
            !favorite && other.favorite -> 1
            else -> if (lastModified == other.lastModified) name.compareTo(other.name) else lastModified.compareTo(other.lastModified)
        }
    }

}
