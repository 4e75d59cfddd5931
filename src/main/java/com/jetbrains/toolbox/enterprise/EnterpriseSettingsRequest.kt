/*
 * A serializable description of the client: OS type, kernel version, CPU architecture and Toolbox
 * version, each defaulting to current runtime values, plus a tool list.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import kotlinx.serialization.Serializable

@Serializable
class EnterpriseSettingsRequest(
  val os: String = OS.type,
  val osVersion: String = OS.fullKernelVersion,
  val arch: String = OS.cpuArch,
  val toolboxVersion: String = Build.version,
  private val tools: List<AppTypeAndBuild>
)
