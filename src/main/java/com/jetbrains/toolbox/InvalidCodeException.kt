package com.jetbrains.toolbox

/**
 * An OAuth2 response that does not belong to the login that was started.
 */
class InvalidCodeException(message: String) : Exception(message)
