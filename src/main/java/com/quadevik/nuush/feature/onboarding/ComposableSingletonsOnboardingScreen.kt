/*
 * Holds the fixed composable pieces of the onboarding screen as shared lambda values: the back
 * icon, the skip label, the save-failure message and the pager page body. Each one reads only
 * string resources and theme values and keeps no state of its own. introPage turns a pager page
 * number into a step by indexing OnboardingUiState.INTRO_STEPS and draws the matching step
 * composable, so the pager's page count must stay within the size of that collection.
 */
package com.quadevik.nuush.feature.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quadevik.nuush.R

// Shared composable lambdas used by the onboarding screen.
internal object ComposableSingletonsOnboardingScreen {
  // Back navigation icon.
  internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = stringResource(R.string.action_back),
    )
  }

  // Label of the skip button.
  internal val skipLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_skip))
  }

  // Error message shown when saving fails.
  internal val saveFailedMessage: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = stringResource(R.string.onb_save_failed),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        color = MaterialTheme.colorScheme.error,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  // Pager page content for the intro steps.
  internal val introPage: @Composable PagerScope.(Int) -> Unit = { page ->
    when (OnboardingUiState.INTRO_STEPS[page]) {
      // Any INTRO_STEPS entry other than the three welcome steps falls to the else branch and
      // shows PrivacyStep, so the page order follows the order of INTRO_STEPS.
      OnbStep.WELCOME_LOG -> WelcomeLogStep()
      OnbStep.WELCOME_REMIND -> WelcomeRemindStep()
      OnbStep.WELCOME_FUN -> WelcomeFunStep()
      else -> PrivacyStep()
    }
  }
}
