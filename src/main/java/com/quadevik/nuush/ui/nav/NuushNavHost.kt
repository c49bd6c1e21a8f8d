/*
 * Hosts the app's navigation graph and a floating glass bottom bar for the four top-level tabs.
 * The current back-stack entry drives everything here: its route decides whether the bar shows,
 * which tab is highlighted, and whether the NavHost gets bottom padding. Each screen gets
 * callbacks built on the shared navController: a pop for back, a plain navigate for sub-screens,
 * and a pop-to-home navigate with state save and restore for tab switches. A composition local
 * publishes the bar's total height, and one glass backdrop is captured from the NavHost's
 * container and handed to the bar.
 */
package com.quadevik.nuush.ui.nav

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.quadevik.nuush.R
import com.quadevik.nuush.feature.backup.BackupScreen
import com.quadevik.nuush.feature.challenges.ChallengesScreen
import com.quadevik.nuush.feature.challenges.HandbookScreen
import com.quadevik.nuush.feature.history.DayDetailScreen
import com.quadevik.nuush.feature.history.HistoryScreen
import com.quadevik.nuush.feature.home.HomeScreen
import com.quadevik.nuush.feature.onboarding.OnboardingScreen
import com.quadevik.nuush.feature.reminders.ReminderMessagesScreen
import com.quadevik.nuush.feature.reminders.ReminderSettingsScreen
import com.quadevik.nuush.feature.settings.AboutScreen
import com.quadevik.nuush.feature.settings.CupsScreen
import com.quadevik.nuush.feature.settings.DisplaySettingsScreen
import com.quadevik.nuush.feature.settings.DrinksScreen
import com.quadevik.nuush.feature.settings.GoalSettingsScreen
import com.quadevik.nuush.feature.settings.SettingsScreen
import com.quadevik.nuush.feature.stats.StatsScreen
import com.quadevik.nuush.ui.components.LocalBottomBarPadding
import com.quadevik.nuush.ui.glass.GlassNavItem
import com.quadevik.nuush.ui.glass.GlassNavBarHeight
import com.quadevik.nuush.ui.glass.GlassNavBarMargin
import com.quadevik.nuush.ui.glass.GlassNavBar
import com.quadevik.nuush.ui.glass.glassSource
import com.quadevik.nuush.ui.glass.rememberGlassBackdrop

/**
 * The list position is the tab index used by selectedTab and onSelect, so bar item i always
 * navigates to topDests[i].route; reordering entries changes both the bar order and the index each
 * route maps to.
 */
private val topDests = listOf(
    TopDest("home", R.string.nav_home, Icons.Rounded.WaterDrop),
    TopDest("stats", R.string.nav_stats, Icons.Rounded.BarChart),
    TopDest("challenges", R.string.nav_challenges, Icons.Rounded.EmojiEvents),
    TopDest("settings", R.string.nav_settings, Icons.Rounded.Settings),
)

@Composable
fun NuushNavHost(
    startDestination: String,
    navController: NavHostController = rememberNavController(),
) {
    // Collecting the entry as state recomposes this function on every navigation, so the route,
    // visibility, padding and selected tab below all refresh with each change; before any entry
    // exists the route is null.
    val navBackStack by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStack?.destination?.route
    // Bar visibility and padding come from membership in Routes.topLevel, while the highlighted
    // tab comes from topDests, so a route must be in both to show the bar with a matching
    // selection.
    val isTopLevel = currentRoute in Routes.topLevel

    // Track the active top-level index; updated whenever the current route is a top-level one,
    // and preserved (not reset) when navigating to a sub-screen so the bar doesn't snap to 0
    // during forward navigation.
    val topIndex = topDests.indexOfFirst { it.route == currentRoute }
    // remember keeps the index across recompositions; it starts at 0 so the first tab is
    // highlighted when the app starts on a non-tab route such as onboarding.
    val selectedTab = remember { mutableIntStateOf(0) }
    // On a sub-screen like a day-detail route indexOfFirst returns -1, so the guard skips the
    // write and the last selected tab stays lit for when the bar reappears.
    if (topIndex >= 0) selectedTab.intValue = topIndex

    // The same backdrop object is registered as the glass source on the container below and passed
    // to GlassNavBar, which ties the bar's glass effect to the NavHost content.
    val backdrop = rememberGlassBackdrop()
    // Height of the system navigation bar inset, which is 0.dp when the device shows none.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Root handles its own bottom inset via the glass bar.
    // Sub-screens get a bottom spacer so content can scroll clear of gesture nav.
    val subScreenBottomPad = if (isTopLevel) 0.dp else navBarBottom

    // Tell every child screen how much pad the floating bar needs so scroll lists can
    // extend behind it from below.
    val barPad = GlassNavBarHeight + GlassNavBarMargin * 2 + navBarBottom

    // With a 64.dp bar, a 12.dp margin and a 24.dp system inset, screens would receive 64 + 24 +
    // 24 = 112.dp of bottom padding to leave room for the bar.
    CompositionLocalProvider(LocalBottomBarPadding provides barPad) {
    Box(modifier = Modifier.fillMaxSize().glassSource(backdrop)) {
        // The inset is consumed on every route, but padding is applied only off top-level routes,
        // so tab screens draw to the bottom edge and rely on barPad instead.
        NavHost(
            navController = navController,
            startDestination = startDestination,
            // Clear system navigation bar on sub-screens; children see it consumed so
            // innerPadding doesn't add a second copy of the inset.
            modifier = Modifier
                .padding(bottom = subScreenBottomPad)
                .consumeWindowInsets(PaddingValues(bottom = navBarBottom)),
        ) {
            // Shared callbacks: onBack pops one entry, and onNavigate pushes a plain entry with no
            // popUpTo or single-top options, so back returns to whichever screen called it.
            val onBack: () -> Unit = { navController.popBackStack() }
            val onNavigate: (String) -> Unit = { navController.navigate(it) }

            composable("onboarding") {
                OnboardingScreen(
                    onFinished = {
                        navController.navigate("home") {
                            // Removing onboarding inclusively makes home the root, so pressing
                            // back on home leaves the graph instead of returning to onboarding.
                            popUpTo("onboarding") { inclusive = true }
                        }
                    },
                )
            }

            // ── Home ─────────────────────────────────────────────────────────
            composable("home") {
                HomeScreen(
                    onOpenHistory = { onNavigate("history") },
                    onSeePlans = {
                        navController.navigate("challenges") {
                            // These are the same options the bottom bar uses, so this button
                            // behaves like tapping the Challenges tab, and the bar highlights it
                            // because the route is found in topDests.
                            popUpTo(Routes.HOME) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                )
            }

            // ── History ──────────────────────────────────────────────────────
            composable("history") {
                HistoryScreen(
                    onBack = onBack,
                    onOpenDay = { date -> onNavigate(Routes.dayDetail(date.toEpochDay())) },
                )
            }

            // A missing arguments bundle falls back to 0L, which as an epoch day is 1970-01-01.
            composable(
                route = "day/{epochDay}",
                arguments = listOf(navArgument("epochDay") { type = NavType.LongType }),
            ) { entry ->
                DayDetailScreen(
                    epochDay = entry.arguments?.getLong("epochDay") ?: 0L,
                    onBack = onBack,
                )
            }

            // ── Stats ────────────────────────────────────────────────────────
            composable("stats") {
                // No callbacks are passed, so this tab is entered only through the bar.
                StatsScreen()
            }

            // ── Challenges ───────────────────────────────────────────────────
            composable("challenges") {
                ChallengesScreen(
                    onOpenHandbook = { onNavigate("handbook") },
                )
            }

            composable("handbook") {
                HandbookScreen(onBack = onBack)
            }

            // ── Settings ─────────────────────────────────────────────────────
            composable("settings") {
                // SettingsScreen receives the raw onNavigate, so any route string it passes must
                // exactly match one of the "settings/..." routes registered below.
                SettingsScreen(onNavigate = onNavigate)
            }
            composable("settings/cups") {
                CupsScreen(onBack = onBack)
            }
            composable("settings/drinks") {
                DrinksScreen(onBack = onBack)
            }
            composable("settings/goal") {
                GoalSettingsScreen(onBack = onBack)
            }
            composable("settings/display") {
                DisplaySettingsScreen(onBack = onBack)
            }
            composable("settings/reminders") {
                // Message editing is a further push from this screen, so back from it returns
                // here, not to the settings list.
                ReminderSettingsScreen(
                    onBack = onBack,
                    onEditMessages = { onNavigate("settings/reminders/messages") },
                )
            }
            composable("settings/reminders/messages") {
                ReminderMessagesScreen(onBack = onBack)
            }
            composable("settings/backup") {
                BackupScreen(onBack = onBack)
            }
            composable("settings/about") {
                AboutScreen(onBack = onBack)
            }
        }
    }

    // Floating glass bottom bar, layered above content at bottom-center; it shares the
    // NavHost's GlassBackdrop source.
    Box(modifier = Modifier.fillMaxSize()) {
        // The lambdas return the full height as the offset, so the bar slides in from below the
        // screen edge when a tab route appears and slides out when a sub-screen opens.
        AnimatedVisibility(
            visible = isTopLevel,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // Items are rebuilt on each recomposition through stringResource, so labels follow the
            // current locale and configuration.
            GlassNavBar(
                items = topDests.map { dest ->
                    GlassNavItem(label = stringResource(dest.label), icon = dest.icon)
                },
                selectedIndex = selectedTab.intValue,
                onSelect = { index ->
                    navController.navigate(topDests[index].route) {
                        // Popping to home (the start destination, or the root once onboarding is
                        // popped) with saveState keeps each tab's sub-stack. launchSingleTop stops a
                        // second tap from stacking a duplicate, and restoreState brings the saved
                        // stack back. Back from any tab then returns to home.
                        popUpTo(Routes.HOME) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                backdrop = backdrop,
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = GlassNavBarMargin),
            )
        }
    }
    }
}
