/*
 * Pairs the socket factory and trust manager that an HTTPS client needs together.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class CertificateManagerContext(val socketFactory: SSLSocketFactory, val trustManager: X509TrustManager)
