package com.quadevik.nuush.feature.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the onboarding components.
internal object ComposableSingletonsOnboardingComponents {
  // Empty column content.
  internal val emptyContent: @Composable ColumnScope.() -> Unit = {}
}
