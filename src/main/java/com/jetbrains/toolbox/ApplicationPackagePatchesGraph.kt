/*
 * For a remote build, finds the cheapest chain of patches that starts from an installed local
 * build, with one search per application type. The constructor makes one OptimalPatches for each
 * distinct application type among the local items. Each OptimalPatches runs a multi-source
 * shortest-path search over the valid patches, weighted by patch size. It records the cheapest
 * incoming patch for each reachable build. select then walks those links back from the target
 * build and keeps the chain only if it is small enough compared with the full package.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

internal class ApplicationPackagePatchesGraph(
  localItems: List<LocalFeedItem>,
  patches: List<RemotePatchItem>
) {
  /**
   * There is one entry per application type seen among local items, so select returns null for a
   * type with no local item.
   */
  private val myApplicationTypeToPatches: MutableMap<String, OptimalPatches> = mutableMapOf()

  init {
    val applicationTypes: MutableSet<String> = mutableSetOf()
    for (item in localItems) {
      val type = item.applicationType
      if (!applicationTypes.contains(type)) {
        applicationTypes.add(type)
        myApplicationTypeToPatches[type] = OptimalPatches(type, localItems, patches)
      }
    }
  }

  fun select(item: RemoteFeedItem): InstallPatchSequence? {
    val type = item.applicationType
    val patches = myApplicationTypeToPatches[type]
    if (patches == null) {
      return null;
    }
    return patches.selectBestUpdate(item)
  }

  private class OptimalPatches(
    applicationType: String,
    localItems: List<LocalFeedItem>,
    _patches: List<RemotePatchItem>
  ) {

    /**
     * Holds valid base items keyed by build; if two share a build, the later one overwrites the
     * earlier.
     */
    private val myBuild_to_local: MutableMap<String, LocalFeedItem> = mutableMapOf()

    //Dijkstra.
    private val myBuildTo_to_buildFrom: MutableMap<String, RemotePatchItem> = mutableMapOf()

    init {
      val patches: MutableList<RemotePatchItem> = mutableListOf()
      for (item in localItems) {
        if (applicationType != item.applicationType) {
          continue
        }
        if (!ApplicationPackagePatcher.isValidBaseItem(item)) {
          continue
        }
        myBuild_to_local[item.build] = item
      }
      // With no valid local build, no patch is recorded and findPatches can only return null.
      if (myBuild_to_local.isNotEmpty()) {
        for (item in _patches) {
          if (applicationType != item.applicationType) {
            continue
          }
          if (!ApplicationPackagePatcher.isValidPatchItem(item)) {
            continue
          }
          patches.add(item)
        }
        val prev = myBuildTo_to_buildFrom
        // Every local build starts at distance 0, so routes may begin from any installed build.
        val dist: MutableMap<String, Long> = mutableMapOf()
        for (item in myBuild_to_local.values) {
          dist[item.build] = 0
        }
        while (true) {
          // The loop ends once no remaining patch starts from a build already reached; each patch
          // is taken at most once.
          val patch = removeMin(dist, patches) ?: break
          val fromBuild = patch.buildFrom
          val baseSize = dist[fromBuild]!!
          val toBuild = patch.buildTo
          val newSize = baseSize + patch.size
          if (dist.containsKey(toBuild)) {
            val knownSize = dist[toBuild]!!
            // An equal or shorter known route is kept, so on ties the first patch settled wins.
            if (knownSize <= newSize) {
              continue
            }
          }
          dist[toBuild] = newSize
          prev[toBuild] = patch
        }
      }
    }

    /**
     * Does a linear scan for the patch with the smallest dist[buildFrom] + size, skipping patches
     * whose source is not reached yet; e.g. with dist A=0, A→B size 10 and A→C size 5 give A→C.
     * Only a strictly smaller total replaces the best, so list order breaks ties.
     */
    private fun removeMin(dist: Map<String, Long>, patches: MutableList<RemotePatchItem>): RemotePatchItem? {
      var bestIt: RemotePatchItem? = null
      var bestSz = 0L
      for (item in patches) {
        val build = item.buildFrom
        var pDist = dist[build]
        if (pDist == null) {
          continue
        }
        val sz = pDist + item.size
        if (bestIt != null && sz >= bestSz) {
          continue
        }
        bestSz = sz
        bestIt = item
      }
      if (bestIt == null) {
        return null
      }
      patches.remove(bestIt)
      return bestIt
    }

    fun selectBestUpdate(item: RemoteFeedItem): InstallPatchSequence? {
      val patch = findPatches(item)
      // Each patch lowers the allowed share by a quarter: with package size 1000 and 2 patches,
      // downloadSize must be under 500. Four or more patches give a limit of zero or less.
      if (patch != null && patch.downloadSize < item.`package`.size * (1.0 - 0.25 * patch.patches.size)) {
        return patch
      }
      return null
    }

    /**
     * Follows recorded patches back from the target until it reaches a local build; an empty list
     * means the target build is already local.
     */
    private fun findPatches(item: RemoteFeedItem): InstallPatchSequence? {
      val patch = mutableListOf<RemotePatchItem>()
      var toBuild = item.build
      while (true) {
        val pLocal = myBuild_to_local[toBuild]
        if (pLocal != null) {
          return InstallPatchSequence(pLocal, patch)
        }
        // A build that is neither local nor reached by any patch has no route.
        var patchIt = myBuildTo_to_buildFrom[toBuild] ?: return null
        // Prepending keeps the list ordered from the local build toward the target.
        patch.add(0, patchIt)
        toBuild = patchIt.buildFrom;
      }
    }

  }
}
