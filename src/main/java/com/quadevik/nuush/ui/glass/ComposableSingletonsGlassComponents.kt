package com.quadevik.nuush.ui.glass

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quadevik.nuush.R

// Close icon content used by the glass components.
internal val closeIconContent: @Composable () -> Unit = {
  Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(id = R.string.action_close))
}
