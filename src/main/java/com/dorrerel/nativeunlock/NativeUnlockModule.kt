/*
 * Exposes a module named "NativeUnlock" to the JavaScript side through Expo's ModuleDefinition,
 * and each function first looks up the React context. When that context is null, the function does
 * nothing and returns false, Unit, 0 or an empty list. Writes go to NativeUnlockStore.INSTANCE or
 * WidgetState, and most of them are followed by BaseDoorWidgetProvider.refreshAll so that placed
 * widgets redraw. The "unlock-primary" dynamic shortcut is published when a primary target is set
 * and removed when account state or the target is cleared. Unlock work runs on a new thread
 * through UnlockRunnable, which settles the promise.
 */
package com.dorrerel.nativeunlock

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.graphics.drawable.IconCompat

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NativeUnlockModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NativeUnlock")

    // Returns true once the key name has been handed to the store, and false when no React context
    // exists.
    Function("setCredentialKey") { credentialKeyName: String ->
      appContext.reactContext?.let { context ->
        NativeUnlockStore.INSTANCE.setCredentialKeyName(context, credentialKeyName)
        true
      } ?: false
    }

    Function("clearAccountState") {
      appContext.reactContext?.let { context ->
        NativeUnlockStore.INSTANCE.clearAll(context)
        // A failure to remove the shortcut is ignored so the widgets are still refreshed.
        try {
          // This id matches the one publishUnlockShortcut builds, so the call removes that
          // shortcut.
          ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("unlock-primary"))
        } catch (_: Exception) {
        }
        BaseDoorWidgetProvider.refreshAll(context)
      }
        Unit
    }

    AsyncFunction("unlock") { canonicalId: String, address: String?, commandB64: String?, timeoutMs: Double, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        // Rejecting here keeps the caller's promise from staying pending when there is no context.
        promise.reject(CodedException("No application context"))
        return@AsyncFunction
      }
      // A separate thread lets this function return at once, and the runnable resolves or rejects
      // the promise later.
      Thread(UnlockRunnable(context, promise, canonicalId, address, commandB64, timeoutMs)).start()
    }

    // The nullable deviceId and leaseStaleMessage are passed to saveAccount unchanged.
    Function("setPrimaryTarget") { canonicalId: String, displayName: String, unlockLabel: String, isRtl: Boolean, deviceId: String?, leaseStaleMessage: String? ->
      appContext.reactContext?.let { context ->
        NativeUnlockStore.INSTANCE.saveAccount(context, canonicalId, displayName, unlockLabel, isRtl, deviceId, leaseStaleMessage)
        // The shortcut is published before the refresh so both reflect the newly saved account.
        publishUnlockShortcut(context, unlockLabel)
        BaseDoorWidgetProvider.refreshAll(context)
      }
        Unit
    }

    Function("clearPrimaryTarget") {
      appContext.reactContext?.let { context ->
        NativeUnlockStore.INSTANCE.clearAccount(context)
        try {
          ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("unlock-primary"))
        } catch (_: Exception) {
        }
        BaseDoorWidgetProvider.refreshAll(context)
      }
        Unit
    }

    Function("setDoors") { doorsJson: String? ->
      appContext.reactContext?.let { context ->
        NativeUnlockStore.INSTANCE.setDoors(context, doorsJson)
        BaseDoorWidgetProvider.refreshAll(context)
      }
      Unit
    }

    Function("setWidgetState") { widgetStateJson: String? ->
      appContext.reactContext?.let { context ->
        WidgetState.save(context, widgetStateJson)
        BaseDoorWidgetProvider.refreshAll(context)
      }
      Unit
    }

    Function("setUnlockLease") { durationMs: Double ->
      appContext.reactContext?.let { context ->
        NativeUnlockStore.INSTANCE.startLease(context, System.currentTimeMillis() + durationMs.toLong())
      }
        Unit
    }

    Function("isLeaseFresh") {
      appContext.reactContext?.let { c -> NativeUnlockStore.INSTANCE.isLeaseValid(c) } ?: false
    }

    Function("requestPinWidget") { variant: String? ->
      var requested = false
      appContext.reactContext?.let { context ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val mgr = AppWidgetManager.getInstance(context)
          if (mgr.isRequestPinAppWidgetSupported) {
            try {
              // Extras and the success callback are null, so only the immediate boolean is
              // reported, and any exception counts as not requested.
              requested = mgr.requestPinAppWidget(BaseDoorWidgetProvider.componentFor(context, variant), null, null)
            } catch (_: Exception) {
              requested = false
            }
          }
        }
      }
      requested
    }

    Function("placedWidgetCount") { variant: String? ->
      var count = 0
      appContext.reactContext?.let { context ->
        try {
          // Any exception while counting is reported as 0 widgets.
          count = BaseDoorWidgetProvider.countWidgets(context, variant)
        } catch (_: Exception) {
          count = 0
        }
      }
      count
    }

    Function("drainPendingUnlocks") {
      // Entries are read through getPendingUnlocks, and ackPendingUnlocks is the call that drops
      // them by id.
      appContext.reactContext?.let { NativeUnlockStore.INSTANCE.getPendingUnlocks(it) } ?: emptyList<Any>()
    }

    Function("ackPendingUnlocks") { ids: List<String>? ->
      appContext.reactContext?.let {
        // A null id list is treated as empty.
        NativeUnlockStore.INSTANCE.dropPendingUnlocks(it, ids ?: emptyList())
      }
        Unit
    }
  }

  private fun publishUnlockShortcut(context: Context, unlockLabel: String) {
    // A blank label falls back to "Unlock" as the shortcut label.
    val title = if (unlockLabel.isBlank()) "Unlock" else unlockLabel
  val tapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://unlock"))
      .setPackage(context.packageName)
    val iconId =
      context.resources.getIdentifier("ic_unlock", "drawable", context.packageName).takeIf { it != 0 }
        ?: context.applicationInfo.icon
    val builder = ShortcutInfoCompat.Builder(context, "unlock-primary")
      .setShortLabel(title)
      .setLongLabel(title)
      .setIntent(tapIntent)
    if (iconId != 0) builder.setIcon(IconCompat.createWithResource(context, iconId))
    try {
      // A shortcut with the same id is updated rather than duplicated, and failures are ignored so
      // the widget refresh in the caller still runs.
      ShortcutManagerCompat.addDynamicShortcuts(context, listOf(builder.build()))
    } catch (_: Exception) {
    }
  }
}
