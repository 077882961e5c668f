/*
 * Renders a one-door dial widget in two variants: a compact layout captioned with the door name
 * and a wide layout captioned with the door state. The base class's renderSlots fills whichever
 * layout is chosen. On Android 12 and later, both variants go to the framework keyed by size.
 * Older versions pick one variant from the widget's reported minimum width.
 */
package com.dorrerel.nativeunlock

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.util.SizeF
import android.widget.RemoteViews

class PadaDialWidgetProvider : BaseDoorWidgetProvider() {
  override fun layoutBase(context: Context, widgetId: Int) =
    if (isWideWidget(context, widgetId)) "pada_dial_wide" else "pada_dial"

  override fun styleSuffix() = 56

  override fun loadDoors(context: Context, widgetId: Int, state: WidgetState?) =
    listOf(doorFor(context, widgetId, state))

  private fun isWideWidget(context: Context, widgetId: Int): Boolean {
    val manager = AppWidgetManager.getInstance(context) ?: return false
    val options = manager.getAppWidgetOptions(widgetId)
    // Missing options or a missing width read as 0, so the compact layout is used. The 110dp
    // breakpoint matches the wide size in buildViews.
    return (options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0) >= 110
  }

  override fun buildViews(context: Context, widgetId: Int, state: WidgetState?): RemoteViews {
    fun viewsFor(wide: Boolean): RemoteViews {
      val res = ResourceResolver(context)
      val views =
        RemoteViews(
          context.packageName,
          res.layoutId(rtlAwareLayout(if (wide) "pada_dial_wide" else "pada_dial", state)),
        )
      renderSlots(
        context,
        res,
        views,
        widgetId,
        state,
        if (wide) CaptionMode.STATE else CaptionMode.NAME,
      )
      return views
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Compact dial from 40dp, wide layout with the state caption from 110dp
      // wide; the framework picks the layout by size.
      RemoteViews(
        mapOf(
          SizeF(40f, 40f) to viewsFor(false),
          SizeF(110f, 40f) to viewsFor(true),
        ),
      )
    } else {
      // Before Android 12, RemoteViews has no size-mapped form, so the width is checked once, at
      // build time, and the widget keeps that layout until the next rebuild.
      val wide = isWideWidget(context, widgetId)
      viewsFor(wide)
    }
  }
}
