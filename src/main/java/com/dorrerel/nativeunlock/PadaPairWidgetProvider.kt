/*
 * Builds a two-door widget through the shared slot renderer with hint captions. loadDoors always
 * returns two entries, with null for any door the state lacks. That list is passed to
 * applyCardVisibility after the slots are drawn.
 */
package com.dorrerel.nativeunlock

import android.content.Context
import android.widget.RemoteViews

// Two-door widget with hint captions.
class PadaPairWidgetProvider : BaseDoorWidgetProvider() {
  override fun layoutBase(context: Context, widgetId: Int) = "pada_pair"

  override fun styleSuffix() = 57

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
    renderSlots(context, res, views, widgetId, state, CaptionMode.HINT)
    applyCardVisibility(res, views, loadDoors(context, widgetId, state))
    return views
  }
}
