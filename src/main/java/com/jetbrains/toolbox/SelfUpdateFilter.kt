package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality

/**
 * Holds the quality levels the self-update accepts.
 */
internal data class SelfUpdateFilter(val levels: List<ApplicationQuality>)
