/*
 * Builds the House widget's RemoteViews: the two door slots, the house name, the status line with
 * its shield, and up to two activity rows. Every view id is looked up by name through
 * ResourceResolver and skipped when it resolves to 0, so a layout lacking a view still renders.
 * The card's click intent is attached before the door check, so it also works in the empty state.
 */
package com.dorrerel.nativeunlock

import android.content.Context
import android.view.View
import android.widget.RemoteViews

// The House widget: two door slots, the house status line and recent
// activity. Without doors it shows the no-door message instead.
class PadaHouseWidgetProvider : BaseDoorWidgetProvider() {
  override fun layoutBase(context: Context, widgetId: Int) = "pada_house"

  override fun styleSuffix() = 55

  /**
   * The list always has two entries, with null where the state holds fewer doors, so
   * applyCardVisibility sees both slots.
   */
  override fun loadDoors(context: Context, widgetId: Int, state: WidgetState?) =
    listOf(
      state?.doors?.getOrNull(0),
      state?.doors?.getOrNull(1),
    )

  override fun buildViews(context: Context, widgetId: Int, state: WidgetState?): RemoteViews {
    val res = ResourceResolver(context)
    val views =
      RemoteViews(
        context.packageName,
        res.layoutId(rtlAwareLayout(layoutBase(context, widgetId), state)),
      )
    val content = res.viewId("pw_content")
    val empty = res.viewId("pw_house_empty")
    res.viewId("pw_house_card")
      .takeIf { it != 0 }
      ?.let { views.setOnClickPendingIntent(it, openAppIntent(context, widgetId, 3, null)) }

    // A null state and an empty door list both take the empty branch below.
    if (state != null && state.doors.isNotEmpty()) {
      if (content != 0) views.setViewVisibility(content, View.VISIBLE)
      if (empty != 0) views.setViewVisibility(empty, View.GONE)

      renderSlots(context, res, views, widgetId, state, CaptionMode.STATE)
      applyCardVisibility(res, views, loadDoors(context, widgetId, state))

      res.viewId("pw_house_name")
        .takeIf { it != 0 }
        ?.let { views.setTextViewText(it, state.house?.name ?: "") }
      val statusId = res.viewId("pw_status")
      val shieldId = res.viewId("pw_shield")
      // Safe houses get the "Observed" prefix and the ok tone; otherwise the
      // line is shown as is in warm ink.
      val house = state.house
      // For a safe house with line "All doors closed", the result is "Observed: All doors closed".
      // An unsafe house shows its line alone. A null house or a null line gives null, which hides
      // the status and the shield.
      val observeLine =
        if (house == null) {
          null
        } else {
          val line = house.line
          if (line == null) {
            null
          } else if (house.isSafe) {
            "${state.getLabel("observed", "Observed")}: $line"
          } else {
            line
          }
        }
      // A null house gets the ok tone; its status line is hidden anyway.
      val tone = if (house != null && !house.isSafe) "pw_warm_ink" else "pw_ok"
      if (statusId != 0) {
        // The status text and the shield share one rule: both are hidden when the line is null or
        // blank.
        views.setViewVisibility(
          statusId,
          if (observeLine.isNullOrBlank()) View.GONE else View.VISIBLE,
        )
        views.setTextViewText(statusId, observeLine ?: "")
        applyColor(views, res, statusId, "setTextColor", tone)
      }
      if (shieldId != 0) {
        views.setViewVisibility(
          shieldId,
          if (observeLine.isNullOrBlank()) View.GONE else View.VISIBLE,
        )
        applyColor(views, res, shieldId, "setColorFilter", tone)
      }

      // A House widget keeps just two activity lines.
      val now = System.currentTimeMillis()
      // Row i shows activity entry i-1, and a row with no entry is hidden. For example, a single
      // activity shows pw_act1 and hides pw_act2. Entries past the second are never shown.
      for (i in 1..2) {
        val row = res.viewId("pw_act$i")
        val item = state.activity.getOrNull(i - 1)
        if (row == 0) continue
        if (item == null) {
          views.setViewVisibility(row, View.GONE)
          continue
        }
        views.setViewVisibility(row, View.VISIBLE)
        res.viewId("pw_act${i}_title").takeIf { it != 0 }?.let { views.setTextViewText(it, item.title) }
        res.viewId("pw_act${i}_ago")
          .takeIf { it != 0 }
          ?.let {
            // A timestamp of 0 or below leaves the age blank instead of being formatted against
            // now.
            views.setTextViewText(it, if (item.at > 0) state.formatTimeAgo(item.at, now) else "")
          }
        res.viewId("pw_act${i}_glyph")
          .takeIf { it != 0 }
          ?.let {
            // Only the kinds "parking" and "garage" get the garage icon. Any other or unknown kind
            // gets the door icon.
            val glyph =
              if (item.kind == "parking" || item.kind == "garage") {
                "pw_ic_garage"
              } else {
                "pw_ic_door"
              }
            views.setImageViewResource(it, res.drawableId(glyph))
          }
      }
      val divider = res.viewId("pw_act_div")
      if (divider != 0) {
        // The divider sits between two rows, so it appears only when at least two activities
        // exist.
        views.setViewVisibility(divider, if (state.activity.size >= 2) View.VISIBLE else View.GONE)
      }
      val activity = res.viewId("pw_act")
      if (activity != 0) {
        views.setViewVisibility(activity, if (state.activity.isNotEmpty()) View.VISIBLE else View.GONE)
      }
    } else {
      // No doors: show the empty message.
      if (content != 0) views.setViewVisibility(content, View.GONE)
      if (empty != 0) {
        views.setViewVisibility(empty, View.VISIBLE)
        views.setTextViewText(empty, noDoorText(res, state))
      }
    }

    return views
  }
}
