/*
 * Supplies a formatter and the settings to Compose content, and builds view models from the
 * application container. ProvideNuushLocals takes the device language and the digit, calendar and
 * unit settings, builds a formatter from them, and provides it together with the settings. The
 * default values apply only where no provider sits above the reader.
 */
package com.quadevik.nuush.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.data.model.AppSettings

val LocalFormatter = staticCompositionLocalOf { NuushFormatter(AppLanguage.FA) }

/** Extra bottom inset screens leave for scroll content. */
val LocalBottomBarPadding = compositionLocalOf { 0.dp }

val LocalSettings = staticCompositionLocalOf { AppSettings() }

/** The one manual-DI seam: grab the [AppContainer] owned by the [NuushApp] application. */
@Composable
fun rememberAppContainer(): AppContainer {
    val context = LocalContext.current
    // Keyed on the context so the container lookup reruns only when the context changes.
    return remember(context) { NuushApp.container(context) }
}

@Composable
fun currentLanguage(): AppLanguage {
    val locales = LocalConfiguration.current.locales
    // Only the first configured locale decides the language, and a missing one passes null to
    // fromTag.
    return AppLanguage.fromTag(locales[0]?.language)
}

@Composable
fun ProvideNuushLocals(settings: AppSettings, content: @Composable () -> Unit) {
    val language = currentLanguage()
    // The formatter is rebuilt only when the language, digits, calendar or unit change, so edits
    // to other settings reuse it.
    val formatter = remember(language, settings.digits, settings.calendar, settings.unit) {
        NuushFormatter(
            language = language,
            digits = settings.digits,
            calendar = settings.calendar,
            unit = settings.unit,
        )
    }
    CompositionLocalProvider(
        LocalFormatter provides formatter,
        LocalSettings provides settings,
        content = content,
    )
}

/** A ViewModel built from the app container. */
@Composable
inline fun <reified VM : ViewModel> nuushViewModel(
    key: String? = null,
    crossinline create: (AppContainer) -> VM,
): VM {
    val container = rememberAppContainer()
    // The factory is recreated on each recomposition but used only when the store has no view
    // model for this type and key, so create runs once per stored instance.
    val factory = viewModelFactory { initializer { create(container) } }
    return viewModel(key = key, factory = factory)
}
