/*
 * Builds one Gson instance with custom handling for two types and exposes JSON conversion through
 * it. Sharing events are written as a 1-based number instead of an enum name. Log records are
 * written as flat objects with short keys and a GMT timestamp. Every other type uses Gson's
 * default reflection-based mapping.
 */
package com.tallerel.easytradegame.core.convertion.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.tallerel.easytradegame.data.models.requests.rest.RegisterSharingRequest
import com.tallerel.easytradegame.services.AwsCloudWatchWorker
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class GsonConverter {
    /**
     * registerTypeAdapter matches only the exact class given, so these adapters are not applied to
     * subclasses.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(
            RegisterSharingRequest.SharedEventType::class.java,
            SharedEventTypeAdapter()
        )
        .registerTypeAdapter(
            AwsCloudWatchWorker.LogRecord::class.java,
            LogRecordSerializer()
        )
        .create()

    fun <T> toJson(obj: T): String {
        return gson.toJson(obj)
    }

    private inline fun <reified T> fromJson(json: String): T {
        // The anonymous TypeToken subclass keeps the full reified type, including generic
        // arguments such as List<T>, which a plain Class lookup would lose.
        return gson.fromJson(json, object : TypeToken<T>() {}.type)
    }

    // Event types are written as their 1-based ordinal.
    private class SharedEventTypeAdapter : TypeAdapter<RegisterSharingRequest.SharedEventType>() {
        override fun write(output: JsonWriter, value: RegisterSharingRequest.SharedEventType) {
            // The first enum constant is written as 1, the second as 2, so reordering the
            // constants changes the values on the wire.
            output.value(value.ordinal + 1)
        }

        override fun read(input: JsonReader): RegisterSharingRequest.SharedEventType {
            // Reverses the write: 1 maps back to index 0, while 0 or a number above the constant
            // count throws an index error.
            return RegisterSharingRequest.SharedEventType.values()[input.nextInt() - 1]
        }
    }

    private class LogRecordSerializer : JsonSerializer<AwsCloudWatchWorker.LogRecord> {
        /**
         * Locale.US keeps the digits and format independent of the device locale, and GMT makes
         * timestamps independent of the device time zone.
         */
        private val fullDateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }

        override fun serialize(
            src: AwsCloudWatchWorker.LogRecord,
            type: Type,
            context: JsonSerializationContext
        ): JsonElement {
            val jsonObject = JsonObject()
            jsonObject.addProperty("dt", fullDateFormat.format(src.date))
            jsonObject.addProperty("did", src.deviceId)
            // The level is written as its toString text, not as a number.
            jsonObject.addProperty("lvl", src.logLevel.toString())
            jsonObject.addProperty("msg", src.message)
            jsonObject.addProperty("lgr", src.logger)
            jsonObject.addProperty("pid", src.processId)
            jsonObject.addProperty("tid", src.threadId)

            return jsonObject
        }

    }
}
