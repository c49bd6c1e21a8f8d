/*
 * Renders one row of the active runs list. The list calls invoke with a position, the matching
 * ActiveRunUi is read from items, and an ActiveRunCard is emitted with an abandon callback. That
 * callback is an AbandonRunAction kept in the composer's remembered slot. It is rebuilt only when
 * abandonRunId or the item instance changes, so the card gets the same callback object across
 * passes. When the change bits show nothing new, the row skips its body.
 */
package com.quadevik.nuush.feature.challenges;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/** Item content for the active runs list; remembers the abandon callback per item. */
public final class ActiveRunItemContent implements Function4 {
    final List<?> items;
    final MutableState<Long> abandonRunId;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller's bits for scope are clear, the composer is asked: 4 marks it changed, 2
        // unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // With changed 0 and both scope and index unchanged, dirty is 18 and the masked value is
        // 18, not 146, so the body still runs; skipping also needs the 128 bit from the caller.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            ActiveRunUi ui = (ActiveRunUi) items.get(index);
            composer.startReplaceGroup(-215671018);
            ComposerKt.sourceInformation(composer, "CN(item)*112@5296L30,112@5264L63:ChallengesScreen.kt#d83rhx");
            ComposerKt.sourceInformationMarkerStart(composer, -1392429460, "CC(remember):ChallengesScreen.kt#9igjgp");
            // The non-short-circuit | makes both checks run on every pass.
            boolean invalid = composer.changed(abandonRunId) | composer.changedInstance(ui);
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new AbandonRunAction(ui, abandonRunId);
                composer.updateRememberedValue(remembered);
            }
            Function0 onAbandon = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            ChallengesScreenKt.ActiveRunCard(ui, onAbandon, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }

    public ActiveRunItemContent(List<?> items, MutableState<Long> abandonRunId) {
        this.items = items;
        this.abandonRunId = abandonRunId;
    }
}
