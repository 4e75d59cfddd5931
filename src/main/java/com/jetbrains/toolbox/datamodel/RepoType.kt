package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The kind of server a repository is hosted on.
 */
@Serializable
enum class RepoType {
    /**
     * Serialized by name, so renaming this constant changes the stored value.
     */
    Space
}
