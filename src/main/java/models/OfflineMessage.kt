package models

/**
 * One disconnect record: when the network was lost and the page the device was showing.
 */
data class OfflineMessage(val milliSeconds: Long, val history: String)
