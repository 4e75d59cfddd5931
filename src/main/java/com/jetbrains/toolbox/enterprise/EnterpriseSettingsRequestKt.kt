/*
 * Adds a request's Toolbox version, OS, OS version and architecture to a URL builder as query
 * parameters. The default request describes this client with no tools.
 */
@file:JvmName("EnterpriseSettingsRequestKt")

package com.jetbrains.toolbox.enterprise

import okhttp3.HttpUrl

fun HttpUrl.Builder.addEnterpriseSettingsRequest(req: EnterpriseSettingsRequest = EnterpriseSettingsRequest(tools = listOf())): HttpUrl.Builder {
  return addQueryParameter("toolbox-version", req.toolboxVersion)
    .addQueryParameter("os", req.os)
    .addQueryParameter("os-version", req.osVersion)
    .addQueryParameter("arch", req.arch)
}
