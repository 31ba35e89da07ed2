/*
 * Robolectric tests drive PlSequence through PreInitLauncher and BaseParamsLoader against a shadow
 * accelerometer. Work dispatched to the main thread runs only when the test idles the main looper.
 * Each test therefore pumps the looper until the expected dialog or params appear.
 */
package unnamed

import android.app.Activity
import android.hardware.*
import android.os.Looper
import kotlinx.coroutines.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class PlSequenceTest {
    // Cancelled after each test so main-thread collectors do not carry into later tests.
    private val scope = CoroutineScope(Dispatchers.Main)
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java)!!)
    // Null means no result yet, or a result delivered off the main thread.
    private var params: Map<String, String>? = null

    @After
    fun stop() = scope.cancel()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Polls at most 500 times, idling and sleeping 10 ms per miss, about five seconds. It never
    // fails itself, so the following asserts report a timeout.
    private fun idleUntil(condition: () -> Boolean) = repeat(500) {
        if (!condition()) idle().also { Thread.sleep(10) }
    }

    private fun post(description: String) {
        MessageFlows.post(description)
        idle()
    }

    // Params are kept only when delivered on the main thread.
    private fun load(withSensor: Boolean, mode: String) {
        AppContext.init(app, mode)
        sensors.addSensor(sensor)
        params = null
        // Starting on IO lets the callback check show that delivery was switched to the main
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            PlSequence.BaseParamsLoader(withSensor) {
                params = it.getOrThrow().takeIf { Looper.getMainLooper().isCurrentThread }
            }.load()
        }
        // Returns once the loader has either registered a sensor listener that awaits an event or
        // delivered params.
        idleUntil { sensors.listeners.isNotEmpty() || params != null }
    }

    @Test
    fun latestMessageIsShownOnTheActivity() {
        val sequence = PlSequence()
        scope.launch { PlSequence.PreInitLauncher(sequence).launch() }
        idle()
        // No activity is set yet, so the message is expected to produce no dialog.
        post("dropped")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        sequence.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        post("first")
        val first = ShadowAlertDialog.getLatestAlertDialog()
        post("second")
        // A newer message is expected to dismiss the dialog still showing.
        assertFalse(first.isShowing)
        assertEquals("second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun sensorValuesAreRoundedCachedAndDeliveredOnMainThread() {
        load(true, "0")
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setTimestamp(1L).setValues(floatArrayOf(1.234f, -5.678f, 9.806f)).build())
        idleUntil { params != null }
        // Device keys vary by build and are removed; the values show two-decimal rounding joined
        // by "|".
        assertEquals(mapOf("hs" to "1", "s" to "1.23|-5.68|9.81", "sf" to "1"), params!! - setOf("osv", "md"))
        // The cache keeps the raw, unrounded readings.
        assertEquals(Triple(1.234f, -5.678f, 9.806f), SensorValuesCache.values)
    }

    @Test
    fun sensorParamsFollowTheirConditions() {
        load(false, "0")
        assertEquals(setOf("osv", "md"), params!!.keys)
        SensorSettings.setEnabled(false)
        // Mode "1" with the setting off is expected to add "hs" and "sf" without reading the
        // sensor.
        load(true, "1")
        assertEquals(setOf("osv", "md", "hs", "sf"), params!!.keys)
        SensorSettings.setEnabled(true)
        load(true, "1")
        // With the setting on, the load is waiting on a listener and has no params yet.
        assertNull(params)
        idleUntil { params != null }
        // No event is ever sent, yet params still arrive, with "sf" "0" and the listener removed.
        assertEquals("0", params!!["sf"])
        assertTrue(sensors.listeners.isEmpty())
    }
}
