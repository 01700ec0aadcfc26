/*
 * Pairs a timestamp with one float value and exposes that timestamp through TimestampOwner.
 */
package com.tallerel.easytradegame.data.models

data class Spot(val timestamp: Long, val value: Float): TimestampOwner {
    override fun timestamp(): Long {
        return this.timestamp
    }
}
