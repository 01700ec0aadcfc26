/*
 * Carries an instrument's string-keyed chart points and the snapshot's length in seconds.
 */
package com.tallerel.easytradegame.data.models.responses.rest

data class GetSnapshotResponse(
    val instrumentSymbol:String,
    val snapshotDurationSec:Int,
    val chartPointDictionary:Map<String,Float>
)
