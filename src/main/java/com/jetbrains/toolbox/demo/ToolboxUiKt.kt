/*
 * Declares the composition locals through which composables read the application window, the
 * service managers and the I18n instance from the surrounding composition, instead of taking them
 * as parameters. A value is visible only inside a CompositionLocalProvider that supplies it, so
 * the root of the UI must provide these before any composable below it reads .current. Reading one
 * of the service locals with no provider above it runs its default factory, which throws
 * IndexOutOfBoundsException with the message "Not provided". Because they are built with
 * compositionLocalOf, a change to a provided value recomposes only the composables that read it.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.compositionLocalOf

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.project.ProjectManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager

import compose.ApplicationWindow

import name.kropp.kotlinx.gettext.I18n

/**
 * The window is supplied the same way as the managers, so reading LocalApplicationWindow.current
 * outside a provider fails during composition rather than yielding null.
 */
val LocalApplicationWindow = compositionLocalOf<ApplicationWindow> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalApplicationManager = compositionLocalOf<ApplicationManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalProjectManager = compositionLocalOf<ProjectManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalAccountManager = compositionLocalOf<AccountManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalOsIntegration = compositionLocalOf<OSIntegrationManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalSettingsManager = compositionLocalOf<SettingsManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalStorageManager = compositionLocalOf<StorageManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalUpdateManager = compositionLocalOf<UpdateManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalDiskUsage = compositionLocalOf<ApplicationDiskUsage> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalFeedjetManager = compositionLocalOf<FeedjetManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalThemeManager = compositionLocalOf<ThemeManager> {
    throw IndexOutOfBoundsException("Not provided")
}
/**
 * The gettext I18n instance is supplied the same way, so composables that look up localized text
 * need it provided too.
 */
val LocalI18n = compositionLocalOf<I18n> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalSnackbarManager = compositionLocalOf<SnackbarManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalExternalResourceLoader = compositionLocalOf<ExternalResourceLoader> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalStatisticsManager = compositionLocalOf<StatisticsManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalEnterpriseConfigManager = compositionLocalOf<EnterpriseConfigManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalEnterpriseInvitationManager = compositionLocalOf<EnterpriseInvitationManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalServiceManager = compositionLocalOf<ServiceManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalEndUserAgreementManager = compositionLocalOf<EndUserAgreementManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalOnboardingManager = compositionLocalOf<OnboardingManager> {
    throw IndexOutOfBoundsException("Not provided")
}
val LocalOsShellScriptsManager = compositionLocalOf<OsShellScriptsManager> {
    throw IndexOutOfBoundsException("Not provided")
}
/**
 * Unlike the other locals, this one has a usable default. With no provider,
 * LocalTestingEnvironment.current yields false, so code that reads it works in any composition,
 * and behavior changes only where a provider supplies true.
 */
val LocalTestingEnvironment = compositionLocalOf<Boolean> {
    false
}
