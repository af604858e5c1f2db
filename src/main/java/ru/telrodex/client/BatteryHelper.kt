package ru.telrodex.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryHelper {
    /** True when the app is exempt from battery optimization or the power service is missing. */
    fun isOk(context: Context): Boolean {
        val power = context.getSystemService(PowerManager::class.java)
        val ok =
            if (power == null) true
            else power.isIgnoringBatteryOptimizations(context.packageName)
        // Each check publishes its result, and listeners are notified only when it changes.
        AllowlistStatus.setBattery(ok)
        return ok
    }

    /**
     * Opens the Android exemption dialog, falling back to the exemption list if the dialog cannot
     * be started. True when already exempt or a screen was opened.
     */
    fun request(activity: Activity): Boolean {
        if (isOk(activity)) return true
        // The settings list opens only if the direct request dialog fails to start.
        return start(
            activity,
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${activity.packageName}"),
            ),
        ) ||
            start(
                activity,
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            )
    }

    private fun start(activity: Activity, intent: Intent) =
        try {
            activity.startActivity(intent)
            true
        } catch (_: RuntimeException) {
            false
        }
}
