/*
 * Names the three main tabs; serializable so a choice can be encoded.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
enum class Tab {
    Tools,
    Projects,
    Services,
}
