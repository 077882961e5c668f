/*
 * Supplies only a layout name, a style number and one door chosen by doorFor. Building the views
 * is left to the base provider.
 */
package com.dorrerel.nativeunlock

import android.content.Context

// The Tile widget: a single door.
class PadaTileWidgetProvider : BaseDoorWidgetProvider() {
  override fun layoutBase(context: Context, widgetId: Int) = "pada_tile"

  override fun styleSuffix() = 65

  override fun loadDoors(context: Context, widgetId: Int, state: WidgetState?) =
    listOf(doorFor(context, widgetId, state))
}
