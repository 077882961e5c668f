package com.dorrerel.nativeunlock

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import app.ble.BleUnlocker
import java.text.DateFormat
import java.util.Date

/**
 * Shared behaviour for every home-screen door widget variant: per-slot
 * rendering, the tap → ARMED → BUSY → result phases kept in shared
 * preferences, and the background unlock. Each subclass supplies its
 * layout, its doors and its style suffix.
 *
 * The flow:
 *
 * 1. Tap → ARMED for 4 s; a reset alarm repaints the cell once that
 *    window has passed.
 * 2. Second tap inside the window → BUSY; the BLE unlock runs on a
 *    background thread and a confirmed unlock is recorded through
 *    [NativeUnlockStore.addPendingUnlock].
 * 3. The result shows for 2.5 s; a reset alarm then repaints the cell.
 */
abstract class BaseDoorWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Repaint for the new size.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    // --- Provider-specific contract -----------------------------------------

    /** Layout base name for this widget. */
    protected abstract fun layoutBase(context: Context, widgetId: Int): String

    /** The doors shown in this widget's slots (slot keys `a`, `b`). */
    protected abstract fun loadDoors(
        context: Context,
        widgetId: Int,
        state: WidgetState?
    ): List<WidgetState.DoorItem?>

    /** Suffix selecting this variant's core drawables. */
    protected abstract fun styleSuffix(): Int

    // --- Update entry points --------------------------------------------------

    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Any exception while building or pushing the views is swallowed. One failing widget then
        // does not stop the loops in onUpdate and updateAllWidgets.
        try {
            appWidgetManager.updateAppWidget(
                appWidgetId,
                buildViews(context, appWidgetId, WidgetState.load(context))
            )
        } catch (_: Exception) {
        }
    }

    fun updateAllWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        // javaClass is the runtime subclass, so only this variant's placed widgets are updated.
        val ids = manager.getAppWidgetIds(ComponentName(context, javaClass)) ?: return
        ids.forEach { widgetId -> updateWidget(context, manager, widgetId) }
    }

    // --- AppWidgetProvider lifecycle -------------------------------------------

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = preferences(context)
        // Keys are read once before editing. Removals queued on the editor do not change this
        // snapshot.
        val allKeys = prefs.all.keys
        val editor = prefs.edit()
        appWidgetIds.forEach { appWidgetId ->
            editor.remove(doorPrefKey(appWidgetId))
            // Two slots, matching the two entries of slotKeys.
            for (slot in 0 until 2) {
                val phasePrefix = phasePrefix(appWidgetId, slot)
                allKeys.forEach { key ->
                    if (key.startsWith(phasePrefix)) editor.remove(key)
                }
                // The flat per-slot keys are removed alongside the prefixed phase keys.
                editor.remove(armFlagKey(appWidgetId, slot))
                editor.remove(busyFlagKey(appWidgetId, slot))
                editor.remove(resultFlagKey(appWidgetId, slot))
                editor.remove(resolvedAtFlagKey(appWidgetId, slot))
            }
        }
        editor.apply()
    }

    /**
     * Handles this provider's own tap and reset broadcasts. A reset clears
     * the cell's phase keys once the phase has lapsed and repaints; a tap
     * goes to [handleTap], whose BLE work runs on a background thread.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts, such as update, delete and options,
        // before this provider's own actions are checked.
        super.onReceive(context, intent)
        if (
            intent.action != "com.dorrerel.nativeunlock.ACTION_WIDGET_TAP" &&
            intent.action != "com.dorrerel.nativeunlock.ACTION_WIDGET_RESET"
        ) {
            return
        }
        val appWidgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val appContext = context.applicationContext
        val position = intent.getIntExtra("slot", 0)
        if (intent.action == "com.dorrerel.nativeunlock.ACTION_WIDGET_RESET") {
            val prefs = preferences(appContext)
            val resetDoorKey = intent.getStringExtra("doorKey")
            // A reset without a door key cannot be mapped to phase keys, so it only repaints.
            val phaseBeforeReset = if (resetDoorKey == null) WidgetPhase.IDLE else currentPhase(
                prefs,
                appWidgetId,
                position,
                resetDoorKey,
                SystemClock.elapsedRealtime()
            )
            // Keys are cleared only when the phase has lapsed. A reset from an older alarm that
            // lands while the cell is armed, busy or showing a result leaves that newer state
            // alone and only repaints.
            if (resetDoorKey != null && phaseBeforeReset == WidgetPhase.IDLE) {
                prefs.edit()
                    .remove(armKey(appWidgetId, position, resetDoorKey))
                    .remove(busyKey(appWidgetId, position, resetDoorKey))
                    .remove(resultKey(appWidgetId, position, resetDoorKey))
                    .remove(resolvedAtKey(appWidgetId, position, resetDoorKey))
                    .apply()
            }
            val resetManager = AppWidgetManager.getInstance(appContext)
            if (resetManager != null) {
                // Repaint so a lapsed phase disappears from the widget.
                updateWidget(appContext, resetManager, appWidgetId)
            }
            return
        }
        handleTap(
            appContext,
            appWidgetId,
            position,
            intent.getStringExtra("doorKey")
        )
    }

    // --- State machine ----------------------------------------------------------

    /**
     * Handles a tap on one cell: the first tap arms it, a second tap inside
     * the confirm window starts the unlock. A busy cell ignores taps.
     */
    private fun handleTap(context: Context, appWidgetId: Int, position: Int, tappedDoorKey: String?) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val state = WidgetState.load(context)
        // The door key carried by the tap wins over the slot position. The tap then still reaches
        // the door that was painted, even if loadDoors has since reordered the slots.
        val door = if (tappedDoorKey != null) {
            state?.findDoor(tappedDoorKey)
        } else {
            loadDoors(context, appWidgetId, state).getOrNull(position)
        }
        if (state == null || door == null) {
            // No usable door: repaint only, never start an unlock.
            updateWidget(context, manager, appWidgetId)
            return
        }

        val prefs = preferences(context)
        val now = SystemClock.elapsedRealtime()
        // Taps while busy are dropped without a repaint, so a second unlock for the same cell
        // cannot start.
        if (currentPhase(prefs, appWidgetId, position, door.key, now) == WidgetPhase.BUSY) {
            return
        }

        val mainHandler = Handler(Looper.getMainLooper())
        val armedAt = prefs.getLong(armKey(appWidgetId, position, door.key), 0L)
        // Example: armed at 10 000 ms, a tap at 13 500 ms (age 3500) confirms, while a tap at 14
        // 200 ms arms again.
        val armedWithinWindow =
            armedAt > 0 && now - armedAt in 0..4000L
        if (armedWithinWindow) {
            // Confirmed: mark the cell busy and run the unlock in the background.
            prefs.edit()
                .remove(armKey(appWidgetId, position, door.key))
                .putLong(busyKey(appWidgetId, position, door.key), now)
                .apply()
            updateWidget(context, manager, appWidgetId)

            // goAsync keeps the broadcast alive while the thread runs. finish is called only after
            // the result is stored and the repaint is posted.
            val pendingResult = goAsync()
            Thread {
                var ok = false
                var failToast: String? = null
                // Mapping of failures to results: a transient exception gives "unknown", a
                // rejection mentioning actuator-busy gives "not-enqueued", and anything else gives
                // "fail".
                var fallbackResult = "fail"
                try {
                    // Check the native unlock lease before any BLE work.
                    NativeUnlockStore.INSTANCE.requireLease(context)
                    val opResult = BleUnlocker.unlock(
                        context = context,
                        canonicalId = door.lockId,
                        address = door.deviceId,
                        commandB64 = door.cmd,
                        timeoutMs = 8000L
                    )
                    // Only the exact string "ok" counts as success. Any other return without an
                    // exception gives "fail" and shows no toast.
                    ok = opResult == "ok"
                } catch (error: Exception) {
                    failToast = error.message ?: "unlock failed"
                    when (error) {
                        is BleUnlocker.TransientUnlockException ->
                            fallbackResult = "unknown"

                        is BleUnlocker.RejectedUnlockException -> {
                            val reason = error.message.orEmpty()
                            if (reason.contains("actuator-busy")) {
                                // Other rejections keep "fail".
                                fallbackResult = "not-enqueued"
                            }
                        }
                    }
                }
                if (ok) {
                    // Record the unlock before the result is written.
                    NativeUnlockStore.INSTANCE.addPendingUnlock(
                        context,
                        door.lockId,
                        door.isParkingOrGarage
                    )
                }
                prefs.edit()
                    .remove(busyKey(appWidgetId, position, door.key))
                    .putString(
                        resultKey(appWidgetId, position, door.key),
                        if (ok) "ok" else fallbackResult
                    )
                    .putLong(
                        resolvedAtKey(appWidgetId, position, door.key),
                        SystemClock.elapsedRealtime()
                    )
                    .apply()
                // Toasts and the repaint run on the main looper, not on this worker thread. The
                // reset alarm is scheduled after the result keys have been written.
                mainHandler.post {
                    failToast?.let { message ->
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                    updateWidget(context, manager, appWidgetId)
                    // The same 150 ms margin applies here: the result window is 2500 ms and the
                    // reset comes at 2650 ms, counted from after resolvedAt was written.
                    scheduleReset(context, appWidgetId, position, door.key, 2650L)
                    pendingResult.finish()
                }
            }.start()
            return
        }

        // First tap: arm the cell, clearing any earlier result first.
        prefs.edit()
            .remove(resultKey(appWidgetId, position, door.key))
            .remove(resolvedAtKey(appWidgetId, position, door.key))
            .putLong(armKey(appWidgetId, position, door.key), now)
            .apply()
        // The result keys were cleared first because currentPhase ranks a live result above ARMED.
        // Otherwise a fresh arm would stay hidden behind the old result for up to 2.5 s.
        updateWidget(context, manager, appWidgetId)
        // The window is 4000 ms and the alarm fires at 4150 ms. The 150 ms margin makes
        // currentPhase already see IDLE when the reset arrives, so the reset clears the keys
        // instead of keeping them.
        scheduleReset(context, appWidgetId, position, door.key, 4150L)
    }

    /** The cell's single phase as seen from [now] — the one source all reads share. */
    private fun currentPhase(
        prefs: SharedPreferences,
        appWidgetId: Int,
        position: Int,
        doorKey: String,
        now: Long
    ): WidgetPhase {
        // All phase timestamps are SystemClock.elapsedRealtime() values. The `in 0..` checks
        // reject a negative age, for example a timestamp stored before a reboot reset the clock,
        // so such keys read as IDLE.
        val busyAt = prefs.getLong(busyKey(appWidgetId, position, doorKey), 0L)
        // BUSY outranks every other phase, so a running unlock is never shown as a result or as
        // armed. The 20 s cap outlasts the 8 s BLE timeout, yet lets a busy key that was never
        // cleared stop blocking taps once it is 20 s old.
        if (busyAt > 0 && now - busyAt in 0..20000L) {
            return WidgetPhase.BUSY
        }
        val result = prefs.getString(resultKey(appWidgetId, position, doorKey), null)
        val resolvedAt = prefs.getLong(resolvedAtKey(appWidgetId, position, doorKey), 0L)
        // A live result outranks ARMED. A result whose resolvedAt key is missing counts as age
        // `now`, which is far outside the 2.5 s window.
        if (result != null && now - resolvedAt in 0..2500L) {
            return when (result) {
                "ok" -> WidgetPhase.OK
                "unknown" -> WidgetPhase.UNKNOWN
                "not-enqueued" -> WidgetPhase.NOT_ENQUEUED
                else -> WidgetPhase.FAIL
            }
        }
        val armedAt = prefs.getLong(armKey(appWidgetId, position, doorKey), 0L)
        if (armedAt > 0 && now - armedAt in 0..4000L) {
            return WidgetPhase.ARMED
        }
        return WidgetPhase.IDLE
    }

    /** Schedules a reset broadcast to this provider after [delayMs]. */
    private fun scheduleReset(
        context: Context,
        appWidgetId: Int,
        position: Int,
        doorKey: String,
        delayMs: Long
    ) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val resetIntent = Intent(context, javaClass)
            .setAction("com.dorrerel.nativeunlock.ACTION_WIDGET_RESET")
            .setComponent(ComponentName(context, javaClass))
            // The data URI keeps reset intents of different cells and door
            // keys apart, since they share one request code per cell.
            .setData(
                Uri.Builder()
                    .scheme("pada-widget-reset")
                    .authority(appWidgetId.toString())
                    .appendPath(position.toString())
                    .appendPath(doorKey)
                    .build()
            )
            .putExtra("widgetId", appWidgetId)
            .putExtra("slot", position)
            .putExtra("doorKey", doorKey)
        // Cells share one reset request code, and PendingIntents with different data stay
        // distinct. Rescheduling the same cell and door replaces the earlier alarm, because the
        // PendingIntent is equal and FLAG_UPDATE_CURRENT is set.
        val resetPending = PendingIntent.getBroadcast(
            context,
            resetRequestCode(appWidgetId, position),
            resetIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // ELAPSED_REALTIME uses the same clock as the stored phase times and does not wake the
            // device, so a sleeping device gets the repaint on its next wake.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delayMs,
                resetPending
            )
        } catch (_: Exception) {
            // Best effort; a failed alarm only skips the delayed repaint.
        }
    }

    // --- PendingIntents ------------------------------------------------------------

    /** Opens the app through its `pada://` link. */
    protected fun openAppIntent(
        context: Context,
        appWidgetId: Int,
        position: Int,
        door: WidgetState.DoorItem?
    ): PendingIntent {
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("pada://"))
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context, requestCode(appWidgetId, position, 1), launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // --- Layout helpers -----------------------------------------------------------

    /** Picks the `_rtl` sibling of [base] when the state is right-to-left. */
    protected fun rtlAwareLayout(base: String, state: WidgetState?): String {
        // A null state gives the base layout.
        val rtl = state?.rtl ?: return base
        return if (rtl) "${base}_rtl" else base
    }

    /**
     * Hides the second card when only one door is shown; the side spacers
     * show only when that single slot holds a door.
     */
    protected fun applyCardVisibility(
        res: ResourceResolver,
        views: RemoteViews,
        doors: List<WidgetState.DoorItem?>
    ) {
        // Examples: [door, null] hides card b and shows both spacers; [null, null] or an empty
        // list hides card b and the spacers; [door, door] shows card b and hides the spacers.
        val secondSlotEmpty = doors.getOrNull(1) == null
        res.viewId("pw_b_card").takeIf { it != 0 }?.let { id ->
            views.setViewVisibility(id, if (secondSlotEmpty) View.GONE else View.VISIBLE)
        }
        val spacerVisibility =
            if (!secondSlotEmpty || doors.getOrNull(0) == null) {
                View.GONE
            } else {
                View.VISIBLE
            }
        res.viewId("pw_sp_l").takeIf { it != 0 }?.let { id ->
            views.setViewVisibility(id, spacerVisibility)
        }
        res.viewId("pw_sp_r").takeIf { it != 0 }?.let { id ->
            views.setViewVisibility(id, spacerVisibility)
        }
    }

    /** Apply a palette color; setColor is API 31+, legacy builds use setInt. */
    protected fun applyColor(
        views: RemoteViews,
        res: ResourceResolver,
        viewId: Int,
        method: String,
        colorName: String
    ) {
        val colorResId = res.colorId(colorName)
        // A color missing from resources leaves the view's current color.
        if (colorResId == 0) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColor(viewId, method, colorResId)
        } else {
            views.setInt(viewId, method, res.colorValue(colorName))
        }
    }

    // --- Data: door picker + shared prefs -----------------------------------------------

    /**
     * The door picked for this widget, read from the per-widget door key;
     * a missing or stale pick falls back to the entrance door.
     */
    protected fun doorFor(context: Context, appWidgetId: Int, state: WidgetState?): WidgetState.DoorItem? {
        if (state == null) return null
        val pickedKey = preferences(context).getString(doorPrefKey(appWidgetId), null)
        return state.findDoor(pickedKey) ?: state.entranceDoor()
    }

    /** Shared requestCode scheme: base + slot·4 + kind (kind: 0 tap / 1 open-app / 2 reset). */
    private fun requestCode(appWidgetId: Int, position: Int, kind: Int): Int =
        appWidgetId * 64 + position * 4 + kind

    /**
     * Example: widget 7, slot 1, reset gives 7·64 + 1·4 + 2 = 454. Codes stay distinct while slot
     * < 16 and kind < 4.
     */
    private fun resetRequestCode(appWidgetId: Int, position: Int): Int =
        requestCode(appWidgetId, position, 2)

    /** Prefix of the per-(widget, slot) phase keys; onDeleted removes keys by it. */
    private fun phasePrefix(appWidgetId: Int, position: Int): String =
        "w_phase_${appWidgetId}_${position}_"

    private fun armKey(appWidgetId: Int, position: Int, doorKey: String): String =
        "${phasePrefix(appWidgetId, position)}arm:$doorKey"

    private fun busyKey(appWidgetId: Int, position: Int, doorKey: String): String =
        "${phasePrefix(appWidgetId, position)}busy:$doorKey"

    private fun resultKey(appWidgetId: Int, position: Int, doorKey: String): String =
        "${phasePrefix(appWidgetId, position)}res:$doorKey"

    private fun resolvedAtKey(appWidgetId: Int, position: Int, doorKey: String): String =
        "${phasePrefix(appWidgetId, position)}resAt:$doorKey"

    private fun armFlagKey(appWidgetId: Int, position: Int): String =
        "w_arm_${appWidgetId}_$position"

    private fun busyFlagKey(appWidgetId: Int, position: Int): String =
        "w_busy_${appWidgetId}_$position"

    private fun resolvedAtFlagKey(appWidgetId: Int, position: Int): String =
        "w_resAt_${appWidgetId}_$position"

    private fun resultFlagKey(appWidgetId: Int, position: Int): String =
        "w_res_${appWidgetId}_$position"

    protected fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(
            "native_unlock", Context.MODE_PRIVATE
        )

    // --- Rendering ------------------------------------------------------------------------

    /** Palette color name for a phase. */
    private fun phaseColorName(phase: WidgetPhase): String = when (phase) {
        WidgetPhase.ARMED,
        WidgetPhase.UNKNOWN,
        WidgetPhase.NOT_ENQUEUED -> "pw_warm_ink"
        WidgetPhase.OK -> "pw_ok"
        WidgetPhase.FAIL -> "pw_danger"
        else -> "pw_text_dim"
    }

    /** Localized phase label, with English fallbacks. */
    private fun phaseLabel(state: WidgetState, phase: WidgetPhase): String = when (phase) {
        WidgetPhase.IDLE -> state.getLabel("tap", "Tap to open")
        WidgetPhase.ARMED -> state.getLabel("confirm", "Tap again to open")
        WidgetPhase.BUSY -> state.getLabel("opening", "Opening\u2026")
        WidgetPhase.OK -> state.getLabel("opened", "Command sent")
        WidgetPhase.FAIL -> state.getLabel("failed", "Command failed")
        WidgetPhase.UNKNOWN -> state.getLabel("uncertain", "Check the door first")
        WidgetPhase.NOT_ENQUEUED -> state.getLabel("busy", "Another command is still running")
    }

    /** Text for an empty slot: the localized label if set, else the string resource. */
    protected fun noDoorText(res: ResourceResolver, state: WidgetState?): String {
        // A blank localized label falls through to the string resource, then to the English
        // literal.
        state?.getLabel("noDoor", "")?.takeIf { it.isNotBlank() }?.let { return it }
        return res.stringResource("pw_no_door") ?: "Open Pada to set up"
    }

    /**
     * Build this variant's RemoteViews for current state: the layout for
     * [layoutBase] (RTL-aware) and one [renderSlot] per door slot with hint
     * captions. Per-variant renderers may override this.
     */
    protected open fun buildViews(
        context: Context,
        widgetId: Int,
        state: WidgetState?
    ): RemoteViews {
        val res = ResourceResolver(context)
        val layout = res.layoutId(rtlAwareLayout(layoutBase(context, widgetId), state))
        val views = RemoteViews(context.packageName, layout)

        renderSlots(context, res, views, widgetId, state, CaptionMode.HINT)
        return views
    }

    /** Paint every door slot into [views] with the given [captionMode]. */
    protected fun renderSlots(
        context: Context,
        res: ResourceResolver,
        views: RemoteViews,
        appWidgetId: Int,
        state: WidgetState?,
        captionMode: CaptionMode
    ) {
        val doors = loadDoors(context, appWidgetId, state)
        for (position in doors.indices) {
            // loadDoors must return at most two items, one per slot key. A third index is outside
            // slotKeys.
            val slotKey = slotKeys[position]
            renderSlot(
                context,
                res,
                views,
                slotKey,
                appWidgetId,
                position,
                doors[position],
                state,
                captionMode
            )
        }
    }

    /**
     * Binds ONE cell: the filled card for [door], or the empty placeholder
     * when null.
     */
    protected fun renderSlot(
        context: Context,
        res: ResourceResolver,
        views: RemoteViews,
        slotKey: String,
        appWidgetId: Int,
        position: Int,
        door: WidgetState.DoorItem?,
        state: WidgetState?,
        captionMode: CaptionMode
    ) {
        val bodyId = res.viewId("pw_${slotKey}_body")
        val emptyId = res.viewId("pw_${slotKey}_empty")
        if (door == null) {
            // Empty slot: show the placeholder; the card opens the app.
            if (bodyId != 0) views.setViewVisibility(bodyId, View.GONE)
            if (emptyId != 0) {
                views.setViewVisibility(emptyId, View.VISIBLE)
                views.setTextViewText(emptyId, noDoorText(res, state))
            }
            res.viewId("pw_${slotKey}_card").takeIf { it != 0 }?.let { id ->
                views.setOnClickPendingIntent(
                    id,
                    openAppIntent(context, appWidgetId, position, null)
                )
            }
            return
        }
        if (bodyId != 0) views.setViewVisibility(bodyId, View.VISIBLE)
        if (emptyId != 0) views.setViewVisibility(emptyId, View.GONE)

        val prefs = preferences(context)
        val phase = currentPhase(
            prefs,
            appWidgetId,
            position,
            door.key,
            SystemClock.elapsedRealtime()
        )
        // A non-null door comes with a non-null state. If that fails, the throw ends in
        // updateWidget's catch.
        val resolvedState = state!!
        val isGarage = door.isParkingOrGarage

        res.viewId("pw_${slotKey}_art").takeIf { it != 0 }?.let { artId ->
            views.setImageViewResource(
                artId,
                res.drawableId(if (isGarage) "pw_art_garage" else "pw_art_door")
            )
        }
        res.viewId("pw_${slotKey}_name").takeIf { it != 0 }?.let { nameId ->
            if (captionMode == CaptionMode.NAME && phase != WidgetPhase.IDLE) {
                views.setTextViewText(nameId, phaseLabel(resolvedState, phase))
                applyColor(views, res, nameId, "setTextColor", phaseColorName(phase))
            } else {
                views.setTextViewText(nameId, door.name)
                applyColor(views, res, nameId, "setTextColor", "pw_text")
            }
        }
        val reachId = res.viewId("pw_${slotKey}_reach")
        val dotId = res.viewId("pw_${slotKey}_dot")
        val stateViewId = res.viewId("pw_${slotKey}_state")
        // The "Observed" prefix and the short local time are added only when the state is known
        // and has a positive observedAt; otherwise only the state label shows.
        val stateText = if (
            door.state != "unknown" && door.observedAt > 0
        ) {
            "${resolvedState.getLabel("observed", "Observed")}: " +
                "${door.stateLabel} · ${
                    DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(Date(door.observedAt))
                }"
        } else {
            door.stateLabel
        }

        // Repaint once the reported door state expires.
        val expiresInMs = door.stateExpiresAt - System.currentTimeMillis()
        if (expiresInMs > 0L) {
            // Each render reschedules this repaint. The key suffix `:position` gives it a
            // different data URI from the phase reset of the same cell, so neither alarm replaces
            // the other. Example: expiry 30 000 ms away means an alarm at +30 001 ms, just after
            // the state has expired.
            scheduleReset(
                context,
                appWidgetId,
                position,
                "${door.key}:position",
                expiresInMs + 1L
            )
        }

        // Caption zone: in STATE mode an active phase replaces reach, dot
        // and state text; otherwise reach and the observed state show.
        if (stateViewId != 0) {
            if (captionMode == CaptionMode.STATE && phase != WidgetPhase.IDLE) {
                if (reachId != 0) views.setViewVisibility(reachId, View.GONE)
                if (dotId != 0) views.setViewVisibility(dotId, View.GONE)
                views.setTextViewText(stateViewId, phaseLabel(resolvedState, phase))
                applyColor(views, res, stateViewId, "setTextColor", phaseColorName(phase))
            } else {
                val reachText = door.reach
                val showReach = !reachText.isNullOrBlank() && reachId != 0
                if (reachId != 0) {
                    views.setViewVisibility(
                        reachId, if (showReach) View.VISIBLE else View.GONE
                    )
                    views.setTextViewText(reachId, door.reach.orEmpty())
                }
                // The dot separates reach from the state text, so it shows only when both are
                // present.
                if (dotId != 0) {
                    views.setViewVisibility(
                        dotId,
                        if (showReach && stateText.isNotBlank()) View.VISIBLE else View.GONE
                    )
                }
                views.setTextViewText(stateViewId, stateText)
                applyColor(
                    views,
                    res,
                    stateViewId,
                    "setTextColor",
                    if (door.isOpen) "pw_warm_ink" else "pw_text_dim"
                )
            }
        }

        val dialId = res.viewId("pw_${slotKey}_dial")
        val coreId = res.viewId("pw_${slotKey}_core")
        val busyId = res.viewId("pw_${slotKey}_busy")

        // Disc background mirrors the observed open state.
        if (dialId != 0) {
            views.setInt(
                dialId,
                "setBackgroundResource",
                res.drawableId(if (door.isOpen) "pw_disc_open" else "pw_disc")
            )

            // Tap target = the whole disc.
            views.setOnClickPendingIntent(
                dialId,
                tapIntent(context, appWidgetId, position, door.key)
            )
            views.setContentDescription(
                dialId,
                "${phaseLabel(resolvedState, phase)} · ${door.name}"
            )
        }

        if (coreId != 0) {
            // Core background follows the phase; idle shows the door kind.
            val coreDrawable = when (phase) {
                WidgetPhase.IDLE -> if (isGarage) "pw_core_green" else "pw_core_blue"
                WidgetPhase.ARMED,
                WidgetPhase.UNKNOWN,
                WidgetPhase.NOT_ENQUEUED -> "pw_core_armed"
                WidgetPhase.BUSY -> "pw_core_busy"
                WidgetPhase.OK -> "pw_core_ok"
                WidgetPhase.FAIL -> "pw_core_fail"
            }
            views.setInt(
                coreId,
                "setBackgroundResource",
                res.drawableId("${coreDrawable}_${styleSuffix()}")
            )

            // Icon: check on success, X on fail, none while busy, lock otherwise.
            val iconDrawable = when (phase) {
                WidgetPhase.OK -> "pw_ic_check"
                WidgetPhase.FAIL -> "pw_ic_x"
                WidgetPhase.BUSY -> null
                else -> "pw_ic_lock"
            }
            // Resource id 0 clears the image: no icon while busy, or when a drawable is missing.
            views.setImageViewResource(
                coreId,
                iconDrawable?.let { res.drawableId(it) } ?: 0
            )
        }

        // Busy overlay shows only while the unlock runs.
        if (busyId != 0) {
            views.setViewVisibility(
                busyId,
                if (phase == WidgetPhase.BUSY) View.VISIBLE else View.GONE
            )
        }

        // Hint shows the phase label only in HINT caption mode.
        val hintId = res.viewId("pw_${slotKey}_hint")
        if (hintId != 0) {
            if (captionMode == CaptionMode.HINT) {
                views.setViewVisibility(hintId, View.VISIBLE)
                views.setTextViewText(hintId, phaseLabel(resolvedState, phase))
                applyColor(views, res, hintId, "setTextColor", phaseColorName(phase))
            } else {
                views.setViewVisibility(hintId, View.GONE)
            }
        }

        // The card opens the app.
        res.viewId("pw_${slotKey}_card").takeIf { it != 0 }?.let { id ->
            views.setOnClickPendingIntent(
                id,
                openAppIntent(context, appWidgetId, position, door)
            )
        }
    }

    private fun tapIntent(
        context: Context,
        appWidgetId: Int,
        position: Int,
        doorKey: String
    ): PendingIntent {
        val tapIntent = Intent(context, javaClass)
            .setAction("com.dorrerel.nativeunlock.ACTION_WIDGET_TAP")
            .setComponent(ComponentName(context, javaClass))
            .putExtra("widgetId", appWidgetId)
            .putExtra("slot", position)
            .putExtra("doorKey", doorKey)
        // Tap intents carry no data URI, so each cell has one tap PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its doorKey extra when a different door is painted there.
        return PendingIntent.getBroadcast(
            context,
            requestCode(appWidgetId, position, 0),
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    protected enum class WidgetPhase { IDLE, ARMED, BUSY, OK, FAIL, UNKNOWN, NOT_ENQUEUED }

    /** Where the caption zone shows a phase instead of its idle content. */
    protected enum class CaptionMode {
        /** Phase label in the hint view. */
        HINT,
        /** Phase label replaces the state caption. */
        STATE,
        /** Phase label replaces the door name. */
        NAME
    }

    /** Looks up this app's resources by name. */
    protected class ResourceResolver(context: Context) {
        private val appContext = context
        private val resources = context.resources
        private val packageName = context.packageName

        fun colorValue(name: String): Int {
            val resourceId = colorId(name)
            // 0 is returned when the color resource is missing.
            return if (resourceId == 0) 0 else appContext.getColor(resourceId)
        }

        fun colorId(name: String) = resources.getIdentifier(name, "color", packageName)
        fun drawableId(name: String) = resources.getIdentifier(name, "drawable", packageName)
        /**
         * getIdentifier returns 0 for a missing name. Callers check view ids for 0, so a layout
         * may omit any of the named views.
         */
        fun viewId(name: String) = resources.getIdentifier(name, "id", packageName)
        fun layoutId(name: String) = resources.getIdentifier(name, "layout", packageName)

        fun stringResource(name: String): String? {
            val id = resources.getIdentifier(name, "string", packageName)
            return if (id != 0) resources.getString(id) else null
        }
    }

    companion object {
        private val slotKeys = listOf("a", "b")

        /** The provider that paints a stored variant; unknown/null → Pair. */
        fun componentFor(context: Context, variant: String?): ComponentName {
            val providerClass = when (variant) {
                "tile" -> PadaTileWidgetProvider::class.java
                "dial" -> PadaDialWidgetProvider::class.java
                "house" -> PadaHouseWidgetProvider::class.java
                else -> PadaPairWidgetProvider::class.java
            }
            return ComponentName(context, providerClass)
        }

        /** Per-widget chosen-door pref key. */
        fun doorPrefKey(appWidgetId: Int) = "door_$appWidgetId"

        /**
         * Number of placed widgets of [variant]; when [variant] is null,
         * sums every provider.
         */
        fun countWidgets(context: Context, variant: String?): Int {
            val manager = AppWidgetManager.getInstance(context) ?: return 0
            val providers = if (variant == null) {
                allProviders().map { it.javaClass }
            } else {
                val target = componentFor(context, variant).className
                // componentFor only returns one of the four classes listed in allProviders, so
                // first always finds a match.
                listOf(allProviders().first { it.javaClass.name == target }.javaClass)
            }
            return providers.sumOf { providerClass ->
                manager.getAppWidgetIds(ComponentName(context, providerClass))?.size ?: 0
            }
        }

        /** Instances of every variant. */
        fun allProviders(): List<BaseDoorWidgetProvider> = listOf(
            PadaTileWidgetProvider(),
            PadaPairWidgetProvider(),
            PadaHouseWidgetProvider(),
            PadaDialWidgetProvider()
        )

        /** Repaint every placed widget of every variant. */
        fun refreshAll(context: Context) {
            allProviders().forEach { it.updateAllWidgets(context) }
        }

        /**
         * Best-effort repaint for one placed widget. Unlike [refreshAll] this
         * is keyed by the framework widget id.
         */
        fun refreshWidget(context: Context, appWidgetId: Int) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val providerName = manager
                .getAppWidgetInfo(appWidgetId)
                ?.provider
                ?.className
                ?: return
            // A widget id whose provider is not one of these variants is left untouched.
            allProviders()
                .firstOrNull { it.javaClass.name == providerName }
                ?.updateWidget(context, manager, appWidgetId)
        }
    }
}
