/*
 * Deal sides; Gson reads and writes them as "Call" and "Put".
 */
package com.tallerel.easytradegame.data.models

import com.google.gson.annotations.SerializedName

enum class DealType {

    @SerializedName("Call")
    CALL,

    @SerializedName("Put")
    PUT
}
