/*
 * Publishes the app's current translations as a state flow and replaces them when a UI language is
 * set up. Message catalogs are loaded from classpath .po files and can be merged with a feed
 * catalog that is downloaded with retries. setupLanguage first pushes AWT hotkey names and then
 * swaps the published I18n; if loading throws, the previous value stays. The trd helpers format
 * dates with a short pattern chosen per language, and trl wraps text as LocalizableString.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.manager.DownloadManager
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import name.kropp.kotlinx.gettext.Gettext
import name.kropp.kotlinx.gettext.I18n
import okhttp3.Request
import okio.Source
import okio.source
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor

private val DEFAULT_LOCALE = Locale.ENGLISH
/**
 * trd looks keys up by locale.toLanguageTag(), so an entry only matches when the enum's toString
 * text equals that tag; unmatched languages get unformatted date text.
 */
private val localesToDateFormats = mapOf(
  UILanguage.DE.toString() to "dd.MM.yy",
  UILanguage.EN.toString() to "yyyy-MM-dd",
  UILanguage.ES_ES.toString() to "d/M/yy",
  UILanguage.FR.toString() to "dd/MM/y",
  UILanguage.JA.toString() to "y/MM/dd",
  UILanguage.KO.toString() to "yy. M. d.",
  UILanguage.PT_BR.toString() to "dd/MM/y",
  UILanguage.RU.toString() to "dd.MM.y",
  UILanguage.ZH_CN.toString() to "y/M/d",
)

/**
 * Starting with Gettext.Fallback keeps i18n usable before any setupLanguage call.
 */
private var _i18n = MutableStateFlow<I18n>(Gettext.Fallback)

/**
 * Current translations, updated by [setupLanguage]
 */
val i18nState: StateFlow<I18n> = _i18n.asStateFlow()

/**
 * Access to the current localization
 */
val i18n: I18n get() = i18nState.value

/**
 * Translations are placed in the main jar - [downloadedFeedPo] is given from the feed,
 * without it the feed translations bundled in the jar are used
 */
private fun loadTranslations(locale: Locale, downloadedFeedPo: Source?): I18n =
  when {
    else -> {
      // If the main po/<tag>.po is missing, the result is Fallback, even when a downloaded feed
      // catalog was passed in. Gettext.load runs inside use, so it reads each stream before that
      // stream is closed.
      val contextClassLoader = Thread.currentThread().contextClassLoader
      contextClassLoader
        .getResourceAsStream("po/${locale.toLanguageTag()}.po")
        ?.use { mainPo ->
          if (downloadedFeedPo == null) {
            // With no download, the bundled feed catalog is merged if present; otherwise only the
            // main catalog is loaded.
            contextClassLoader
              .getResourceAsStream("po/feed/${locale.toLanguageTag()}.po")
              ?.use { feedPo ->
                Gettext.load(locale, mainPo.source(), feedPo.source())
              } ?: Gettext.load(locale, mainPo.source())
          } else {
            Gettext.load(locale, mainPo.source(), downloadedFeedPo)
          }
        }
    }
  } ?: Gettext.Fallback

private fun trySettingHotkeysNames(language: UILanguage) {
  // On macOS, hotkey names are left untouched.
  if (OS.isMac) {
    return
  }

  // Failures are only logged, so language setup still continues afterwards.
  try {
    val bundle = language.lazyAwtResourceBundle()
    AWTAccessor.getToolkitAccessor().setPlatformResources(bundle)
  } catch (t: Throwable) {
    Logger.error(t, "Hotkeys names aren't set to $language: ${t.message}")
  }
}

fun UILanguage.setupLanguage(feedLocalization: Source? = null) {
  trySettingHotkeysNames(this)

  try {
    // ABRACADABRA gets an Abracadabra instance instead of loaded catalogs.
    _i18n.value = if (this == UILanguage.ABRACADABRA) Abracadabra() else loadTranslations(locale, feedLocalization)
  } catch (t: Throwable) {
    Logger.error(t, "Locale $this not set: ${t.message}")
  }
}

suspend fun downloadFeedLocalization(language: UILanguage, remoteFeed: RemoteFeed, downloadManager: DownloadManager,
                                     accountManager: AccountManager
): Source? {
  val tag = language.locale.toLanguageTag()
  // Returns early when the feed has no catalog for this tag, before a session is created.
  val url = remoteFeed.poUrls[tag] ?: return null

  val session = downloadManager.createSession()
  val attempts = 3
  val initialDelay = 10.toDuration(DurationUnit.SECONDS)
  // A failed attempt waits 10s * 2^attempt: 10s, 20s and then 40s. The wait also follows the last
  // attempt, so full failure takes about 70s before null is returned.
  repeat(attempts) { attempt ->
    try {
      val result = runCatching {
        val builder = Request.Builder().get()
          .url(url)
          .header("User-Agent", Build.userAgent)

        // first() throws when there is no JBA account; runCatching logs that failure and the
        // attempt is retried.
        if (Build.isSNAPSHOT && url.startsWith("https://secure.staging.toolbox.app/")) {
          builder.header("Authorization", withContext(session) {
            val jba = accountManager.jba
            val account = accountManager.jba.accounts.value.first()
            jba.getToken(account.id)!!.authorizationHeader
          })
        }

        // A non-successful response yields null, which triggers a retry. The returned body source
        // is left open for the caller.
        session.httpClient.newCall(builder.build()).await().also {
          Logger.info("Feed localization for $language downloaded: ${it.code} (cached=${it.cacheResponse != null})")
        }.takeIf { it.isSuccessful }?.body?.source()
      }.onFailure {
        Logger.warn(it, "Cannot download feed localization")
      }.getOrNull()
      // Because repeat is inline, this return exits downloadFeedLocalization itself.
      if (result != null) return result
    } catch (e: Exception) {
      // the next attempt follows after the delay
    }
    // exponential backoff between attempts
    delay(initialDelay * 2.0.pow(attempt))
  }

  return null
}

fun I18n.trd(date: Instant): String {
  val languageTag = locale.toLanguageTag()

  return if (languageTag in localesToDateFormats) {
    // Uses today's system offset, not the offset in effect at the given date.
    val parsedDate = LocalDateTime.ofInstant(date, OffsetDateTime.now().offset)
    val formatter = DateTimeFormatter.ofPattern(localesToDateFormats[languageTag])

    formatter.withLocale(locale).localizedBy(locale).format(parsedDate)
  } else date.toString()
}

fun I18n.trd(date: String): String {
  val languageTag = locale.toLanguageTag()

  // Instant.parse expects ISO-8601 text and throws otherwise; unsupported languages get the input
  // back unchanged.
  return if (languageTag in localesToDateFormats) {
    val parsedDate = Instant.parse(date)
    trd(parsedDate)
  } else date
}

fun I18n.trl(text: String): LocalizableString = LocalizableStringImpl(text)
fun I18n.trl(text: String, vararg args: Pair<String, String>): LocalizableString = FormattableLocalizableString(text, *args)
