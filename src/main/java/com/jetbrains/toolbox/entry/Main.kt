package com.jetbrains.toolbox.entry

import kotlin.system.exitProcess

/**
 * Starts the app the way the launcher does and keeps the process while it runs; quitting the app
 * ends the process.
 */
fun main(args: Array<String>) {
  val api = ToolboxEntry.startToolbox(args) ?: exitProcess(1)
  if (!api.integrated) {
    Thread.currentThread().join()
  }
}
