/*
 * Renders one row of the finished runs list: the FinishedRunUi at the given position becomes a
 * FinishedRunCard whose callback is a remembered StartFinishedRunAction. The action captures the
 * haptics flag, the HapticFeedback, the view model and the item. A new one is made only when one
 * of those four differs from the last pass or nothing has been remembered. The Object overload
 * unboxes index and changed through Number, forwards to the typed overload and returns
 * Unit.INSTANCE.
 */
package com.quadevik.nuush.feature.challenges;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.hapticfeedback.HapticFeedback;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/** Item content for the finished runs list; remembers the restart callback per item. */
public final class FinishedRunItemContent implements Function4 {
    final List<?> items;
    final boolean hapticsOn;
    final HapticFeedback haptics;
    final ChallengesViewModel vm;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // dirty & 0x93 is compared with 146, so when the caller passes 0 and nothing changed the
        // value is 18 and the body runs; the lowest bit of dirty is passed on as well.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            FinishedRunUi ui = (FinishedRunUi) items.get(index);
            composer.startReplaceGroup(1146925351);
            ComposerKt.sourceInformation(composer, "CN(item)*127@6037L169,127@6003L204:ChallengesScreen.kt#d83rhx");
            ComposerKt.sourceInformationMarkerStart(composer, 175545977, "CC(remember):ChallengesScreen.kt#9igjgp");
            // Uses | rather than || so all four checks run on every pass.
            boolean invalid = composer.changed(hapticsOn) | composer.changedInstance(haptics)
                    | composer.changedInstance(vm) | composer.changedInstance(ui);
            Object remembered = composer.rememberedValue();
            // Composer.Companion.getEmpty() marks a slot with nothing remembered, which is the
            // case on the first pass.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new StartFinishedRunAction(hapticsOn, haptics, vm, ui);
                composer.updateRememberedValue(remembered);
            }
            Function0 onStart = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            ChallengesScreenKt.FinishedRunCard(ui, onStart, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }

    public FinishedRunItemContent(List<?> items, boolean hapticsOn, HapticFeedback haptics, ChallengesViewModel vm) {
        this.items = items;
        this.hapticsOn = hapticsOn;
        this.haptics = haptics;
        this.vm = vm;
    }
}
