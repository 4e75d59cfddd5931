/*
 * Builds the account section of a settings screen in Compose, reading the account manager,
 * statistics, translations and layout direction from composition locals. AccountCard is the entry
 * point: it collects the jba account list, auth state and active account as Compose state, then
 * fades between a waiting view, an anonymous view with login links and a signed-in view. A
 * saveable troubleshooting flag collapses that whole area into a manual token form. The enterprise
 * cards draw nothing until a solid enterprise config exists, and each opens a leave dialog through
 * its own saveable flag.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager

import components.CopyToClipboard

import compose.components.Avatar
import compose.components.Link
import compose.components.LinkButton
import compose.components.Loader
import compose.components.decorations.FadeInOut
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.SecondaryText
import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings
import compose.components.layout.AccordionSwitch
import compose.components.layout.Card

import jewel.Button
import jewel.Input
import jewel.ImageFromDataUrl
import jewel.unit

import unnamed.LINK_HOVER_COLOR

/*
 * A Composable shown when no account is logged in, with links to log in or create an account.
 */
@Composable
private fun AnonymousCard() {
  val accountManager = LocalAccountManager.current;
  val jba = accountManager.jba;
  val stats = LocalStatisticsManager.current;
  val rtl = LocalLayoutDirection.current;
  val i18n = LocalI18n.current;


  // Start and end paddings are resolved from DefaultFieldPaddings for the current layout
  // direction, so they swap sides in right-to-left locales; top and bottom are zeroed.
  Field(paddings = PaddingValues(
    start = DefaultFieldPaddings.calculateStartPadding(rtl),
    top = 0.unit,
    end = DefaultFieldPaddings.calculateEndPadding(rtl),
    bottom = 0.unit,
  ),
    description = {
      Row {
        // The statistic is logged before initiateLogin runs, so the attempt is recorded even if
        // starting the login throws.
        Link(
          i18n.tr("Log in"),
          onClick = {
            stats.logLogin();
            jba.initiateLogin();
          })
        Spacer(Modifier.width(2.5.unit))
        // Only the statistics call is given as the click handler; the url is passed to Link as its
        // own argument.
        Link(
          i18n.tr("Create an account"),
          url = "https://account.jetbrains.com/login",
          onClick = { stats.logCreateAccount() })
      }
    }) {
    // heightIn sets a minimum height of 3 units, so the row never shrinks below that even when the
    // text is shorter.
    Row(modifier = Modifier.heightIn(3.unit),
      verticalAlignment = Alignment.CenterVertically) {
      Text(i18n.tr("You are not logged in to JetBrains Account"))
    }
  }

}

/*
 * A Composable that displays a waiting screen after receiving a login request.
 */
@Composable
internal fun AuthenticatingCard(onTroubleshootRequest: () -> Unit, onLoginCancel: (() -> Unit)? = null) {
  val accountManager = LocalAccountManager.current;
  val jba = accountManager.jba;
  val rtl = LocalLayoutDirection.current;
  val i18n = LocalI18n.current;
  val stats = LocalStatisticsManager.current;

  // Same padding scheme as AnonymousCard, so switching between the two cards keeps the text
  // aligned.
  Field(paddings = PaddingValues(
    start = DefaultFieldPaddings.calculateStartPadding(rtl),
    top = 0.unit,
    end = DefaultFieldPaddings.calculateEndPadding(rtl),
    bottom = 0.unit,
  ),
    description = {
      Row {
        Link(
          i18n.tr("Troubleshoot\u2026"),
          onClick = {
            stats.logTroubleshoot();
            onTroubleshootRequest();
          })
        Spacer(Modifier.width(2.5.unit))
        // jba.cancelLogin always runs first; the caller's onLoginCancel runs afterwards and is
        // skipped when it is null.
        Link(
          i18n.tr("Cancel"),
          onClick = {
            jba.cancelLogin();
            onLoginCancel?.invoke();
          })
      }
    }) {
    Row(modifier = Modifier.heightIn(3.unit),
      verticalAlignment = Alignment.CenterVertically) {
      Loader(i18n.tr("Waiting for login in the default browser\u2026"))
    }
  }
}

/**
 * Maps a pointer position to a character offset in the laid-out text and reports whether an
 * annotation tagged copyButton covers it. It returns false while no layout result exists yet. For
 * the text built in TroubleshootingCard, only offsets inside the translated Copy link phrase carry
 * the tag, so hovering over the trailing explanation returns false.
 */
internal fun copyButtonHovered(result: TextLayoutResult?, text: AnnotatedString, offset: Offset): Boolean {
  if (result != null) {
    val position = result.getOffsetForPosition(offset);
    return text.getStringAnnotations(position, position).firstOrNull { it.tag == "copyButton" } != null;
  };

  return false;
}

/*
 * A Composable that displays a form for manual authentication.
 */
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
  val accountManager = LocalAccountManager.current;
  val jba = accountManager.jba;
  val rtl = LocalLayoutDirection.current;
  val i18n = LocalI18n.current;

  // The token is saveable, so typed text survives recreation, but loading uses plain remember and
  // starts again as false.
  val token = rememberSaveable { mutableStateOf("") }
  val loading = remember { mutableStateOf(false) }

  // Holds the most recent text layout, null until the label is laid out; it is shared with
  // TroubleshootingCardContent along with the color, cursor and enabled state.
  val linkLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
  val linkColor = MaterialTheme.colors.secondary;
  val hoverColor = LINK_HOVER_COLOR.current;
  // The initial value is captured only at first composition, so a later change of the theme's
  // secondary color does not reset it.
  val textColor = remember { mutableStateOf(linkColor) }
  val textCursor = remember { mutableStateOf(PointerIcon.Default) }
  val copyButtonEnabled = remember { mutableStateOf(true) }

  // Rebuilt on each recomposition, so it picks up changes to textColor.value. The two pops close
  // the annotation and then the style, so only the Copy link phrase is colored and tagged; the
  // space and the sentence after it are plain.
  val text = buildAnnotatedString {
    pushStyle(SpanStyle(color = textColor.value));
    pushStringAnnotation(tag = "copyButton", annotation = "copyButton");
    append(i18n.tr("Copy link"));
    pop();
    pop();
    append(" ");
    append(i18n.tr("and open it in browser to get authorization token"));
  }

  // The label is wrapped in CopyToClipboard, gated by copyButtonEnabled. The Dismiss button is
  // disabled while loading is true.
  Field(
    paddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(rtl),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(rtl),
      bottom = 0.unit,
    ),
    label = {
      CopyToClipboard(copyButtonEnabled.value, { TroubleshootingCardContent(text, linkLayout, textColor, hoverColor, textCursor, copyButtonEnabled, linkColor, jba)(this) })
    },
    description = { LinkButton(i18n.tr("Dismiss"), onTroubleshootEnd, enabled = !loading.value) }
  ) {
    // The error flag lives inside the Field content and is saveable, so a shown error survives
    // recreation.
    val error = rememberSaveable { mutableStateOf(false) }
    // Edits go through the handler built by TroubleshootingSubmitAction, which receives the jba
    // manager, the error, token and loading state, and the end callback.
    Input(
      token.value,
      Modifier.width(TextFieldDefaults.MinWidth),
      onValueChange = TroubleshootingSubmitAction(jba, error, token, loading, onTroubleshootEnd),
      label = i18n.tr("Authorization token"),
      isError = error.value)
    // The loader fades in only while loading is true and is shifted 1 unit away from the input.
    FastFadeInOut(loading.value, Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically)) {
      Loader()
    }
  }

}
/**
 * Shows the current account state. The flag that collapses the accordion into TroubleshootingCard
 * is saved across recreation.
 */
@Composable
fun AccountCard(
  modifier: Modifier = Modifier,
  cardModifier: Modifier = Modifier,
  onLoginCancel: (() -> Unit)? = null,
) {
  val accountManager = LocalAccountManager.current;
  val jba = accountManager.jba;
  val os = LocalOsIntegration.current;
  val stats = LocalStatisticsManager.current;
  val i18n = LocalI18n.current;
  val accounts = jba.accounts.collectAsState().value
  // checkAuth is non-null while a login is pending; it takes priority over the account checks
  // below.
  val checkAuth by jba.authState.collectAsState()
  val account = jba.activeAccount.collectAsState().value

  val troubleshooting = rememberSaveable { mutableStateOf(false) }

  // Expanded shows the status views; setting troubleshooting to true collapses them and shows the
  // token form instead.
  AccordionSwitch(modifier, expanded = !troubleshooting.value,
    collapsedContent = {
      TroubleshootingCard(onTroubleshootEnd = TroubleshootingClose(troubleshooting))
    }) {
      Box(modifier = Modifier.fillMaxWidth()) {
        // The three visibility conditions exclude each other, so exactly one view fades in:
        // waiting when checkAuth is set, anonymous when it is null and there is no account,
        // signed-in otherwise. A null onLoginCancel is replaced by an empty lambda.
        FadeInOut(visible = checkAuth != null) { AuthenticatingContent(troubleshooting, onLoginCancel ?: {})(this) }
        FadeInOut(visible = checkAuth == null && account == null) {
          AnonymousCard()
        }
        FadeInOut(visible = checkAuth == null && account != null) {
          AccountCardFadeInContent(account, accounts, cardModifier, 0, i18n, os, jba, stats)(this)
        }
    }
  }
}

/**
 * Shows the primary enterprise account with the company and a leave action.
 */
@Composable
fun EnterpriseAccountCard(primary: ToolboxEnterpriseAccount) {
  val i18n = LocalI18n.current;
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current;
  // Returns early and draws nothing while solidConfig.value is null.
  val config= enterpriseConfigManager.solidConfig.value ?: return;
  val tryingToLeave = rememberSaveable { mutableStateOf(false) }

  // An empty full name falls back to the id; for example, fullName "" with id "u1" shows "u1" as
  // the name and in the avatar.
  val userName = primary.fullName.ifEmpty { primary.id };

  Card(name = { Text(userName) },
    description = {
      Column {
        // The email line is drawn only when an email is present.
        primary.email?.let { email ->
          SecondaryText(email, Modifier.padding(bottom = 1.unit))
        }
        Row {
          // The logo and its spacer appear only when a logo URL is set; the company link is always
          // drawn.
          config.companyLogoUrl?.let { logoUrl ->
            ImageFromDataUrl(logoUrl, "Company logo", Modifier.height(2.unit))
            Spacer(Modifier.width(1.unit))
          }

          Link(config.companyName, url = config.tbeServerUrl)
        }
      }
    },
    icon = { Avatar(userName) },
    action = {
      if (!enterpriseConfigManager.hasAdminLevelConfig) {
        Button(i18n.tr("Leave\u2026"), { tryingToLeave.value = true })
      }
    })

  // The dialog stays open, even across recreation, until its dismiss action clears the flag.
  if (tryingToLeave.value) {
    LeavingEnterpriseDialog(primary, onDismissAction = { tryingToLeave.value = false })
  }
}

/**
 * Shows the enterprise company with its server link. It uses the same early return when there is
 * no config and the same admin-level rule for the Leave button.
 */
@Composable
fun EnterpriseCompanyCard() {
  val i18n = LocalI18n.current;
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current;
  val config= enterpriseConfigManager.solidConfig.value ?: return;
  val tryingToLeave = rememberSaveable { mutableStateOf(false) }

  Card(name = { Text(config.companyName) },
    description = {
      Link(config.tbeServerUrl, url = config.tbeServerUrl)
    },
    action = {
      if (!enterpriseConfigManager.hasAdminLevelConfig) {
        Button(i18n.tr("Leave\u2026"), { tryingToLeave.value = true })
      }
    },
    icon = { ImageFromDataUrl(config.companyLogoUrl, "Company logo", Modifier.height(2.unit)) })

  if (tryingToLeave.value) {
    // Unlike EnterpriseAccountCard, this card opens the dialog without passing an account.
    LeavingEnterpriseDialog(onDismissAction = { tryingToLeave.value = false })
  }
}
