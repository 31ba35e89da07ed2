/*
 * Process-wide singletons back a parameter-loading and message-display sequence. One holds a
 * shared flow that keeps only the newest pending message. Others cover a dialog display that
 * suspends until dismissed, holders for the application context, mode and a sensor flag, and a
 * one-shot accelerometer read. Helpers fill a caller-owned string map. AppContext.init must run
 * before context(), mode() or addSensorParams. finishSensorParams must run after any "s" value is
 * added.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.util.Log
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine

object MessageFlows {
    /**
     * With no replay and one extra slot that drops the oldest, tryEmit never fails. A message
     * posted with no collector is lost, and a slow collector sees only the newest pending message.
     */
    private val messages = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun messageFlow(): Flow<String> = messages

    fun post(description: String) {
        messages.tryEmit(description)
    }
}

object MessageDisplay {
    suspend fun show(activity: Activity, description: String) {
        // Resumes only from the dismiss listener, so the caller waits until the dialog closes;
        // cancelling the coroutine dismisses the dialog.
        suspendCancellableCoroutine { continuation ->
            val dialog = AlertDialog.Builder(activity)
                .setMessage(description)
                .setOnDismissListener { continuation.resume(Unit) }
                .show()
            continuation.invokeOnCancellation { dialog.dismiss() }
        }
    }
}

object AppContext {
    /**
     * Reading either lateinit field before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var appMode: String

    fun init(context: Context, mode: String) {
        // Keeps the application context rather than the given one, so this singleton never holds
        // an Activity.
        appContext = context.applicationContext
        appMode = mode
    }

    fun context(): Context = appContext

    fun mode(): String = appMode
}

object SensorSettings {
    /**
     * Stays false until setEnabled is called.
     */
    private var enabled = false

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}

object Logger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}

object Sensors {
    suspend fun readValues(context: Context): Triple<Float, Float, Float> {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        return suspendCancellableCoroutine { continuation ->
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // Unregistering on the first event keeps this a single reading, so resume is
                    // reached once.
                    manager.unregisterListener(this)
                    continuation.resume(Triple(event.values[0], event.values[1], event.values[2]))
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            // Cancellation unregisters the listener, so no sensor registration outlives an
            // abandoned read.
            continuation.invokeOnCancellation { manager.unregisterListener(listener) }
            val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }
}

object SensorValuesCache {
    var values: Triple<Float, Float, Float>? = null
        private set

    fun update(values: Triple<Float, Float, Float>) {
        this.values = values
    }
}

object ParamsHelper {
    fun addDeviceParams(params: HashMap<String, String>) {
        params["osv"] = Build.VERSION.RELEASE
        params["md"] = Build.MODEL
    }

    fun addSensorParams(params: HashMap<String, String>) {
        val manager = AppContext.context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // "1" when the device reports a default accelerometer, otherwise "0".
        params["hs"] = if (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) "1" else "0"
    }

    fun finishSensorParams(params: HashMap<String, String>) {
        // "1" only if an "s" key was already put into params, so order of calls decides the
        // result.
        params["sf"] = if (params.containsKey("s")) "1" else "0"
    }

    /**
     * Rounds to two decimals: 1.234f gives 123.4, rounded to 123, then 1.23; -5.678f gives -567.8,
     * then -568, then -5.68.
     */
    fun roundSensorValue(value: Float): Float = (value * 100).roundToInt() / 100f
}
