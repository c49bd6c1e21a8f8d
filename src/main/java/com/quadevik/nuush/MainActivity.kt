package com.quadevik.nuush

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.ThemeMode
import com.quadevik.nuush.feature.challenges.BadgeCelebration
import com.quadevik.nuush.ui.components.ProvideNuushLocals
import com.quadevik.nuush.ui.nav.NuushNavHost
import com.quadevik.nuush.ui.nav.Routes
import com.quadevik.nuush.ui.splash.NuushSplash
import com.quadevik.nuush.ui.theme.NuushTheme
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts with the splash-coloured theme; the app theme takes over here.
        setTheme(R.style.Theme_Nuush)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = NuushApp.container(this)
        setContent {
            val settings: AppSettings? by container.settingsRepository.settings
                .collectAsStateWithLifecycle(initialValue = null)
            NuushTheme(
                themeMode = settings?.theme ?: ThemeMode.SYSTEM,
                dynamicColor = settings?.dynamicColor ?: false,
            ) {
                Box(Modifier.fillMaxSize()) {
                    settings?.let { s ->
                        // Fixed once: finishing onboarding must not rebuild the graph under the DONE step.
                        val start = rememberSaveable {
                            if (s.onboardingDone) Routes.HOME else Routes.ONBOARDING
                        }
                        ProvideNuushLocals(s) { NuushNavHost(startDestination = start) }
                    }
                    var splashDone by rememberSaveable { mutableStateOf(false) }
                    if (!splashDone) {
                        NuushSplash(ready = settings != null, onFinished = { splashDone = true })
                    } else {
                        // Each newly earned badge is celebrated once: dismissing marks it seen.
                        val unseen by container.challengeService.unseenAchievements
                            .collectAsStateWithLifecycle(initialValue = emptyList())
                        unseen.firstOrNull()?.let { earned ->
                            BadgeCelebration(
                                key = earned.key,
                                onDismiss = {
                                    container.appScope.launch { container.challengeService.markSeen(earned.id) }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
