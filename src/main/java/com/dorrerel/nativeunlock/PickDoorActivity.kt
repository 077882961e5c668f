/*
 * Lets the user choose which door a given widget shows, as an activity launched with that widget's
 * id. It builds a scrollable list in code from the last saved WidgetState and outlines the door
 * whose key is stored for this widget. Tapping a row saves that key under the widget's preference
 * key, asks the base provider to redraw the widget, and returns RESULT_OK. Any other exit leaves
 * RESULT_CANCELED. Colours, strings and fonts are resolved by resource name, with fallbacks when a
 * name is missing.
 */
package com.dorrerel.nativeunlock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class PickDoorActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val appWidgetId =
      intent?.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID,
      )
        ?: AppWidgetManager.INVALID_APPWIDGET_ID
    val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    // The cancelled result is set first, so backing out, or an invalid id, reports cancellation
    // together with the widget id.
    setResult(RESULT_CANCELED, result)
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish()
      return
    }

    val latestState = WidgetState.load(this)
    // Text direction follows the saved state's rtl flag and falls back to the system layout
    // direction when no state is saved.
    val rtl = latestState?.rtl ?: (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
    val prefs = getSharedPreferences("native_unlock", MODE_PRIVATE)
    val currentKey = prefs.getString(BaseDoorWidgetProvider.doorPrefKey(appWidgetId), null)
    val doors = latestState?.doors ?: emptyList()

    val content =
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(14))
      }
    // The title falls back in order: the state's "pick" label (a blank label counts as missing),
    // then the pw_pick_title string, then built-in English text.
    val title = latestState?.getLabel("pick", "")?.takeIf(String::isNotBlank)
      ?: getStringByName("pw_pick_title")
      ?: "Choose a door"
    content.addView(createTextView(title, 18f, "vazirmatn_bold", getColorByName("pw_text")))

    // With no doors, only the title and this hint show, so there is nothing to pick and the result
    // stays cancelled.
    if (doors.isEmpty()) {
      val hint = latestState?.getLabel("noDoor", "")?.takeIf(String::isNotBlank)
        ?: getStringByName("pw_no_door")
        ?: "Open Pada to set up"
      content.addView(
        createTextView(hint, 14f, "vazirmatn_medium", getColorByName("pw_text_dim")).apply {
          (layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(12)
        },
      )
    }

    doors.forEach { door ->
      content.addView(
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(dpToPx(14), dpToPx(11), dpToPx(14), dpToPx(11))
          // The door whose key matches the stored key gets the accent outline; all other rows get
          // the plain border.
          background = createLayoutBackground(door.key == currentKey)
          isClickable = true
          isFocusable = true
          contentDescription = door.name
          layoutParams =
            LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dpToPx(10) }
          setOnClickListener {
            // The key is saved before the refresh so that the redraw reads the new choice. apply()
            // writes to disk in the background but updates the in-memory preferences at once.
            prefs.edit().putString(BaseDoorWidgetProvider.doorPrefKey(appWidgetId), door.key).apply()
            BaseDoorWidgetProvider.refreshWidget(this@PickDoorActivity, appWidgetId)
            setResult(RESULT_OK, result)
            finish()
          }
          addView(
            createTextView(
              door.name,
              16f,
              "vazirmatn_bold",
              getColorByName("pw_text"),
            ),
          )
          // Reach "Ground floor" and state "Closed" join as "Ground floor · Closed". Blank or null
          // parts are dropped, and when both parts are blank no second line is added.
          val metadata =
            listOfNotNull(
              door.reach?.takeIf(String::isNotBlank),
              door.stateLabel.takeIf(String::isNotBlank),
            ).joinToString(" \u00b7 ")
          if (metadata.isNotBlank()) {
            addView(
              createTextView(
                metadata,
                12.5f,
                "vazirmatn_semibold",
                if (door.isOpen) getColorByName("pw_warm_ink") else getColorByName("pw_text_dim"),
              ),
            )
          }
        },
      )
    }

    setContentView(ScrollView(this).apply { addView(content) })
  }

  private fun createTextView(value: String?, sizeSp: Float, font: String, colour: Int): TextView =
    TextView(this).apply {
      text = value
      setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
      setTextColor(colour)
      typeface = loadTypeface(font)
      textAlignment = View.TEXT_ALIGNMENT_VIEW_START
      includeFontPadding = false
      layoutParams =
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

  /**
   * Fonts looked up by resource name need Android 8 or later. A missing or failing font falls back
   * to the system default, made bold when the name contains "bold".
   */
  private fun loadTypeface(font: String): Typeface =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      resources.getIdentifier(font, "font", packageName)
        .takeIf { it != 0 }
        ?.let {
          try {
            resources.getFont(it)
          } catch (e: Exception) {
            null
          }
        }
        ?: if (font.contains("bold")) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    } else {
      if (font.contains("bold")) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

  private fun createLayoutBackground(selected: Boolean): RippleDrawable {
    val card =
      GradientDrawable().apply {
        cornerRadius = dpToPx(14).toFloat()
        setColor(getColorByName("pw_surface2"))
        setStroke(dpToPx(1), getColorByName(if (selected) "pw_accent" else "pw_border_ink"))
      }
    return RippleDrawable(ColorStateList.valueOf(getColorByName("pw_ripple")), card, null)
  }

  private fun getColorByName(name: String): Int {
    val identifier = resources.getIdentifier(name, "color", packageName)
    // An unknown colour name returns 0, which is fully transparent.
    return if (identifier == 0) 0 else getColor(identifier)
  }

  private fun getStringByName(name: String): String? {
    val identifier = resources.getIdentifier(name, "string", packageName)
    return if (identifier == 0) null else getString(identifier)
  }

  /**
   * Adding 0.5 rounds to the nearest pixel. For example, 14dp at density 2.625 is 36.75, plus 0.5
   * gives 37.25, which truncates to 37px.
   */
  private fun dpToPx(value: Int) =
    (value * resources.displayMetrics.density + 0.5f).toInt()
}
