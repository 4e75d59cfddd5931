/*
 * Serializable theme choice stored as lowercase names, with System written as "auto".
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Theme {
  @SerialName("auto") System,

  @SerialName("light") Light,

  @SerialName("dark") Dark,

}
