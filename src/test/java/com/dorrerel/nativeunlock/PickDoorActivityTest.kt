/*
 * Tests PickDoorActivity, which a widget's configure intent opens. It lists the doors that
 * setWidgetState gave the module and marks the one already saved for that widget id. A tap saves
 * the choice in native_unlock, repaints the widget and finishes with RESULT_OK.
 */
package com.dorrerel.nativeunlock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.TextView
import com.dorrerel.app.R
import com.facebook.react.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.startHost

@RunWith(RobolectricTestRunner::class)
class PickDoorActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  private lateinit var host: ReactHost

  @Before
  fun start() {
    host = startHost()
    // The shadow then re-creates the widget's views on each update, so the views read after the
    // tap show the new door.
    widgets.setAlwaysRecreateViewsDuringUpdate(true)
  }

  /**
   * A null widgetId leaves EXTRA_APPWIDGET_ID out of the intent; setup() takes the activity
   * through create, start and resume before returning it.
   */
  private fun pick(widgetId: Int?) =
    Robolectric.buildActivity(
      PickDoorActivity::class.java,
      Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).apply { widgetId?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } },
    ).setup().get()

  private fun Activity.find(text: String) =
    ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

  /**
   * Door buttons draw a RippleDrawable whose first layer is a GradientDrawable, and the stroke of
   * that layer is the selection mark.
   */
  private fun View.stroke() = shadowOf((background as RippleDrawable).getDrawable(0) as GradientDrawable).strokeColor

  @Test
  fun tappedDoorIsSavedForThatWidgetWhichRepaints() {
    host.callFunction(
      "NativeUnlock", "setWidgetState",
      """{"doors":[{"key":"front","lockId":"L1","name":"Front"},{"key":"garage","lockId":"G1","kind":"garage","name":"Garage","reach":"Near"}]}""",
    )
    val id = widgets.createWidget(PadaTileWidgetProvider::class.java, R.layout.pada_tile)
    // The launcher's record of the placed widget, which createWidget leaves out.
    widgets.putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, PadaTileWidgetProvider::class.java) })
    // Front starts saved for this widget, so it opens with the accent stroke and garage with the
    // plain border.
    app.getSharedPreferences("native_unlock", 0).edit().putString(BaseDoorWidgetProvider.doorPrefKey(id), "front").apply()

    val activity = pick(id)
    assertEquals(1, activity.find("Choose a door").size)
    assertEquals(1, activity.find("Near · Position unknown").size)
    // Each name also labels a TextView; the first match that is not one is the clickable door
    // button.
    val (front, garage) = listOf("Front", "Garage").map { name -> activity.find(name).first { it !is TextView } }
    assertEquals(app.getColor(R.color.pw_accent), front.stroke())
    assertEquals(app.getColor(R.color.pw_border_ink), garage.stroke())

    garage.performClick()
    assertEquals("garage", app.getSharedPreferences("native_unlock", 0).getString(BaseDoorWidgetProvider.doorPrefKey(id), null))
    assertEquals("Garage", widgets.getViewFor(id).requireViewById<TextView>(R.id.pw_a_name).text)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun withoutAWidgetItFinishesAndWithoutDoorsItShowsTheHint() {
    // With no widget id the activity cancels and finishes at once.
    val none = pick(null)
    assertTrue(none.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(none).resultCode)

    // This test publishes no doors, so the picker stays open on the set-up hint; it serves the
    // dial widget as well as the tile.
    val empty = pick(widgets.createWidget(PadaDialWidgetProvider::class.java, R.layout.pada_dial))
    assertTrue(!empty.isFinishing)
    assertEquals(1, empty.find("Open Pada to set up").size)
  }
}
