/*
 * Contract for types holding extra environment variables and optional IntelliJ options; the
 * self-typed parameter T lets plus return the implementing type.
 */
package com.jetbrains.toolbox.datamodel

interface WithAdditionalEnvironmentVariables<T : WithAdditionalEnvironmentVariables<T>> {
  val additionalEnvironmentVariables: Map<String, String>
  val intellijOptions: AdditionalInstallStep.IntelliJOptions?;

  operator fun plus(pair: Pair<String, String>): T
}
