/*
 * Adapts a Retrofit Callback to a single function: a received HTTP response or a transport failure
 * is wrapped in a ResponseWrapper and passed on, and a null callback drops both.
 */
package com.tallerel.easytradegame.data.rest

import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CallbackAdapter<T>(private val gsonConverter: GsonConverter,
                         private val callback: ((ResponseWrapper<T>) -> Unit)?) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        callback?.invoke(ResponseWrapper(gsonConverter, response))
    }

    override fun onFailure(call: Call<T>, throwable: Throwable) {
        callback?.invoke(ResponseWrapper(throwable))
    }
}
