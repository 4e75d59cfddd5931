package com.jetbrains.toolbox

/**
 * A URL the user entered is not usable; error is the message to show.
 */
class InvalidUrlException(val error: String) : Exception(error)
