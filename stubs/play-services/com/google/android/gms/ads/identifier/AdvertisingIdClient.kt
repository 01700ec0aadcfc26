// Stand-in for Google Play services' AdvertisingIdClient (the real one works through the Google Play services app on the device, which a Robolectric run does not have): a random advertising id made once per
// device and kept in SharedPreferences.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE)
        val id = synchronized(this) {
            prefs.getString("adid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("adid", it).commit() }
        }
        return Info(id)
    }
}
