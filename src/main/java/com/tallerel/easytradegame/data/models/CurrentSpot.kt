/*
 * Holds one mid spot-rate quote for an instrument, giving the instrument symbol as its key and the
 * Unix millisecond time as its timestamp.
 */
package com.tallerel.easytradegame.data.models

data class CurrentSpot(
    val currentSpotId: String,
    val unixtimeMs: Long,
    val instrumentSymbol: String,
    val spotRateMid: Double,
    val currentSpotHash: String,
    val spotRateDirection: Int
    ) : KeyOwner<String>, TimestampOwner {



    override fun key(): String {
        return instrumentSymbol
    }

    override fun timestamp(): Long {
        return unixtimeMs
    }

    companion object {
        /**
         * Values for spotRateDirection: 0 unknown, 1 up, -1 down.
         */
        const val RATE_DIRECTION_UNKNOWN = 0
        const val RATE_DIRECTION_UP = 1
        const val RATE_DIRECTION_DOWN = -1
    }

}
