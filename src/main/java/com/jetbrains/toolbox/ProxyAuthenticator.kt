package com.jetbrains.toolbox


import java.net.InetSocketAddress

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class ProxyAuthenticator(private val settings: SettingsManager, private val credentialsPrompt: (String) -> Unit) : Authenticator {

  override fun authenticate(route: Route?, response: Response): Request? {

    // OkHttp sends a synthetic "OkHttp-Preemptive" challenge before a CONNECT through a proxy, so
    // credentials are attached up front; a plain-HTTP request gets them on the proxy's first 407.
    if (response.challenges().any { it.scheme.equals("OkHttp-Preemptive", ignoreCase = true) } ||
      response.request.header("Proxy-Authorization") == null && settings.settings.value.proxy.auth.username.isNotEmpty()) {
      return addProxyAuthorizationHeader(response.request)
    }

    // Address is null when there is no route or the proxy address isn't an InetSocketAddress; the
    // prompt then shows "null:null".
    val address = (route?.proxy?.address() as? InetSocketAddress)

    val hostname = address?.hostName
    val port = address?.port

    credentialsPrompt("$hostname:$port")

    // Returning null gives up on this response; the user is only prompted, never retried here.
    return null
  }

  private fun addProxyAuthorizationHeader(request: Request): Request {
    val proxyUsername = settings.settings.value.proxy.auth.username

    // With no username configured the request goes out without a Proxy-Authorization header.
    if (proxyUsername.isEmpty()) {
      return request
    }

    val credential = Credentials.basic(proxyUsername, settings.proxyPassword)
    return request.newBuilder().header("Proxy-Authorization", credential).build()
  }

}
