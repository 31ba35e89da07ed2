/*
 * Checks that BdpGmConfigs round-trips through toList and fromList with ComplianceConfigs both
 * null and present. It also checks that fromList throws ClassCastException when the first element
 * has the wrong type.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test

class BdpGmConfigsTest {
    @Test
    fun roundTripsThroughList() {
        for (complianceConfigs in listOf(null, ComplianceConfigs())) {
            val configs = BdpGmConfigs(AppConfigs(), CsjConfigs(), ExtrasConfigs(), complianceConfigs)
            assertEquals(configs, BdpGmConfigs.fromList(configs.toList()))
        }
        assertThrows(ClassCastException::class.java) {
            BdpGmConfigs.fromList(listOf(CsjConfigs(), CsjConfigs(), ExtrasConfigs(), null))
        }
    }
}
