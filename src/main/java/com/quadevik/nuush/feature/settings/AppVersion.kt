package com.quadevik.nuush.feature.settings

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/**
 * Holder pairing a version name with its numeric code.
 */
internal class AppVersion(val name: String, val code: Long)

/** The installed package's versionName and versionCode. */
internal fun appVersion(context: Context): AppVersion {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return AppVersion(info.versionName.orEmpty(), PackageInfoCompat.getLongVersionCode(info))
}
