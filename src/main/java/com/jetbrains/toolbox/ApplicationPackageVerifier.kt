/*
 * Checks a downloaded file by size, then by checksums, and matches feed items by shared checksums.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File

internal object ApplicationPackageVerifier {
  internal fun verify(item: RemoteSignatureItem, file: File) {
    item.verifyFileSize(file)
    item.verifyChecksums(file)
  }

  /**
   * Returns true if any checksum pair is equal; an empty list on either side gives false.
   */
  fun isSameBySignature(a: RemoteFeedItem, b: RemoteFeedItem): Boolean {
    for (ia in a.checksums) {
      for (ib in b.checksums) {
        if (ia == ib) {
          return true
        }
      }
    }
    return false
  }

}
