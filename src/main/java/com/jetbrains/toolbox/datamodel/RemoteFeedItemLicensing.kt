package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The "licensing" section of a feed entry; its contents are not read.
 */
@Serializable
class RemoteFeedItemLicensing
