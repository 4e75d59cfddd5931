package com.jetbrains.toolbox

/**
 * What LocalApplicationsFilter.accept says of a feed item.
 */
enum class AcceptionLevels {
  ACCEPTED,
  DECLINED,
  SKIPPED,
}
