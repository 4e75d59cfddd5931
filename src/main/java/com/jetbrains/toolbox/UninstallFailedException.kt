/*
 * An exception that carries only a message string and no cause.
 */
package com.jetbrains.toolbox

class UninstallFailedException(message: String) : Exception(message)
