package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Vendor
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.valueMatches
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

private const val RELEASED_VALUE_DATE_FORMAT = "dd MMM yyyy"
private const val RELEASED_VALUE_DATE_FORMAT_WITH_TIME = "$RELEASED_VALUE_DATE_FORMAT H:mm"

fun String?.ifNullOrEmpty(default: String) = if (this.isNullOrEmpty()) default else this

private fun ApplicationManagerModelLocalEntryModel.matches(filter: String): Boolean {
  // An empty or missing custom name falls back to the feed name for matching.
  return settings?.customName.ifNullOrEmpty(feedItem.name) valueMatches filter
      || feedItem.version valueMatches filter
      || feedItem.build valueMatches filter
}

/**
 * Returns the given tool entry model and its match rank to [filter].
 */
private fun ApplicationManagerModelRemoteEntryModel.rankedByMatch(
  filter: String
): Pair<ApplicationManagerModelRemoteEntryModel, Int> {

  if (filter.isEmpty()) {
    this to 2.0.pow(AvailableToolMatchRanks.Default.rank).toFloat()
  }

  var rank = 0f

  // `&&` binds tighter than `||`, so either the "R" or the "C" case alone earns the one-letter
  // bonus.
  if (filter.equals(other = "R", ignoreCase = true) && feedItem.applicationType == "DataSpell" ||
    (filter.equals(other = "C", ignoreCase = true) && (feedItem.applicationType == "CLion" || feedItem.applicationType == "AppCode"))
  ) {
    // Each category adds a power of two, so with distinct integer ranks a higher category
    // outweighs all lower ones combined; ranks 1 and 3 together give 2 + 8 = 10.
    rank += 2.0.pow(AvailableToolMatchRanks.OneLetterLanguage.rank).toFloat()
  }

  if (feedItem.name valueMatches filter) {
    rank += 2.0.pow(AvailableToolMatchRanks.Name.rank).toFloat()
  }

  if (i18n.tr(feedItem.description) valueMatches filter) {
    rank += 2.0.pow(AvailableToolMatchRanks.Description.rank).toFloat()
  }

  if (feedItem.supportedLanguages?.let { it valueMatches filter } == true) {
    rank += 2.0.pow(AvailableToolMatchRanks.Language.rank).toFloat()
  }

  return this to rank.toInt()
}

private fun formatReleasedDate(date: String, locale: Locale): String {
  return runCatching {
    // The parsed instant is shown in the machine's current UTC offset, not the offset it was
    // written in.
    val localDateTime = LocalDateTime.ofInstant(Instant.parse(date), OffsetDateTime.now().offset)

    // Exactly midnight means no time was given, so only the day, month and year are shown.
    if (localDateTime[ChronoField.HOUR_OF_DAY] == 0 && localDateTime[ChronoField.MINUTE_OF_HOUR] == 0) {
      DateTimeFormatter.ofPattern(RELEASED_VALUE_DATE_FORMAT)
    } else {
      DateTimeFormatter.ofPattern(RELEASED_VALUE_DATE_FORMAT_WITH_TIME)
    }.withLocale(locale).localizedBy(locale).format(localDateTime)
  }.getOrElse {
    Logger.error(it)
    ""
  }
}

private fun getToolVersion(
  feedItem: RemoteFeedItem,
  withBuild: Boolean
) = getToolVersion(feedItem.version, if (withBuild) feedItem.build else null)

private fun getToolVersion(
  feedItem: ApplicationManagerModelRemoteFeedItem,
  withBuild: Boolean,
) = getToolVersion(feedItem.version, if (withBuild) feedItem.build else null)

/**
 * For example, version "2.1" with build "213.4" gives "2.1 (213.4)".
 */
private fun getToolVersion(version: String, build: String?) = if (build == null) version else "$version ($build)"

private fun translateVendor(vendor: Vendor?) = vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it.name) }

// Moves the selected index by [delta] (kept within -1 until the last item) and updates the selected key to match.
internal fun moveSelectionTo(
  scope: CoroutineScope,
  selectionMutex: Mutex,
  selectedIndex: MutableState<Int>,
  selectedKey: MutableState<ApplicationIdAndChannel?>,
  items: List<ToolItem>,
  delta: Int
) {
  scope.launch {
    // The lock serializes launched moves, so rapid key presses apply one after another and index
    // and key are always updated together.
    selectionMutex.withLock {
      // With an empty list the range is -1..-1, so the index becomes -1 and the key is cleared,
      // never indexing into the list.
      selectedIndex.value = (selectedIndex.value + delta).coerceIn(-1, items.size - 1)
      selectedKey.value = if (selectedIndex.value > -1) items[selectedIndex.value].key else null
    }
  }
}
