/*
 * Holds the composable lambdas of the onboarding steps as single shared values, each a fixed piece
 * of UI built only from string resources, icons and MaterialTheme values, with no parameters or
 * state. privacyPromises is itself the content of privacyCard's Surface, so the promise column is
 * drawn inside a full-width card with a large shape. Lambdas typed with a RowScope or
 * AnimatedVisibilityScope receiver can be passed directly as a Material button's row content or as
 * an AnimatedVisibility body. The chip icons are sized to FilterChipDefaults.IconSize, so they
 * match the size the chip expects for its icon.
 */
package com.quadevik.nuush.feature.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quadevik.nuush.R

// Shared composable lambdas used by the onboarding steps.
internal object ComposableSingletonsOnboardingSteps {
  // Round lock badge of the privacy step.
  internal val lockBadge: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.tertiaryContainer),
        contentAlignment = Alignment.Center,
    ) {
      // The badge's modifiers run size, then clip, then background, so the tertiaryContainer fill
      // is painted inside the 52 dp circle; putting background ahead of clip would paint a square.
      // The lock icon is centred and tinted tertiary, and its null contentDescription marks it as
      // decoration that screen readers skip.
      Icon(
          imageVector = Icons.Rounded.Lock,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.tertiary,
      )
    }
  }

  // List of privacy promises.
  internal val privacyPromises: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      // Each PromiseRow gets an icon and a resolved string, and the rows appear top to bottom in
      // this call order, 14 dp apart inside 16 dp of padding. This column is the whole content of
      // privacyCard's Surface, so its padding sets the card's inner margin.
      PromiseRow(Icons.Rounded.PersonOff, stringResource(R.string.onb_privacy_no_account))
      // The strings are resolved here with stringResource, so PromiseRow receives finished text in
      // the current locale.
      PromiseRow(Icons.Rounded.CloudOff, stringResource(R.string.onb_privacy_no_internet))
      // To add or remove a promise, add or remove a PromiseRow call here; the spacedBy arrangement
      // keeps the gaps even without extra Spacers.
      PromiseRow(Icons.Rounded.PhoneAndroid, stringResource(R.string.onb_privacy_on_device))
    }
  }

  // Card holding the privacy promises.
  internal val privacyCard: @Composable ColumnScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        content = privacyPromises,
    )
  }

  // Label of the name field.
  internal val nameLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.onb_name_label))
  }

  // Leading icon of the name field.
  internal val nameIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Face, contentDescription = null)
  }

  // Label of the weight field.
  internal val weightLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.onb_weight_label))
  }

  // Label of the "prefer not to say" chip.
  internal val preferNotLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.onb_prefer_not))
  }

  // Check icon of a selected chip.
  internal val selectedCheckIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Check,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize),
    )
  }

  // Hidden icon of the "prefer not to say" chip.
  internal val preferNotIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.VisibilityOff,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize),
    )
  }

  // Note shown when the weight was skipped.
  internal val weightSkippedNote: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = stringResource(R.string.onb_weight_skipped_note),
        modifier = Modifier.padding(top = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  // Label of the cancel button.
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  // Label of the OK button.
  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_ok))
  }

  // Content of the goal reset button.
  internal val goalResetContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.onb_goal_reset))
  }

  // Label of the open settings button.
  internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onb_rem_open_settings))
  }
}
