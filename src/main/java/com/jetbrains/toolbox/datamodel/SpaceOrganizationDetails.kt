/*
 * Serializable organization record where name is required and logoId may be null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SpaceOrganizationDetails(val name: String, val logoId: String?)
