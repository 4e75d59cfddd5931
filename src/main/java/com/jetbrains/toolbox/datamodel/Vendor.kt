package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The id is private, so callers can only read name. It still takes part in equality and
 * serialization.
 */
@Serializable
/**
 * Vendor information: an id and a human-readable name.
 */
data class Vendor(
    /** Vendor id  */
    private val id: String,
    /** Vendor human-readable name  */
    val name: String = ""
)
{


}
