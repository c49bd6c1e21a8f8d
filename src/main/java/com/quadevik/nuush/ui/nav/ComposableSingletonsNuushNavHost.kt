/*
 * Stores the stats destination's content as one composable lambda that ignores its back-stack
 * entry and just shows StatsScreen.
 */
package com.quadevik.nuush.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.quadevik.nuush.feature.stats.StatsScreen

object ComposableSingletonsNuushNavHost {
  // Content of the stats destination
  internal val statsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
      {
      StatsScreen()
  }
}
