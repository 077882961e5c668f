/*
 * Keeps the state a quick-unlock path needs in a private SharedPreferences file named
 * "native_unlock": the account target, a JSON door registry, a credential key name, a lease
 * deadline and a queue of pending unlock records. The app side writes this through saveAccount,
 * setDoors, setCredentialKeyName and startLease. unlock reads it back, checks that the stored
 * target matches the caller's id and that the lease is still valid, picks a Candidate from the
 * registry or from the account fields, and passes it to BleUnlocker. Successful unlocks are
 * appended to pendingUnlocks, which getPendingUnlocks reads and dropPendingUnlocks trims. Every
 * method reopens the preferences through prefs, so the singleton holds no per-instance state.
 */
package com.dorrerel.nativeunlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import app.ble.BleUnlocker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeUnlockStore {
    public static final NativeUnlockStore INSTANCE = new NativeUnlockStore();
    /**
     * Accepts exactly "ble-passcode-account-" followed by one or more digits, so
     * "ble-passcode-account-7" passes while "ble-passcode-account-" and "ble-passcode-account-7a"
     * fail.
     */
    private static final Pattern accountKeyPattern = Pattern.compile("^ble-passcode-account-[0-9]+$");

    /**
     * One lock that unlock may target. cmdB64 is non-null only for candidates that parseLocks
     * builds in "parking" mode, and deviceId is null whenever the source value was blank.
     */
    public static final class Candidate {
        private final String canonicalId;
        private final String cmdB64;
        private final String deviceId;
        private final String name;

        public Candidate(String canonicalId, String name, String deviceId, String cmdB64) {
            this.canonicalId = canonicalId;
            this.name = name;
            this.deviceId = deviceId;
            this.cmdB64 = cmdB64;
        }

        public final String getCanonicalId() {
            return this.canonicalId;
        }

        public final String getCmdB64() {
            return this.cmdB64;
        }

        public final String getDeviceId() {
            return this.deviceId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Candidate)) {
                return false;
            }
            Candidate candidate = (Candidate) other;
            if (!Objects.equals(this.canonicalId, candidate.canonicalId)) {
                return false;
            }
            if (!Objects.equals(this.name, candidate.name)) {
                return false;
            }
            if (!Objects.equals(this.deviceId, candidate.deviceId)) {
                return false;
            }
            if (!Objects.equals(this.cmdB64, candidate.cmdB64)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Null deviceId and cmdB64 each contribute 0, so candidates that equals treats as
            // equal also hash alike.
            int result = this.canonicalId.hashCode() * 31 + this.name.hashCode();
            result = result * 31 + (this.deviceId == null ? 0 : this.deviceId.hashCode());
            return result * 31 + (this.cmdB64 == null ? 0 : this.cmdB64.hashCode());
        }

        @Override
        public String toString() {
            return "Candidate(canonicalId=" + this.canonicalId + ", name=" + this.name + ", deviceId=" + this.deviceId + ", cmdB64=" + this.cmdB64 + ")";
        }
    }

    /**
     * Label is the stored displayName, or the canonicalId when the display name is blank, so
     * getPrimaryTarget never returns a null label.
     */
    public static final class PrimaryTarget {
        private final String canonicalId;
        private final String label;

        public PrimaryTarget(String canonicalId, String label) {
            this.canonicalId = canonicalId;
            this.label = label;
        }

        public final String getCanonicalId() {
            return this.canonicalId;
        }

        public final String getLabel() {
            return this.label;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PrimaryTarget)) {
                return false;
            }
            PrimaryTarget primaryTarget = (PrimaryTarget) other;
            if (!Objects.equals(this.canonicalId, primaryTarget.canonicalId)) {
                return false;
            }
            if (!Objects.equals(this.label, primaryTarget.label)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return this.canonicalId.hashCode() * 31 + this.label.hashCode();
        }

        @Override
        public String toString() {
            return "PrimaryTarget(canonicalId=" + this.canonicalId + ", label=" + this.label + ")";
        }
    }

    private NativeUnlockStore() {
    }

    // The boot count tells whether elapsedRealtime() was reset by a reboot since the lease was stored.
    private final int readBootCount(Context context) {
        // Returns -1 when the setting cannot be read. If that happens both when the lease is
        // stored and when it is checked, -1 equals -1, and only the elapsed-time deadline decides
        // validity.
        try {
            return Settings.Global.getInt(context.getContentResolver(), "boot_count");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Items that are not objects, or whose "id" is missing or blank, are skipped. For kind
     * "parking", only items with a non-blank "parking" string are kept, and that string becomes
     * cmdB64. For any other kind, items are kept when "entry" is true or absent. For example,
     * {"id":"a","entry":false,"parking":"x"} lands only in the parking list, and {"id":"b"} lands
     * only in the entry list.
     */
    private final List<Candidate> parseLocks(JSONObject root, String kind) {
        JSONArray locks;
        if (root == null || (locks = root.optJSONArray("locks")) == null) {
            return Collections.emptyList();
        }
        ArrayList<Candidate> candidates = new ArrayList<>(locks.length());
        int length = locks.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = locks.optJSONObject(i);
            if (item != null) {
                String id = item.optString("id");
                if (!StringsKt.isBlank(id)) {
                    String deviceId = item.optString("deviceId");
                    if (StringsKt.isBlank(deviceId)) {
                        deviceId = null;
                    }
                    String cmdB64 = item.optString("parking");
                    if (StringsKt.isBlank(cmdB64)) {
                        cmdB64 = null;
                    }
                    if (Objects.equals(kind, "parking")) {
                        if (cmdB64 != null) {
                            candidates.add(new Candidate(id, item.optString("name"), deviceId, cmdB64));
                        }
                    } else if (item.optBoolean("entry", true)) {
                        candidates.add(new Candidate(id, item.optString("name"), deviceId, null));
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Returns null both when no registry is stored and when the stored text is not valid JSON, so
     * unlock treats a corrupt registry the same as a missing one.
     */
    private final JSONObject loadDoors(Context context) {
        String doorsJson = prefs(context).getString("doors", null);
        if (doorsJson == null) {
            return null;
        }
        try {
            return new JSONObject(doorsJson);
        } catch (Exception e) {
            return null;
        }
    }

    private final SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("native_unlock", Context.MODE_PRIVATE);
    }

    /**
     * Removes queue entries whose key is in ids. Each key is computed the same way as in
     * getPendingUnlocks, so ids read from there can be passed straight back. Queue items that are
     * not JSON objects are also dropped when the list is rewritten.
     */
    public final void dropPendingUnlocks(Context context, Collection<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        // Copying into a set gives constant-time lookups per entry and makes duplicate ids
        // harmless.
        Set<String> set = new HashSet<>(ids);
        SharedPreferences prefs = prefs(context);
        String raw = prefs.getString("pendingUnlocks", null);
        if (raw == null || StringsKt.isBlank(raw)) {
            return;
        }
        JSONArray arr;
        try {
            arr = new JSONArray(raw);
        } catch (Exception e) {
            // An unparsable queue cannot be filtered, so it is discarded entirely.
            prefs.edit().remove("pendingUnlocks").apply();
            return;
        }
        JSONArray kept = new JSONArray();
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item != null) {
                String canonicalId = item.optString("canonicalId");
                long at = item.optLong("at", 0L);
                String key = item.optString("id");
                if (StringsKt.isBlank(key)) {
                    key = null;
                }
                if (key == null) {
                    // Entries with no stored id fall back to canonicalId and timestamp. For
                    // example, canonicalId "lock1" with at 1700 gives the key "lock1-1700".
                    key = canonicalId + "-" + at;
                }
                if (!set.contains(key)) {
                    kept.put(item);
                }
            }
        }
        // An emptied queue is removed rather than stored as "[]", so readers see the same null
        // state as a queue that was never written.
        if (kept.length() == 0) {
            prefs.edit().remove("pendingUnlocks").apply();
        } else {
            prefs.edit().putString("pendingUnlocks", kept.toString()).apply();
        }
    }

    public final void clearAll(Context context) {
        // Uses commit, not apply, so the wipe is written before this call returns.
        prefs(context).edit().clear().commit();
    }

    public final void clearAccount(Context context) {
        // Removes only the target fields. The registry, credential key, lease, stale message,
        // unlockLabel and pending queue stay in place.
        prefs(context).edit().remove("canonicalId").remove("displayName").remove("deviceId").apply();
    }

    /**
     * The stored name is re-validated through scopedKeyName, so a malformed stored value raises
     * IllegalArgumentException instead of being returned.
     */
    public final String requireCredentialKey(Context context) {
        String keyName = prefs(context).getString("credentialKeyName", null);
        if (keyName != null) {
            return scopedKeyName(keyName);
        }
        throw new IllegalStateException("Account BLE key not set — open the app once");
    }

    /**
     * Because a non-null PrimaryTarget always has a label, the stored unlockLabel is reached only
     * when no canonicalId is set. "Unlock" is the last fallback.
     */
    public final String getUnlockLabel(Context context) {
        PrimaryTarget primary = getPrimaryTarget(context);
        if (primary != null) {
            String label = primary.getLabel();
            if (label != null) {
                return label;
            }
        }
        String stored = prefs(context).getString("unlockLabel", null);
        if (stored == null || StringsKt.isBlank(stored)) {
            stored = null;
        }
        return stored != null ? stored : "Unlock";
    }

    /**
     * Entries with a blank canonicalId are skipped. Each map keeps the key order id, canonicalId,
     * at (a Long, 0 when missing), parking (a Boolean, false when missing). A parse failure
     * returns an empty list but, unlike dropPendingUnlocks, leaves the stored text untouched.
     */
    public final List<Map<String, Object>> getPendingUnlocks(Context context) {
        String raw = prefs(context).getString("pendingUnlocks", null);
        if (raw == null || StringsKt.isBlank(raw)) {
            return Collections.emptyList();
        }
        try {
            JSONArray arr = new JSONArray(raw);
            ArrayList<Map<String, Object>> out = new ArrayList<>(arr.length());
            int length = arr.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) {
                    String canonicalId = item.optString("canonicalId");
                    if (!StringsKt.isBlank(canonicalId)) {
                        long at = item.optLong("at", 0L);
                        String id = item.optString("id");
                        if (StringsKt.isBlank(id)) {
                            id = null;
                        }
                        if (id == null) {
                            id = canonicalId + "-" + at;
                        }
                        Map<String, Object> entry = new LinkedHashMap<>();
                        entry.put("id", id);
                        entry.put("canonicalId", canonicalId);
                        entry.put("at", at);
                        entry.put("parking", item.optBoolean("parking", false));
                        out.add(entry);
                    }
                }
            }
            return out;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * All three conditions must hold: a deadline was stored, the boot count is unchanged, and the
     * elapsed clock has not reached the deadline. For example, a lease stored at boot count 5
     * fails after a reboot to count 6, even though elapsedRealtime restarted below the deadline.
     * The Integer.MIN_VALUE default means a lease saved without a boot count does not match.
     */
    public final boolean isLeaseValid(Context context) {
        SharedPreferences sp = prefs(context);
        long leaseUntil = sp.getLong("leaseElapsedUntil", 0L);
        return leaseUntil > 0 && sp.getInt("leaseBootCount", Integer.MIN_VALUE) == readBootCount(context) && SystemClock.elapsedRealtime() < leaseUntil;
    }

    public final PrimaryTarget getPrimaryTarget(Context context) {
        // Reading through getAll with instanceof checks turns a non-string value under these keys
        // into null, where getString would throw ClassCastException.
        Map<String, ?> all = prefs(context).getAll();
        Object storedId = all.get("canonicalId");
        String canonicalId = storedId instanceof String ? (String) storedId : null;
        if (canonicalId != null && !StringsKt.isBlank(canonicalId)) {
            Object storedName = all.get("displayName");
            String displayName = storedName instanceof String ? (String) storedName : null;
            String label;
            if (displayName != null && !StringsKt.isBlank(displayName)) {
                label = displayName;
            } else {
                label = canonicalId;
            }
            return new PrimaryTarget(canonicalId, label);
        }
        return null;
    }

    /**
     * Returns the name with a fixed package prefix, for example "ble-passcode-account-3" becomes
     * that prefix plus "ble-passcode-account-3". Any other name throws.
     */
    public final String scopedKeyName(String name) {
        if (accountKeyPattern.matcher(name).matches()) {
            return "com.dorrerel.eltavex." + name;
        }
        throw new IllegalArgumentException("invalid account-scoped BLE key");
    }

    public final void addPendingUnlock(Context context, String canonicalId, boolean parking) {
        try {
            SharedPreferences prefs = prefs(context);
            JSONArray list;
            try {
                String stored = prefs.getString("pendingUnlocks", null);
                // An unreadable stored list is replaced by an empty one, so earlier entries are
                // lost rather than blocking the new record.
                list = new JSONArray(stored == null ? "[]" : stored);
            } catch (Exception e) {
                list = new JSONArray();
            }
            // Each record gets a random UUID as its id and the wall-clock time as at, so later
            // lookups never need the canonicalId-at fallback key.
            list.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("canonicalId", canonicalId).put("at", System.currentTimeMillis()).put("parking", parking));
            // Keep only the newest 200 entries.
            if (list.length() > 200) {
                JSONArray trimmed = new JSONArray();
                // With 201 entries, copying starts at index 1, which drops only the oldest record.
                int i = list.length() - 200;
                int length = list.length();
                for (; i < length; i++) {
                    trimmed.put(list.get(i));
                }
                list = trimmed;
            }
            prefs.edit().putString("pendingUnlocks", list.toString()).apply();
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException; this rethrows it unchanged
            // without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    public final void requireLease(Context context) {
        if (!isLeaseValid(context)) {
            String staleMessage = prefs(context).getString("leaseStaleMessage", null);
            if (staleMessage == null || StringsKt.isBlank(staleMessage)) {
                staleMessage = null;
            }
            // The custom stale message saved by saveAccount is used only when it is non-blank.
            throw new IllegalStateException(staleMessage == null ? "Open the app to keep unlocking" : staleMessage);
        }
    }

    /**
     * The target fields are written in one edit. A null or blank deviceId is stored as null, which
     * removes the key. A null or blank leaseStaleMessage leaves any earlier message in place, and
     * a non-blank one is saved in a second, separate edit.
     */
    public final void saveAccount(Context context, String canonicalId, String displayName, String unlockLabel, boolean isRtl, String deviceId, String leaseStaleMessage) {
        prefs(context).edit().putString("canonicalId", canonicalId).putString("displayName", displayName)
                .putString("unlockLabel", unlockLabel).putBoolean("isRtl", isRtl)
                .putString("deviceId", deviceId == null || StringsKt.isBlank(deviceId) ? null : deviceId).apply();
        if (leaseStaleMessage != null) {
            if (StringsKt.isBlank(leaseStaleMessage)) {
                leaseStaleMessage = null;
            }
            if (leaseStaleMessage != null) {
                prefs(context).edit().putString("leaseStaleMessage", leaseStaleMessage).apply();
            }
        }
    }

    public final void setCredentialKeyName(Context context, String name) {
        // Validation runs first, so an invalid name throws and nothing is written. The raw name is
        // stored and scoped again on each read.
        scopedKeyName(name);
        prefs(context).edit().putString("credentialKeyName", name).apply();
    }

    public final void setDoors(Context context, String doorsJson) {
        // A null or blank value removes the registry, which makes unlock fall back to the account
        // fields.
        prefs(context).edit().putString("doors", doorsJson == null || StringsKt.isBlank(doorsJson) ? null : doorsJson).apply();
    }

    // The wall-clock expiry is stored as an elapsedRealtime() deadline so that clock changes do not extend it.
    public final void startLease(Context context, long validUntilMillis) {
        // Converts the remaining wall-clock time into an elapsedRealtime deadline. For example,
        // 60000 ms remaining at elapsedRealtime 1000000 gives 1060000. A validUntilMillis already
        // in the past yields a deadline below now, so the lease is invalid at once. The boot count
        // is stored with it.
        prefs(context).edit().putLong("leaseElapsedUntil", SystemClock.elapsedRealtime() + (validUntilMillis - System.currentTimeMillis()))
                .putInt("leaseBootCount", readBootCount(context)).apply();
    }

    public final String unlock(final Context context, String expectedCanonicalId) {
        SharedPreferences prefs = prefs(context);
        String primaryId = prefs.getString("canonicalId", null);
        if (primaryId != null && !StringsKt.isBlank(primaryId)) {
            // The match is case-insensitive. A null expectedCanonicalId never matches and so
            // reaches the "target changed" error. The lease is checked only after the target
            // matches.
            if (primaryId.equalsIgnoreCase(expectedCanonicalId)) {
                requireLease(context);
                JSONObject doors = loadDoors(context);
                // A registry counts as present whenever "locks" is an array. An empty array still
                // counts, yields no candidates, and ends in the "unavailable" error instead of the
                // account fallback.
                boolean hasRegistry = (doors != null ? doors.optJSONArray("locks") : null) != null;
                List<Candidate> entry = hasRegistry ? parseLocks(doors, "entry") : Collections.emptyList();
                Candidate candidate;
                if (hasRegistry) {
                    candidate = findCandidate(primaryId, entry, parseLocks(doors, "parking"));
                    if (candidate == null) {
                        throw new IllegalStateException("Primary lock is unavailable — open the app");
                    }
                } else {
                    // Without a registry, the candidate is built from the account fields and
                    // carries no cmdB64.
                    String displayName = prefs.getString("displayName", null);
                    String deviceId = prefs.getString("deviceId", null);
                    candidate = new Candidate(primaryId, displayName == null ? "" : displayName,
                            deviceId == null || StringsKt.isBlank(deviceId) ? null : deviceId, null);
                }
                // The unlocker's result string is returned to the caller unchanged.
                String result = BleUnlocker.INSTANCE.unlock(context, candidate.getCanonicalId(), candidate.getDeviceId(), candidate.getCmdB64(), 12000L);
                // A registry lock that is not one of the entry locks counts as a parking unlock.
                boolean parking = false;
                if (hasRegistry) {
                    parking = true;
                    for (Candidate it : entry) {
                        // The comparison is by reference: findCandidate returns the very object
                        // from the entry list when it matches there, so == tells which list it
                        // came from. A lock present in both lists is found in entry first and is
                        // therefore not parking.
                        if (it == candidate) {
                            parking = false;
                            break;
                        }
                    }
                }
                // Only an "ok" result is queued. Any other string is returned without a record.
                if (Objects.equals(result, "ok")) {
                    addPendingUnlock(context, candidate.getCanonicalId(), parking);
                }
                return result;
            }
            throw new IllegalStateException("Unlock target changed — tap the tile again");
        }
        throw new IllegalStateException("No unlock target set — open the app once");
    }

    /**
     * Matching is case-insensitive. The entry list is searched before the parking list, and the
     * first match in each wins. A null or blank primaryId, or no match in either list, returns
     * null.
     */
    public final Candidate findCandidate(String primaryId, List<Candidate> entry, List<Candidate> parking) {
        String primary = primaryId;
        if (primary != null) {
            if (StringsKt.isBlank(primary)) {
                primary = null;
            }
            if (primary != null) {
                Candidate candidate = null;
                for (Candidate element : entry) {
                    if (element.getCanonicalId().equalsIgnoreCase(primary)) {
                        candidate = element;
                        break;
                    }
                }
                if (candidate == null) {
                    for (Candidate element : parking) {
                        if (element.getCanonicalId().equalsIgnoreCase(primary)) {
                            return element;
                        }
                    }
                    return null;
                }
                return candidate;
            }
        }
        return null;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
