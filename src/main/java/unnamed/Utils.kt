/*
 * Composable helpers that turn a past epoch-millisecond timestamp into a localized, pluralized
 * "ago" phrase, and that register shortcut subscriptions against the current application window
 * for as long as an effect key stays the same.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n
import name.kropp.kotlinx.gettext.trn

@Composable
fun humanizedRelativeTime(timestamp: Long): String {
    val i18n = LocalI18n.current
    val now = System.currentTimeMillis()
    // Integer division truncates; a timestamp in the future gives negative seconds and falls into
    // the first branch.
    val seconds = (now - timestamp) / 1000
    return when {
        seconds < 60 -> {
            i18n.tr("less than a minute")
        }

        seconds < 60 * 60 -> {
            val minutes = seconds / 60
            // The count serves both as plural selector and as the {0} argument; for example, 150
            // seconds gives 2 minutes.
            i18n.trn("a minute ago", "{0,number,integer} minutes ago", minutes, minutes)
        }

        seconds < 60 * 60 * 24 -> {
            val hours = seconds / 3600
            i18n.trn("an hour ago", "{0,number,integer} hours ago", hours, hours)
        }

        seconds < 60 * 60 * 24 * 7 -> {
            val days = seconds / 86400
            i18n.trn("a day ago", "{0,number,integer} days ago", days, days)
        }

        seconds < 60 * 60 * 24 * 30 -> {
            // Weeks and months floor whole days, so 29 days reads as 4 weeks; months are 30 days
            // and years 365.
            val weeks = seconds / 86400 / 7
            i18n.trn("a week ago", "{0,number,integer} weeks ago", weeks, weeks)
        }

        seconds < 60 * 60 * 24 * 365 -> {
            val months = seconds / 86400 / 30
            i18n.trn("a month ago", "{0,number,integer} months ago", months, months)
        }

        else -> {
            val years = seconds / 86400 / 365
            i18n.trn("a year ago", "{0,number,integer} years ago", years, years)
        }
    }
}

@Composable
fun DisposableShortcutSubscription(
    input: Any,
    block: ShortcutSubscriptionScope.() -> Unit
) {
    // save reference to the Application window at the time this effect is called
    val window = LocalApplicationWindow.current
    // A change of input disposes the old subscriptions and runs block again.
    DisposableEffect(input) {
        // Whatever block registers through the scope collects in this list, which the window
        // releases on dispose.
        val token: MutableList<Any> = ArrayList()
        ShortcutSubscriptionScope(token, window).block()
        onDispose {
            // Uses the window captured at composition; the !! throws if none was provided.
            window!!.disposeSubscriptionToken(token)
        }
    }
}

// Inserts a soft hyphen after every character so the text can wrap anywhere
fun String.breakable() = fold(StringBuilder()) { acc, c -> acc.append(c).append('\u00AD') }.toString()
