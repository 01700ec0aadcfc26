/*
 * Lets timestamped models such as Spot expose their time through one shared accessor.
 */
package com.tallerel.easytradegame.data.models

interface TimestampOwner {
    fun timestamp(): Long
}
