package com.quadevik.nuush.backup

import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.DayGoal
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.data.model.EarnedAchievement

/**
 * The backup model: a full snapshot of settings and database contents.
 */
data class BackupData(
    val schema: Int,
    val exportedAt: Long,
    val settings: AppSettings,
    val drinks: List<Drink>,
    val cups: List<Cup>,
    val logs: List<DrinkLog>,
    val dayGoals: List<DayGoal>,
    val messages: List<BackupMessage>,
    val challengeRuns: List<ChallengeRun>,
    val achievements: List<EarnedAchievement>,
)
