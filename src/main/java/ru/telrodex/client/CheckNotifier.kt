package ru.telrodex.client

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Brings the check to the user: opens [CheckActivity] while the app is in front, otherwise posts
 * a notice that opens it. Which activities are started is followed by lifecycle callbacks that
 * [channel] registers when a session starts.
 */
object CheckNotifier {
    private const val CHANNEL = "check"
    private const val NOTE = 2

    /** The application the callbacks are registered on; a new one registers them again. */
    private var watched: Application? = null
    private var started = 0
    private var checkStarted = 0

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            started++
            if (activity is CheckActivity) checkStarted++
        }

        override fun onActivityStopped(activity: Activity) {
            // Never below zero: an activity started before registration may stop uncounted.
            started = (started - 1).coerceAtLeast(0)
            if (activity is CheckActivity) checkStarted = (checkStarted - 1).coerceAtLeast(0)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** Creates the check channel and starts following the app's activities. */
    fun channel(ctx: Context) {
        notes(ctx).createNotificationChannel(
            NotificationChannel(CHANNEL, "Проверка «я не робот»", NotificationManager.IMPORTANCE_HIGH),
        )
        watch(ctx)
    }

    /** Whether any activity of the app is started. */
    fun appInFront(): Boolean = started > 0

    /** Whether the check page is already on screen. */
    fun checkOnTop(ctx: Context): Boolean {
        watch(ctx)
        return checkStarted > 0
    }

    /** Starts the check page; false when Android refused. */
    fun open(ctx: Context): Boolean = try {
        ctx.startActivity(page(ctx))
        true
    } catch (e: RuntimeException) {
        false
    }

    /** Posts the notice that opens the check; false when notifications are off. */
    fun show(ctx: Context): Boolean {
        val notes = notes(ctx)
        if (!notes.areNotificationsEnabled()) return false
        val tap = PendingIntent.getActivity(
            ctx,
            2,
            page(ctx),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("TELRODEX: нужна проверка")
            .setContentText("Нажмите и подтвердите, что вы не робот.")
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        notes.notify(NOTE, note)
        return true
    }

    fun cancel(ctx: Context) {
        notes(ctx).cancel(NOTE)
    }

    private fun page(ctx: Context) =
        Intent(ctx, CheckActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun notes(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Registers the callbacks once per application. Activities already started then are unseen,
     * so a process that is in front at that moment counts as one started activity.
     */
    private fun watch(ctx: Context) {
        val app = ctx.applicationContext as? Application ?: return
        if (watched === app) return
        watched?.unregisterActivityLifecycleCallbacks(callbacks)
        watched = app
        app.registerActivityLifecycleCallbacks(callbacks)
        val me = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(me)
        started = if (me.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 1 else 0
        checkStarted = 0
    }
}
