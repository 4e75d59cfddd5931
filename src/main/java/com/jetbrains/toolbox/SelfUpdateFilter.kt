/*
 * Holds the application quality levels that a self-update filter uses.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality

data class SelfUpdateFilter(val levels: List<ApplicationQuality>)
