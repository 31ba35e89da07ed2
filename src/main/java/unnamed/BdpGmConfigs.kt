package unnamed

/** Generated class from Pigeon that represents data sent in messages. */
data class BdpGmConfigs(
    val appConfigs: AppConfigs,
    val csjConfigs: CsjConfigs,
    val extrasConfigs: ExtrasConfigs,
    val complianceConfigs: ComplianceConfigs? = null
) {
    companion object {
        @Suppress("LocalVariableName")
        fun fromList(pigeonVar_list: List<Any?>): BdpGmConfigs {
            // Expects at least four entries, in toList order. An entry of the wrong type throws
            // ClassCastException.
            val appConfigs = pigeonVar_list[0] as AppConfigs
            val csjConfigs = pigeonVar_list[1] as CsjConfigs
            val extrasConfigs = pigeonVar_list[2] as ExtrasConfigs
            // Only the fourth entry may be null.
            val complianceConfigs = pigeonVar_list[3] as ComplianceConfigs?
            return BdpGmConfigs(appConfigs, csjConfigs, extrasConfigs, complianceConfigs)
        }
    }
    /**
     * This order must match the indices read in fromList.
     */
    fun toList(): List<Any?> {
        return listOf(
            appConfigs,
            csjConfigs,
            extrasConfigs,
            complianceConfigs,
        )
    }
}

/** Generated class from Pigeon that represents data sent in messages. */
class AppConfigs

/** Generated class from Pigeon that represents data sent in messages. */
class CsjConfigs

/** Generated class from Pigeon that represents data sent in messages. */
class ExtrasConfigs

/** Generated class from Pigeon that represents data sent in messages. */
class ComplianceConfigs
