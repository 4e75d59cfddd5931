package com.jetbrains.toolbox.accounts

/**
 * The account has to log in again to get a token.
 */
class LoginRequiredException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The auth server could not be reached.
 */
class NetworkConnectivityException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The user or the server refused the authorization.
 */
class AuthorizationRejectionException(message: String, cause: Throwable? = null) : Exception(message, cause)
