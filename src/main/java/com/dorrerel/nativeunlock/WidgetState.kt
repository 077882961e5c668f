package com.dorrerel.nativeunlock

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed widget payload, stored as JSON under `widgetState` in the
 * `native_unlock` shared preferences.
 *
 *   - {@code house}    — house name, `safe` flag and an optional line.
 *   - {@code doors}    — per-door tiles with `state`, a `stateLabel`,
 *                        an optional `reach` line and `stateExpiresAt` /
 *                        `observedAt` epoch-ms timestamps.
 *   - {@code activity} — recent activity rows.
 *   - {@code labels}   — localized phrases, with an "ago" sub-map for
 *                        relative times.
 *   - {@code rtl}      — when true, digits are shaped through
 *                        {@link toPersianDigits}.
 *
 * The parser is forgiving: missing optional fields fall back to neutral
 * defaults, and malformed JSON yields null rather than throwing.
 */
class WidgetState(
    val rtl: Boolean,
    val house: HouseInfo?,
    val doors: List<DoorItem>,
    val activity: List<ActivityItem>,
    private val labels: JSONObject?,
) {
    /** The entrance door, else the first door. */
    fun entranceDoor(): DoorItem? = doors.firstOrNull { it.kind == "entrance" } ?: doors.firstOrNull()

    /** Persian digits when the surface is RTL, the input unchanged otherwise. */
    fun localizeDigits(s: String): String = if (rtl) toPersianDigits(s) else s

    /**
     * A null key never matches. With duplicate keys, the first door wins.
     */
    fun findDoor(key: String?): DoorItem? {
        if (key == null) return null
        return doors.firstOrNull { it.key == key }
    }

    /** Translated phrase with a fixed fallback for missing/blank entries. */
    fun getLabel(key: String, fallback: String): String {
        if (labels == null) return fallback
        return optStringOrNull(labels, key) ?: fallback
    }

    private fun agoLabel(key: String, fallback: String): String {
        if (labels == null) return fallback
        // A missing "ago" sub-map falls back for every relative-time phrase.
        val ago = labels.optJSONObject("ago") ?: return fallback
        return optStringOrNull(ago, key) ?: fallback
    }

    /**
     * Compact relative time ("just now" / "{n} min ago" / "{n} h ago" /
     * "{n} d ago"), taken from the labels' "ago" sub-map when present,
     * with the count's digits localized via [localizeDigits].
     */
    fun formatTimeAgo(thenMillis: Long, nowMillis: Long): String {
        // A negative delta (a future timestamp) is clamped to zero and reads as "just now". For
        // example, 150 minutes gives deltaHr = 2, which yields "2 h ago".
        val deltaMin = ((nowMillis - thenMillis).coerceAtLeast(0L)) / 60_000L
        val deltaHr = ((nowMillis - thenMillis).coerceAtLeast(0L)) / 3_600_000L
        val deltaDay = ((nowMillis - thenMillis).coerceAtLeast(0L)) / 86_400_000L
        if (deltaMin < 1L) return agoLabel("now", "just now")
        val (tpl, n) = when {
            // Under one hour, the count is in minutes, for example 59 → "59 min ago".
            deltaHr < 1L -> agoLabel("min", "{n} min ago") to deltaMin
            deltaDay < 1L -> agoLabel("hour", "{n} h ago") to deltaHr
            else -> agoLabel("day", "{n} d ago") to deltaDay
        }
        // Every "{n}" in the template is replaced, and a template without "{n}" is returned
        // unchanged.
        return tpl.replace("{n}", localizeDigits(n.toString()))
    }

    class DoorItem(
        val key: String,
        val lockId: String,
        val deviceId: String?,
        /** Door kind as sent on the wire, e.g. `entrance`, `parking`, `garage`. */
        val kind: String,
        val name: String,
        val cmd: String?,
        /** `open`, `unknown`, or another state sent on the wire. */
        val state: String,
        /** Localized short phrase for [state]. */
        val stateLabel: String,
        /** Optional reach annotation. */
        val reach: String?,
        /** Epoch-ms until which [state] is trusted; `0L` when it is not trusted. */
        val stateExpiresAt: Long,
        /** Epoch-ms of the last observation; `0L` when absent. */
        val observedAt: Long,
    ) {
        /** True when this door is part of the parking surface. */
        val isParkingOrGarage: Boolean get() = kind == "parking" || kind == "garage"
        /** True when this door's currently-known state is "open". */
        val isOpen: Boolean get() = state == "open"
    }

    class HouseInfo(
        val name: String,
        val isSafe: Boolean,
        val line: String?,
    )

    class ActivityItem(
        val title: String,
        val kind: String,
        /** Event time in epoch milliseconds. */
        val at: Long,
    )

    /** Reads, parses and writes the stored `widgetState` payload. */
    companion object {
        /** Converts ASCII digits to Persian (Extended Arabic-Indic) digits. */
        fun toPersianDigits(s: String): String {
            val persianDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
            val out = StringBuilder(s.length)
            for (ch in s) {
                // Only ASCII '0'..'9' are mapped, and ch - '0' indexes 0..9 into the table. Other
                // characters pass through.
                out.append(if (ch in '0'..'9') persianDigits[ch - '0'] else ch)
            }
            return out.toString()
        }

        fun load(context: Context): WidgetState? {
            val prefs = context.getSharedPreferences("native_unlock", Context.MODE_PRIVATE)
            // No stored payload gives null, the same as an unparseable one.
            val raw = prefs.getString("widgetState", null) ?: return null
            return parse(raw)
        }

        /** Parse the stored `widgetState` JSON. */
        fun parse(raw: String): WidgetState? {
            // Any exception drops the whole payload and returns null, not a partial state.
            return try {
                val root = JSONObject(raw)
                val house = root.optJSONObject("house")?.let { h ->
                    HouseInfo(
                        name = optStringOrNull(h, "name") ?: "",
                        isSafe = h.optBoolean("safe", false),
                        line = optStringOrNull(h, "line"),
                    )
                }
                val doors = mutableListOf<DoorItem>()
                root.optJSONArray("doors")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // Non-object entries are skipped, but i still counts them, so a derived
                        // key keeps the original array position, for example "L1:2".
                        val d = arr.optJSONObject(i) ?: continue
                        // Doors without a lockId are skipped.
                        val lockId = optStringOrNull(d, "lockId") ?: continue
                        // The host's state is trusted only while stateExpiresAt
                        // lies in the future and observedAt (absent counts as
                        // never observed) is not in the future.
                        val stateExpiresAt = d.optLong("stateExpiresAt", 0L)
                        // The stored observedAt defaults to 0L instead, so an absent value shows
                        // as 0L on the item.
                        val observedAt = d.optLong("observedAt", 0L)
                        // The clock is read once per door, so each door is judged against its own
                        // current time.
                        val now = System.currentTimeMillis()
                        val forcedUnknown =
                            !(stateExpiresAt > now && d.optLong("observedAt", Long.MAX_VALUE) <= now)
                        val state = if (forcedUnknown) {
                            "unknown"
                        } else {
                            optStringOrNull(d, "state") ?: "unknown"
                        }
                        val stateLabel = if (forcedUnknown) {
                            // A forced-unknown door takes the shared "unknown" label, else the
                            // singular fallback. The house uses the plural "Positions unknown".
                            root.optJSONObject("labels")
                                ?.let { optStringOrNull(it, "unknown") }
                                ?: "Position unknown"
                        } else {
                            optStringOrNull(d, "stateLabel") ?: ""
                        }
                        doors.add(
                            DoorItem(
                                // Prefer the supplied key, else derive one from
                                // lockId and the array index.
                                key = optStringOrNull(d, "key") ?: "$lockId:$i",
                                lockId = lockId,
                                deviceId = optStringOrNull(d, "deviceId"),
                                kind = optStringOrNull(d, "kind") ?: "entrance",
                                name = optStringOrNull(d, "name") ?: "",
                                cmd = optStringOrNull(d, "cmd"),
                                state = state,
                                stateLabel = stateLabel,
                                reach = optStringOrNull(d, "reach"),
                                // The TTL is kept only for a trusted state.
                                stateExpiresAt = if (forcedUnknown) 0L else stateExpiresAt,
                                observedAt = observedAt,
                            ),
                        )
                    }
                }
                // With no doors, or no open door but some unknown one, the
                // house is not reported safe and shows the "unknown" phrase.
                val labels = root.optJSONObject("labels")
                val anyOpen = doors.any { it.isOpen }
                val anyUnknown = doors.any { it.state == "unknown" }
                // No doors, or no open door with at least one unknown (including forced unknown),
                // marks the house unsafe. If no house object was sent, it stays null.
                val fallbackHouse = if (doors.isEmpty() || (!anyOpen && anyUnknown)) {
                    house?.let {
                        HouseInfo(
                            name = it.name,
                            isSafe = false,
                            line = (labels?.let { l -> optStringOrNull(l, "unknown") }
                                ?: "Positions unknown"),
                        )
                    }
                } else {
                    // Otherwise the house is kept exactly as sent, including its own safe flag.
                    house
                }
                val activity = mutableListOf<ActivityItem>()
                root.optJSONArray("activity")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val a = arr.optJSONObject(i) ?: continue
                        // Activity rows without a title are skipped. A missing "at" becomes 0L.
                        val title = optStringOrNull(a, "title") ?: continue
                        activity.add(
                            ActivityItem(
                                title = title,
                                kind = optStringOrNull(a, "kind") ?: "entrance",
                                at = a.optLong("at", 0L),
                            ),
                        )
                    }
                }
                // The root "labels" object backs getLabel and the "ago" phrases.
                WidgetState(
                    rtl = root.optBoolean("rtl", false),
                    house = fallbackHouse,
                    doors = doors,
                    activity = activity,
                    labels = labels,
                )
            } catch (_: Exception) {
                null
            }
        }

        /** Persist the raw payload under the widget's `widgetState` key; blank clears it. */
        fun save(context: Context, raw: String?) {
            val prefs = context.getSharedPreferences("native_unlock", Context.MODE_PRIVATE)
            // A null or blank payload stores null, which removes the key, so load then returns
            // null. apply() writes asynchronously.
            prefs.edit().putString("widgetState", raw?.takeIf { it.isNotBlank() }).apply()
        }

        private fun optStringOrNull(obj: JSONObject, key: String): String? {
            // isNull is true for both a missing key and JSON null, so a null value never comes
            // back as a string. Blank strings also map to null so callers use their fallbacks.
            if (obj.isNull(key)) return null
            val s = obj.optString(key)
            return if (s.isBlank()) null else s
        }
    }
}
