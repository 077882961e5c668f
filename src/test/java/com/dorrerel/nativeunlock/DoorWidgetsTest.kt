/*
 * Drives the home-screen door widgets (tile, pair, house and dial) through the NativeUnlock module
 * and Robolectric's shadow AppWidgetManager. Widget state arrives as JSON through setWidgetState
 * or WidgetState.save, and each module setter repaints every placed widget, so the tests read the
 * views straight after each call. A tap arms a slot, and a second tap inside the window starts an
 * unlock on a separate thread. The result phase stays until an AlarmManager reset fires. Door
 * choices, arm times and phases are kept as per-widget keys in the native_unlock preferences,
 * which removal clears for that widget only.
 */
package com.dorrerel.nativeunlock

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorrerel.app.R
import com.facebook.react.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import testing.FakeLock
import testing.readyToUnlock
import testing.startHost
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DoorWidgetsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  private val now = System.currentTimeMillis()
  private lateinit var host: ReactHost

  /**
   * Builds one door's JSON, with its state valid for ten more minutes and observed a minute ago,
   * both relative to the wall-clock time taken when the test object was built.
   */
  private fun door(key: String, lockId: String, kind: String, name: String, state: String, label: String) =
    """{"key":"$key","lockId":"$lockId","deviceId":"$ADDRESS","kind":"$kind","name":"$name","state":"$state",""" +
      """"stateLabel":"$label","stateExpiresAt":${now + 600_000},"observedAt":${now - 60_000}}"""
  private val front = door("front", "L1", "entrance", "Front", "closed", "Closed")
  private val garage = door("garage", "G1", "garage", "Garage", "open", "Open")

  /**
   * extra is spliced in after the doors array, so it must begin with a comma.
   */
  private fun setState(vararg doors: String, extra: String = "") =
    host.callFunction("NativeUnlock", "setWidgetState", """{"doors":[${doors.joinToString(",")}]$extra}""")

  private fun place(provider: Class<out AppWidgetProvider>, layout: Int) = widgets.createWidget(provider, layout)
  private fun view(id: Int) = widgets.getViewFor(id)
  private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
  private fun View.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
  private fun View.color(id: Int) = requireViewById<TextView>(id).currentTextColor
  /** The core's drawable, by name without the variant's suffix. */
  private fun View.core(id: Int) =
    app.resources.getResourceEntryName(shadowOf(requireViewById<ImageView>(id).background).createdFromResId).replace(Regex("_\\d+$"), "")

  @Before
  fun start() {
    host = startHost()
    // Views are rebuilt on every update, so a repaint that hides or changes a view shows up in
    // getViewFor.
    widgets.setAlwaysRecreateViewsDuringUpdate(true)
  }

  /**
   * Clicks a slot's dial, slot a by default, then idles so the click's broadcast and the repaint
   * run.
   */
  private fun tap(id: Int, dial: Int = R.id.pw_a_dial) {
    view(id).requireViewById<View>(dial).performClick()
    idle()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Lets the widget's unlock thread finish and its repaint run. */
  private fun settle(id: Int) {
    // Polls up to 300 times at 10 ms, about 3 s, until the hint leaves "Opening…". On timeout it
    // returns quietly, and the asserts that follow show the stuck state.
    repeat(300) {
      idle()
      if (view(id).text(R.id.pw_a_hint) != "Opening…") return
      Thread.sleep(10)
    }
  }

  /**
   * The resource the icon was created from, or null when no drawable is set.
   */
  private fun View.icon(id: Int) = requireViewById<ImageView>(id).drawable?.let { shadowOf(it).createdFromResId }

  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

  private fun fireReset(id: Int, doorKey: String) {
    // Reset alarms are told apart by the widget id, 0 and the door key in their data URI. last
    // takes the newest when several were scheduled.
    val reset = alarms.scheduledAlarms.last { shadowOf(it.operation).savedIntent.dataString == "pada-widget-reset://$id/0/$doorKey" }
    alarms.fireAlarm(reset)
    idle()
  }

  @Test
  fun eachVariantPaintsTheStoredState() {
    setState(
      garage, front,
      extra = ""","house":{"name":"Home","safe":true,"line":"All closed"},"activity":[""" +
        """{"title":"Front opened","kind":"entrance","at":${now - 300_000}},{"title":"Garage closed","kind":"garage","at":${now - 7_200_000}}]""",
    )
    // The garage is listed first, yet the tile shows Front.
    val tile = view(place(PadaTileWidgetProvider::class.java, R.layout.pada_tile))
    assertEquals("Front", tile.text(R.id.pw_a_name))
    // An observed state carries the "Observed: " prefix and, after the dot, its age, in the dim
    // colour.
    assertTrue(tile.text(R.id.pw_a_state).startsWith("Observed: Closed · "))
    assertEquals(app.getColor(R.color.pw_text_dim), tile.color(R.id.pw_a_state))
    assertEquals("Tap to open", tile.text(R.id.pw_a_hint))
    assertEquals("pw_core_blue", tile.core(R.id.pw_a_core))

    val pair = view(place(PadaPairWidgetProvider::class.java, R.layout.pada_pair))
    assertEquals(listOf("Garage", "Front"), listOf(pair.text(R.id.pw_a_name), pair.text(R.id.pw_b_name)))
    // The open garage's state is drawn in warm ink over a green core.
    assertEquals(app.getColor(R.color.pw_warm_ink), pair.color(R.id.pw_a_state))
    assertEquals("pw_core_green", pair.core(R.id.pw_a_core))
    // With two doors both cards show and the spacers stay hidden.
    assertTrue(pair.shown(R.id.pw_b_card) && !pair.shown(R.id.pw_sp_l) && !pair.shown(R.id.pw_sp_r))

    val house = view(place(PadaHouseWidgetProvider::class.java, R.layout.pada_house))
    assertEquals("Home", house.text(R.id.pw_house_name))
    assertEquals("Observed: All closed", house.text(R.id.pw_status))
    assertTrue(house.shown(R.id.pw_shield) && house.shown(R.id.pw_content) && !house.shown(R.id.pw_house_empty))
    // Ages are relative to now: 300 000 ms reads "5 min ago" and 7 200 000 ms reads "2 h ago".
    assertEquals(listOf("Front opened", "5 min ago", "Garage closed", "2 h ago"), listOf(R.id.pw_act1_title, R.id.pw_act1_ago, R.id.pw_act2_title, R.id.pw_act2_ago).map { house.text(it) })
    assertEquals(listOf(R.drawable.pw_ic_door, R.drawable.pw_ic_garage), listOf(house.icon(R.id.pw_act1_glyph), house.icon(R.id.pw_act2_glyph)))
    // Slot a in the house takes the first listed door, the garage, whose state reads Open.
    assertEquals("Open", house.text(R.id.pw_a_state).substringAfter(": ").substringBefore(" ·"))

    val dial = view(place(PadaDialWidgetProvider::class.java, R.layout.pada_dial))
    assertEquals("Front", dial.text(R.id.pw_a_name))
    assertEquals("pw_core_blue", dial.core(R.id.pw_a_core))
  }

  @Test
  fun moduleSettersRepaintEveryPlacedWidget() {
    val id = place(PadaTileWidgetProvider::class.java, R.layout.pada_tile)
    // With no state stored, the tile shows the set-up prompt and hides its body.
    assertEquals("Open Pada to set up", view(id).text(R.id.pw_a_empty))
    assertTrue(!view(id).shown(R.id.pw_a_body))

    setState(front)
    assertEquals("Front", view(id).text(R.id.pw_a_name))
    // setDoors with a null payload still repaints from the saved state, just as setPrimaryTarget
    // does further down.
    WidgetState.save(app, """{"doors":[$garage]}""")
    host.callFunction("NativeUnlock", "setDoors", null)
    assertEquals("Garage", view(id).text(R.id.pw_a_name))
    WidgetState.save(app, """{"doors":[$front]}""")
    host.callFunction("NativeUnlock", "setPrimaryTarget", "L1", "Front", "Open", false, null, null)
    assertEquals("Front", view(id).text(R.id.pw_a_name))

    // The rtl flag sets the card's layout direction, which is read once the view has been
    // measured.
    setState(front, extra = ""","rtl":true""")
    view(id).measure(0, 0)
    assertEquals(View.LAYOUT_DIRECTION_RTL, view(id).requireViewById<View>(R.id.pw_a_card).layoutDirection)
  }

  @Test
  fun secondTapInsideTheWindowUnlocksAndTheResetClearsTheResult() {
    host.readyToUnlock()
    val lock = FakeLock(app, ADDRESS)
    setState(front)
    val id = place(PadaTileWidgetProvider::class.java, R.layout.pada_tile)
    // The first tap only arms the slot: the hint asks for a second tap and the core turns to the
    // armed drawable.
    tap(id)
    assertEquals("Tap again to open", view(id).text(R.id.pw_a_hint))
    assertEquals("pw_core_armed", view(id).core(R.id.pw_a_core))

    // The gate holds back the fake lock's reply, so the busy phase can be seen before it is
    // released.
    lock.gate = CountDownLatch(1)
    // 3 s is inside the 4 s arm window, so the next tap confirms instead of arming again.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
    tap(id)
    assertEquals("Opening…", view(id).text(R.id.pw_a_hint))
    assertTrue(view(id).shown(R.id.pw_a_busy))
    tap(id) // ignored while busy
    lock.gate!!.countDown()
    settle(id)
    assertEquals("Command sent", view(id).text(R.id.pw_a_hint))
    assertEquals(R.drawable.pw_ic_check, view(id).icon(R.id.pw_a_core))
    assertEquals(1, lock.commands.size)
    @Suppress("UNCHECKED_CAST")
    val pending = host.callFunction("NativeUnlock", "drainPendingUnlocks") as List<Map<String, Any?>>
    // The widget's unlock is queued like the store's, under the canonical L1 and not as parking.
    assertEquals(listOf("L1" to false), pending.map { it["canonicalId"] to it["parking"] })

    // 2.7 s later the reset alarm is fired by hand. It returns the hint to the idle prompt and
    // removes the widget's phase keys.
    ShadowSystemClock.advanceBy(Duration.ofMillis(2_700))
    fireReset(id, "front")
    assertEquals("Tap to open", view(id).text(R.id.pw_a_hint))
    assertTrue(app.getSharedPreferences("native_unlock", 0).all.keys.none { it.startsWith("w_phase_${id}_") })
  }

  @Test
  fun eachOutcomeShowsItsPhase() {
    host.readyToUnlock()
    val lock = FakeLock(app, ADDRESS)
    setState(front)
    val id = place(PadaTileWidgetProvider::class.java, R.layout.pada_tile)
    // Each round waits (5 s by default, past the 1.1 s success hold), arms, confirms and settles,
    // then returns the hint.
    fun unlockTwice(wait: Long = 5_000): String {
      ShadowSystemClock.advanceBy(Duration.ofMillis(wait))
      tap(id)
      tap(id)
      settle(id)
      return view(id).text(R.id.pw_a_hint)
    }
    lock.verdict = 2
    // A rejection shows "Command failed" with the X icon, and the native message appears as a
    // toast.
    assertEquals("Command failed", unlockTwice())
    assertEquals(R.drawable.pw_ic_x, view(id).icon(R.id.pw_a_core))
    assertEquals("unlock rejected: not-authorized (2)", ShadowToast.getTextOfLatestToast())
    lock.verdict = 1
    assertEquals("Command sent", unlockTwice())
    // Inside the lock's cooldown the command is not enqueued.
    assertEquals("Another command is still running", unlockTwice(wait = 0))
    // v1 firmware cannot confirm acceptance, so the widget asks the user to check the door and
    // goes back to the armed core.
    FakeLock(app, ADDRESS, info = "v1", result = false)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    assertEquals("Check the door first", unlockTwice())
    assertEquals("pw_core_armed", view(id).core(R.id.pw_a_core))
    // The lease is revoked, and 30 s passes the transient hold, so the next failure comes from the
    // lease alone; its message appears as a toast.
    host.callFunction("NativeUnlock", "setUnlockLease", -1.0)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
    assertEquals("Command failed", unlockTwice())
    assertEquals("Open the app to keep unlocking", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun removalDropsOnlyThatWidgetsKeys() {
    host.readyToUnlock()
    FakeLock(app, ADDRESS)
    setState(front)
    // Two tiles on the same door; each gets a door choice, an arm key and a tap.
    val (gone, kept) = List(2) { place(PadaTileWidgetProvider::class.java, R.layout.pada_tile) }
    val prefs = app.getSharedPreferences("native_unlock", 0)
    for (id in listOf(gone, kept)) {
      // doorPrefKey yields the door_<id> key, as the expected list below shows.
      prefs.edit().putString(BaseDoorWidgetProvider.doorPrefKey(id), "front").putLong("w_arm_${id}_0", 1).apply()
      tap(id)
    }
    // Deleting only the widget gone must leave kept's three keys: the door choice, the arm time
    // and the phase key its tap wrote.
    app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, PadaTileWidgetProvider::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gone),
    )
    idle()
    assertEquals(listOf("door_$kept", "w_arm_${kept}_0", "w_phase_${kept}_0_arm:front"), prefs.all.keys.filter { it.startsWith("door_") || it.startsWith("w_") }.sorted())
  }

  @Test
  fun pinRequestAndPlacedCounts() {
    // With pinning supported, the shadow places the requested widget at once, so the dial count is
    // 1.
    widgets.setRequestPinAppWidgetSupported(true)
    assertEquals(true, host.callFunction("NativeUnlock", "requestPinWidget", "dial"))
    assertEquals(1, host.callFunction("NativeUnlock", "placedWidgetCount", "dial"))
    repeat(2) { place(PadaTileWidgetProvider::class.java, R.layout.pada_tile) }
    place(PadaHouseWidgetProvider::class.java, R.layout.pada_house)
    // null asks for every variant: 2 tiles, 1 house and 1 dial make 4.
    assertEquals(
      listOf(2, 1, 0, 1, 4),
      listOf("tile", "house", "pair", "dial", null).map { host.callFunction("NativeUnlock", "placedWidgetCount", it) },
    )
  }

  @Test
  fun armWindowCardsAndDoorFallback() {
    setState(front, garage)
    val pair = place(PadaPairWidgetProvider::class.java, R.layout.pada_pair)
    // Each slot has its own tap: arming b leaves a idle.
    tap(pair, R.id.pw_b_dial)
    assertEquals(listOf("Tap to open", "Tap again to open"), listOf(view(pair).text(R.id.pw_a_hint), view(pair).text(R.id.pw_b_hint)))
    // Past the 4 s window a tap arms again instead of confirming.
    ShadowSystemClock.advanceBy(Duration.ofMillis(4_100))
    // setDoors(null) only repaints, which shows that b's arm has lapsed.
    host.callFunction("NativeUnlock", "setDoors", null)
    assertEquals("Tap to open", view(pair).text(R.id.pw_b_hint))
    tap(pair, R.id.pw_b_dial)
    assertEquals("Tap again to open", view(pair).text(R.id.pw_b_hint))

    setState(garage)
    // With one door, the b card hides and both spacers show.
    assertTrue(!view(pair).shown(R.id.pw_b_card) && view(pair).shown(R.id.pw_sp_l) && view(pair).shown(R.id.pw_sp_r))
    // With no doors, slot a shows the empty prompt.
    setState()
    assertTrue(view(pair).shown(R.id.pw_a_empty) && !view(pair).shown(R.id.pw_sp_l))

    val tile = place(PadaTileWidgetProvider::class.java, R.layout.pada_tile)
    // The stored door choice wins while that door is present. Once the garage is gone, the tile
    // falls back to Back.
    app.getSharedPreferences("native_unlock", 0).edit().putString(BaseDoorWidgetProvider.doorPrefKey(tile), "garage").apply()
    setState(front, garage)
    assertEquals("Garage", view(tile).text(R.id.pw_a_name))
    setState(door("back", "L2", "entrance", "Back", "closed", "Closed"), front)
    assertEquals("Back", view(tile).text(R.id.pw_a_name))
  }

  @Test
  fun wideDialShowsThePhaseInItsStateCaption() {
    setState(front)
    val id = place(PadaDialWidgetProvider::class.java, R.layout.pada_dial)
    tap(id)
    // On the dial, the armed prompt takes the name line.
    assertEquals("Tap again to open", view(id).text(R.id.pw_a_name))
    // Below Android S the layout follows the reported width.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    // With a reported minimum width of 120, the dial takes its wide form: the name returns and the
    // phase moves to the state caption.
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 120) })
    // setDoors(null) repaints the dial with the new options.
    host.callFunction("NativeUnlock", "setDoors", null)
    assertEquals("Front", view(id).text(R.id.pw_a_name))
    assertEquals("Tap again to open", view(id).text(R.id.pw_a_state))
  }

  companion object {
    const val ADDRESS = "AA:BB:CC:DD:EE:01"
  }
}
