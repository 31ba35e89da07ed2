/*
 * Gathers base request parameters, optionally adds sensor readings, and hands the map to a
 * callback on the main thread; separately shows descriptions from a message flow on the host's
 * current activity. BaseParamsLoader.load adds device parameters first, then, only when withSensor
 * is true, adds sensor parameters, may append an "s" entry and finishes the sensor parameters. The
 * message shower reads the host's mutable activity field each time it shows, so descriptions that
 * arrive while it is null are dropped.
 */
package unnamed

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PlSequence {
    // Activity on which the pre-init messages are shown
    var activity: Activity? = null

    class PreInitLauncher(
        private val host: PlSequence
    ) {
        suspend fun launch() {
            val messages = MessageFlows.messageFlow()
            // collectLatest cancels the block still handling an earlier description when a newer
            // one arrives.
            messages.collectLatest { description ->
                PreInitMessageShower(host).show(description)
            }
        }

        class PreInitMessageShower(
            private val host: PlSequence
        ) {
            suspend fun show(description: String) {
                val activity = host.activity
                if (activity != null) {
                    MessageDisplay.show(activity, description)
                }
            }
        }
    }

    class BaseParamsLoader(
        private val withSensor: Boolean,
        private val callback: (Result<Map<String, String>>) -> Unit
    ) {
        suspend fun load() {
            val baseParams = HashMap<String, String>()

            addDeviceParams(baseParams)

            if (withSensor) {
                addSensorParams(baseParams)

                // Either condition is enough: mode "0" appends even when sensor settings are
                // disabled.
                val sensorInfoAppendable =
                    AppContext.mode() == "0" || SensorSettings.isEnabled()
                Logger.log("TAG", "sensorInfoAppendable:$sensorInfoAppendable")
                if (sensorInfoAppendable) {
                    // A read slower than 1600 ms yields null, so no "s" key is written, but
                    // finishSensorParams still runs.
                    val sensorData = withTimeoutOrNull(1600L) {
                        SensorValuesFetch().fetch()
                    }
                    if (sensorData != null) {
                        // Rounded values are joined in order with "|", e.g. 1.0, 2.5 and 9.8 give
                        // "1.0|2.5|9.8".
                        baseParams["s"] = listOf(
                            roundSensorValue(sensorData.first),
                            roundSensorValue(sensorData.second),
                            roundSensorValue(sensorData.third)
                        ).joinToString("|")
                    }
                }

                finishSensorParams(baseParams)
            }

            // The callback runs on the main dispatcher, and load suspends until it returns.
            withContext(Dispatchers.Main) {
                BaseParamsDelivery(
                    callback = callback,
                    baseParams = baseParams
                ).deliver()
            }
        }

        private fun addDeviceParams(baseParams: HashMap<String, String>) {
            ParamsHelper.addDeviceParams(baseParams)
        }

        private fun addSensorParams(baseParams: HashMap<String, String>) {
            ParamsHelper.addSensorParams(baseParams)
        }

        private fun finishSensorParams(baseParams: HashMap<String, String>) {
            ParamsHelper.finishSensorParams(baseParams)
        }

        private fun roundSensorValue(value: Float): Float {
            return ParamsHelper.roundSensorValue(value)
        }

        class SensorValuesFetch {
            suspend fun fetch(): Triple<Float, Float, Float> {
                val values = Sensors.readValues(AppContext.context())
                // The cache is updated only when a read completes and before its values are
                // returned.
                SensorValuesCache.update(values)
                return values
            }
        }

        class BaseParamsDelivery(
            private val callback: (Result<Map<String, String>>) -> Unit,
            private val baseParams: HashMap<String, String>
        ) {
            suspend fun deliver() {
                // Delivery always reports success with the map as built, possibly without an "s"
                // entry.
                callback(
                    Result.success(baseParams)
                )
            }
        }
    }
}
