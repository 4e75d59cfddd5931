/*
 * Serializable pair of an application type and a build string, both kept private.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
class AppTypeAndBuild(
  private val appType: String,
  private val build: String,
)
