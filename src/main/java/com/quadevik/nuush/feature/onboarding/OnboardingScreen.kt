/*
 * Shows the first-run onboarding flow as a Compose screen driven by OnboardingViewModel's state.
 * The screen collects that state, picks the content for the current step inside one animated
 * container, and sends button, back, skip and swipe actions back to the ViewModel. All intro steps
 * are drawn by a single HorizontalPager, and SyncIntroPager keeps the pager page and the ViewModel
 * step matched in both directions. The notification permission flow runs here because it needs the
 * activity result launcher and the context; the ViewModel only receives the outcome. The done step
 * calls onFinished at most once, guarded by a flag kept in saved state.
 */
package com.quadevik.nuush.feature.onboarding

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import com.quadevik.nuush.R
import com.quadevik.nuush.reminders.Notifications
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.rememberAppContainer
import kotlinx.coroutines.launch

/**
 * First-run onboarding: the intro pages, a language choice, the profile questions, the reminders
 * prompt and a done screen, shown as one animated step flow over the bubble background.
 */
@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    val container = rememberAppContainer()
    // Factory built from the app container's repositories.
    val viewModel: OnboardingViewModel =
        viewModel(
            factory =
                InitializerViewModelFactoryBuilder().apply {
                    // The initializer runs only when the owner has no OnboardingViewModel yet.
                    // After recomposition or configuration change the stored instance is returned,
                    // so the container's repositories are read once per ViewModel lifetime.
                    initializer {
                        OnboardingViewModel(
                            settingsRepository = container.settingsRepository,
                            logRepository = container.logRepository,
                            reminderScheduler = container.reminderScheduler,
                            savedState = createSavedStateHandle(),
                        )
                    }
                }.build(),
        )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and the
    // last value stays in place until collection resumes.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val hapticFeedback = LocalHapticFeedback.current
    // This user setting gates the long-press haptic played when the done button is tapped.
    val haptics = LocalSettings.current.haptics

    // Notification permission result goes to the ViewModel; it only counts if posting is actually allowed.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            viewModel.onPermissionResult(granted && Notifications.canPost(context))
        }
    // Turning reminders on enables them directly when notifications can already post; otherwise the
    // permission is requested (API 33+) or reported as denied.
    val requestPermission: (Boolean) -> Unit = { wantOn ->
        when {
            // The branches are checked in order. Switching off never needs a permission, and an
            // already-allowed channel skips the dialog even on API 33 and above.
            !wantOn -> viewModel.setReminders(false)
            Notifications.canPost(context) -> viewModel.setReminders(true)
            // Only API 33 and above has a runtime POST_NOTIFICATIONS dialog. On older versions a
            // false canPost cannot be changed from here, so it goes straight to
            // onPermissionResult(false).
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            else -> viewModel.onPermissionResult(false)
        }
    }

    // This opens this app's page in the system notification settings. runCatching drops any
    // exception from startActivity, so the tap does nothing if no activity handles the intent.
    val openNotificationSettings: () -> Unit = {
        val intent =
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        runCatching { context.startActivity(intent) }
    }

    // On resume, a permission granted meanwhile in the system settings turns reminders on.
    LifecycleResumeEffect(state.permissionDenied) {
        // The effect is keyed on permissionDenied, so it restarts when that flag flips. It acts
        // only after a denial, when the user has since allowed posting outside the app.
        if (state.permissionDenied && Notifications.canPost(context)) {
            viewModel.setReminders(true)
        }
        // Nothing is started on resume, so there is nothing to undo on pause or dispose.
        onPauseOrDispose { }
    }

    // The intro steps share one pager. It starts at the current intro step and is kept in sync with
    // the step in both directions (see SyncIntroPager).
    val introSteps = OnboardingUiState.INTRO_STEPS
    // indexOf returns -1 when the restored step is not an intro step, and the coercion then starts
    // the pager on page 0. For example, recreation on NAME gives page 0, and SyncIntroPager moves
    // the pager again when the user returns to an intro step.
    val pagerState =
        rememberPagerState(
            initialPage = introSteps.indexOf(state.step).coerceAtLeast(0),
            pageCount = { introSteps.size },
        )
    // The swipe callback reads viewModel.state.value rather than the captured state. A page can
    // settle after the step has already left the intro, and in that case the swipe is dropped
    // instead of pulling the flow back.
    SyncIntroPager(
        pagerState = pagerState,
        step = state.step,
        onUserSwipe = { page -> if (viewModel.state.value.isIntro) viewModel.goTo(introSteps[page]) },
    )

    // Once the done button calls onFinished, further taps and back presses are ignored; saved so
    // this survives recreation.
    var doneClicked by rememberSaveable { mutableStateOf(false) }
    // This handler is shared by the bottom button and NameStep. It reads state.step from the
    // current composition when it runs.
    val onNext = {
        focusManager.clearFocus()
        when (state.step) {
            // finish() is expected to set state.finishing, which disables the button and shows the
            // spinner until the ViewModel moves on.
            OnbStep.REMINDERS -> viewModel.finish()
            OnbStep.DONE ->
                if (!doneClicked) {
                    // The flag is set before onFinished runs, so a second tap on the same handler
                    // finds it true and does nothing.
                    doneClicked = true
                    if (haptics) hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    onFinished()
                }
            else -> viewModel.next()
        }
    }
    // For example, on index 0 or after finishing has started, back is neither shown in the top bar
    // nor handled by the system back gesture.
    val canGoBack = state.index > 0 && !state.finishing && !doneClicked
    // While this handler is disabled, a system back press goes to whatever handler sits below it,
    // such as the activity's default.
    BackHandler(enabled = canGoBack) {
        focusManager.clearFocus()
        viewModel.back()
    }

    // The bubbles are drawn first, under the column, and the column takes the full screen above
    // them.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        BubblesBackground()
        // The status bar, keyboard and horizontal cutout insets are padded here, so the steps and
        // bars inside need no inset handling of their own.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                // Stay above the keyboard without counting the navigation bar twice.
                .windowInsetsPadding(WindowInsets.ime.exclude(WindowInsets.navigationBars))
                .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)),
        ) {
            OnboardingTopBar(
                state = state,
                canGoBack = canGoBack,
                onBack = {
                    focusManager.clearFocus()
                    viewModel.back()
                },
                onSkip = {
                    focusManager.clearFocus()
                    viewModel.skip()
                },
            )
            // The layout direction is read here, outside transitionSpec, and captured by the
            // lambda together with forward.
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            val forward = state.forward
            // All intro steps share one content key, so paging through the intro doesn't swap content.
            val renderStep = if (state.isIntro) OnbStep.WELCOME_LOG else state.step
            // Example: moving forward in LTR gives direction 1. On a 900 px wide container the new
            // step enters from +300 px and the old one leaves toward −300 px. Moving back in RTL
            // gives (−1)·(−1) = 1, so it slides the same way as forward in LTR. The exit fades in
            // 200 ms while the slides take 360 ms.
            AnimatedContent(
                targetState = renderStep,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                transitionSpec = {
                    // Slide in the direction of travel, mirrored under RTL.
                    val direction = (if (forward) 1 else -1) * (if (rtl) -1 else 1)
                    val offset = { size: Int -> direction * size / 3 }
                    slideInHorizontally(tween(360), offset) + fadeIn(tween(360)) togetherWith
                        slideOutHorizontally(tween(360)) { -offset(it) } + fadeOut(tween(200))
                },
                label = "onboardingStep",
            ) { target ->
                when (target) {
                    // renderStep only yields WELCOME_LOG for intro steps, and which intro page
                    // shows is decided by pagerState, not by this branch.
                    OnbStep.WELCOME_LOG, OnbStep.WELCOME_REMIND, OnbStep.WELCOME_FUN, OnbStep.PRIVACY ->
                        IntroPager(pagerState = pagerState)
                    OnbStep.LANGUAGE -> LanguageStep()
                    OnbStep.NAME -> NameStep(state = state, viewModel = viewModel, onNext = onNext)
                    OnbStep.WEIGHT -> WeightStep(state = state, viewModel = viewModel)
                    OnbStep.SEX -> SexStep(state = state, viewModel = viewModel)
                    OnbStep.AGE -> AgeStep(state = state, viewModel = viewModel)
                    OnbStep.ACTIVITY -> ActivityStep(state = state, viewModel = viewModel)
                    OnbStep.CLIMATE -> ClimateStep(state = state, viewModel = viewModel)
                    OnbStep.PREGNANCY -> PregnancyStep(state = state, viewModel = viewModel)
                    OnbStep.DAY -> DayStep(state = state, viewModel = viewModel)
                    OnbStep.GOAL -> GoalStepContent(state = state, viewModel = viewModel)
                    // The reminders step gets the permission flow and the settings opener, so it
                    // never touches the launcher or the context itself.
                    OnbStep.REMINDERS -> RemindersStep(state, requestPermission, openNotificationSettings)
                    OnbStep.DONE -> DoneStep(state = state)
                }
            }
            // The button is off while finishing, after done was tapped, and on the weight step
            // while the entered weight is invalid. Other steps never block on their input here.
            OnboardingBottomBar(
                state = state,
                enabled = !state.finishing && !doneClicked && !(state.step == OnbStep.WEIGHT && state.weightInvalid),
                onNext = onNext,
            )
        }
    }
}

/** The top row: back button (start), the progress bar (centre), skip (end). */
@Composable
private fun OnboardingTopBar(
    state: OnboardingUiState,
    canGoBack: Boolean,
    onBack: () -> Unit,
    onSkip: () -> Unit,
) {
    // The formatter turns the step numbers into localized digits for the progress description.
    val formatter = LocalFormatter.current
    // Progress is the current step's index over all steps, animated between steps.
    val total = state.steps.size
    // Example: with 5 steps, index 2 gives 2/4 = 0.5, index 0 gives 0 and index 4 gives 1. A total
    // of 0 or 1 would divide by zero or by a negative count, so it shows a full bar instead.
    val target = if (total <= 1) 1f else state.index.toFloat() / (total - 1)
    val fraction by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(400),
        label = "onbProgress",
    )
    // Read out as "x of y" instead of the raw fraction.
    val progressDescription = stringResource(
        R.string.onb_progress_cd,
        formatter.number(state.index + 1),
        formatter.number(total),
    )
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48 dp slot is kept even when the back button is hidden, so the progress bar does not
        // shift sideways between steps.
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            if (canGoBack) {
                IconButton(onClick = onBack) {
                    // Auto-mirrored, so it points back in RTL as well.
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.action_back))
                }
            }
        }
        Box(Modifier.weight(1f).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
            // On the done step the slot stays in place but empty, so the row keeps its height.
            if (state.step != OnbStep.DONE) {
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .widthIn(max = 320.dp)
                            .height(6.dp)
                            .clip(CircleShape)
                            .semantics { contentDescription = progressDescription },
                )
            }
        }
        // The minimum width reserves room for the skip button, so the bar's width does not jump
        // when skip appears or disappears.
        Box(Modifier.widthIn(min = 72.dp), contentAlignment = Alignment.Center) {
            // Skip needs both the step's own skippable flag and no finish in progress, so it
            // cannot race the save.
            if (state.step.skippable && !state.finishing) {
                TextButton(onClick = onSkip) {
                    Text(stringResource(R.string.action_skip), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** The bottom area: a save-failure note when saving failed, then the main action button. */
@Composable
private fun OnboardingBottomBar(
    state: OnboardingUiState,
    enabled: Boolean,
    onNext: () -> Unit,
) {
    // Only language, reminders and done get their own labels; every other step reads as "next".
    val label =
        when (state.step) {
            OnbStep.LANGUAGE -> stringResource(R.string.onb_start)
            OnbStep.REMINDERS -> stringResource(R.string.onb_finish)
            OnbStep.DONE -> stringResource(R.string.onb_done_button)
            else -> stringResource(R.string.action_next)
        }
    Column(
        Modifier.fillMaxWidth().padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // AnimatedVisibility expands and collapses the note, so the button moves smoothly when a
        // save failure appears or clears.
        AnimatedVisibility(visible = state.saveFailed) {
            Text(
                stringResource(R.string.onb_save_failed),
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Button(
            onClick = onNext,
            modifier = Modifier.fillMaxWidth().widthIn(max = 480.dp).heightIn(min = 56.dp),
            enabled = enabled,
        ) {
            // While finishing, the spinner replaces both the label and the arrow. The caller also
            // disables the button then, so taps are not taken.
            if (state.finishing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(label, style = MaterialTheme.typography.titleMedium)
                // The arrow is left out on the done step, since that button ends the flow instead
                // of moving on.
                if (state.step != OnbStep.DONE) {
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

/** The intro pages in a full-width horizontal pager, with progress dots below. */
@Composable
private fun IntroPager(pagerState: PagerState) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Aligning pages to the top keeps shorter intro pages pinned under the top bar instead of
        // centering them vertically.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            pageContent = ComposableSingletonsOnboardingScreen.introPage,
        )
        // The dots follow currentPage, which can change while a drag is still in progress, before
        // settledPage catches up.
        ProgressDots(OnboardingUiState.INTRO_STEPS.size, pagerState.currentPage, Modifier.padding(vertical = 8.dp))
    }
}

/** Keeps the intro pager and the onboarding step in sync: a step change scrolls the pager to that
 *  step's page (animated only when coming from another intro step), and a page settled after a
 *  user drag is reported through [onUserSwipe]. */
@Composable
private fun SyncIntroPager(
    pagerState: PagerState,
    step: OnbStep,
    onUserSwipe: (Int) -> Unit,
) {
    val introSteps = OnboardingUiState.INTRO_STEPS
    // Remembers the previous step across effect runs.
    val lastStep = remember { StepHolder(step) }
    // Read at call time, so a new lambda doesn't restart the effect below.
    val currentOnUserSwipe by rememberUpdatedState(onUserSwipe)
    LaunchedEffect(step) {
        // For a non-intro step page is -1, so the guard below skips scrolling and only the last
        // step is updated.
        val page = introSteps.indexOf(step)
        // This is evaluated before last is overwritten, so it describes the step being left, not
        // the one being entered.
        val fromIntro = introSteps.contains(lastStep.last)
        // The update runs even when no scroll follows, so a trip from an intro step to LANGUAGE
        // and back counts as coming from outside the intro.
        lastStep.last = step
        if (page >= 0 && pagerState.currentPage != page) {
            if (fromIntro) {
                // Animating only between intro steps means a return from a later step, when the
                // pager was not on screen, jumps straight to the page instead of sliding through
                // the others.
                pagerState.animateScrollToPage(page)
            } else {
                pagerState.scrollToPage(page)
            }
        }
    }
    // Only pages settled after a user drag count as a swipe; programmatic scrolls are ignored.
    LaunchedEffect(pagerState) {
        // This local flag is shared by the drag-watching coroutine and the settled-page loop, and
        // both live as long as this effect.
        var userDragged = false
        launch {
            pagerState.interactionSource.interactions.collect { interaction ->
                if (interaction is DragInteraction.Start) userDragged = true
            }
        }
        // snapshotFlow emits only when settledPage changes, and a scroll started by the effect
        // above never sets the flag, so it is not reported back as a swipe.
        snapshotFlow { pagerState.settledPage }.collect { page ->
            if (userDragged) {
                currentOnUserSwipe(page)
                // The flag is cleared after each report, so a later programmatic settle is not
                // taken as another user swipe.
                userDragged = false
            }
        }
    }
}


// Per-step composables live in OnboardingSteps.kt.
