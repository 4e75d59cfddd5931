package jewel.icons

import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.icon.Blog
import jewel.icons.icon.Checkmark
import jewel.icons.icon.Clear
import jewel.icons.icon.ContextHelp
import jewel.icons.icon.Copy
import jewel.icons.icon.Delete
import jewel.icons.icon.Directory
import jewel.icons.icon.Documentation
import jewel.icons.icon.Download
import jewel.icons.icon.Drag
import jewel.icons.icon.Error
import jewel.icons.icon.Expand
import jewel.icons.icon.ExternalLink
import jewel.icons.icon.Favorite
import jewel.icons.icon.FavoriteOutlined
import jewel.icons.icon.Feedback
import jewel.icons.icon.Gift
import jewel.icons.icon.Global
import jewel.icons.icon.Home
import jewel.icons.icon.IssueTracker
import jewel.icons.icon.Link
import jewel.icons.icon.Lock
import jewel.icons.icon.More
import jewel.icons.icon.Search
import jewel.icons.icon.Settings
import jewel.icons.icon.Slack
import jewel.icons.icon.SpaceLogo
import jewel.icons.icon.Twitter
import jewel.icons.icon.Warning
import jewel.icons.icon.WhatsNew
import jewel.icons.icon.YouTube

/**
 * Receiver of the icon properties in [jewel.icons.icon], e.g. `Icon.Settings`.
 */
object Icon

/**
 * Every icon of the kit, for the icon grid of the kitchen sink.
 */
val Icon.AllIcons: List<ImageVector>
    get() = listOf(
        Blog, Checkmark, Clear, ContextHelp, Copy, Delete, Directory, Documentation, Download, Drag, Error, Expand,
        ExternalLink, Favorite, FavoriteOutlined, Feedback, Gift, Global, Home, IssueTracker, Link, Lock, More, Search,
        Settings, Slack, SpaceLogo, Twitter, Warning, WhatsNew, YouTube,
    )
