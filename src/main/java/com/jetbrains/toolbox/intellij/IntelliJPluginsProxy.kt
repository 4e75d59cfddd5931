package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

/**
 * Serves installed IDEs their authenticated plugin repositories through a local proxy that adds
 * the account's token.
 */
interface IntelliJPluginsProxy {
  /**
   * @return the local address of the item's proxied repository, or null when its feed has none
   */
  fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo?
}
