/*
 * Reads new lines from the device's logcat, parses them into JSON records and uploads them in
 * batches to a CloudWatch Logs stream, one pass per WorkManager run. The companion holds state
 * shared by all worker instances: the log stream name, the sequence token, the timestamp of the
 * last sent record and a count of consecutive failures, each cached in memory and persisted in
 * default shared preferences. doWork builds a logcat command starting one millisecond after the
 * last sent record, turns header lines plus their following message lines into records, and sends
 * them. After more than five failures in a row it creates a fresh stream, which resets the token.
 */
package com.tallerel.easytradegame.services

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.amazonaws.AmazonServiceException
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Regions
import com.amazonaws.services.logs.AmazonCloudWatchLogsClient
import com.amazonaws.services.logs.model.CreateLogStreamRequest
import com.amazonaws.services.logs.model.DataAlreadyAcceptedException
import com.amazonaws.services.logs.model.InputLogEvent
import com.amazonaws.services.logs.model.InvalidSequenceTokenException
import com.amazonaws.services.logs.model.PutLogEventsRequest
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.domain.config.ConfigRepository
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Each worker instance only supplies the application context, and all progress is kept in the
 * companion and in preferences.
 */
class AwsCloudWatchWorker(ctx: Context, params : WorkerParameters) : CoroutineWorker(ctx, params) {
  init {
    // The companion keeps the first application context for its shared state
    appContext = appContext ?: applicationContext
  }

  companion object : KoinComponent {
    private val configRepository : ConfigRepository by inject()
    private val gsonConverter : GsonConverter by inject()

    internal var appContext : Context? = null

    /**
     * Matches the timestamp captured by logParsePattern and the format passed to logcat -t, in GMT
     * to agree with the "-v UTC" option.
     */
    internal val fullDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).also { it.timeZone = TimeZone.getTimeZone("GMT") }
    /**
     * Uses dots instead of colons in the time because this string goes into log stream names,
     * which CloudWatch does not allow to contain ':'.
     */
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US).also { it.timeZone = TimeZone.getTimeZone("GMT") }

    private const val AWS_CLOUD_WATCH_LOG_STREAM_TOKEN = "AWS_CLOUD_WATCH_LOG_STREAM_TOKEN"
    private const val AWS_CLOUD_WATCH_LOG_STREAM_NAME = "AWS_CLOUD_WATCH_LOG_STREAM_NAME"
    private const val AWS_CLOUD_WATCH_LOG_LAST_SENT_TIMESTAMP = "AWS_CLOUD_WATCH_LOG_LAST_SENT_TIMESTAMP"
    private const val AWS_CLOUD_WATCH_LOG_ERROR_COUNT_SINCE_LAST_SUCCESSFUL_PUT = "AWS_CLOUD_WATCH_LOG_ERROR_COUNT_SINCE_LAST_SUCCESSFUL_PUT"
    /**
     * Consecutive failures allowed before a new stream is made, with limits on upload cycles,
     * events per request, events read per run, and the pause between requests.
     */
    private const val ERROR_COUNT_LIMIT = 5
    private const val CYCLE_COUNT_LIMIT = 300
    private const val BATCH_LOG_ROW_LIMIT = 1000
    private const val WORK_LOG_ROW_LIMIT = 100000
    private const val BATCH_DELAY_MS = 1000L

    internal val logGroupName = configRepository.config.logGroupName
    internal val logStreamNamePrefix = configRepository.config.logStreamNamePrefix

    /**
     * At companion initialisation appContext may still be null, so this can start as null, and the
     * getter tries again on each read until it gets a value.
     */
    internal var deviceUid : String? = obtainDeviceUid(appContext)
    get() {
      field = field ?: obtainDeviceUid(appContext)
      return field
    }
    private set

    internal var logStreamName : String? = obtainLogStreamName(deviceUid, logStreamNamePrefix, appContext)
    get() {
      field = field ?: obtainLogStreamName(deviceUid, logStreamNamePrefix, appContext)
      return field
    }
    set(newValue) {
      field = newValue
    }

    /**
     * Cached in memory and backed by preferences, so the token survives process restarts. The
     * setter writes through on every change.
     */
    internal var sequenceToken : String? = null
    get() {
      field = field ?: PreferenceManager.getDefaultSharedPreferences(appContext).getString(AWS_CLOUD_WATCH_LOG_STREAM_TOKEN, null)
      return field
    }
    set(newValue) {
      PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(AWS_CLOUD_WATCH_LOG_STREAM_TOKEN, newValue).apply()
      field = newValue
    }

    private var lastSentTimestampField : Date? = null
    internal var lastSentTimestamp : Date
    get() {
      // With nothing stored this is epoch zero, so the first run asks logcat for every line still
      // in its buffer.
      lastSentTimestampField = lastSentTimestampField ?: Date(PreferenceManager.getDefaultSharedPreferences(appContext).getLong(AWS_CLOUD_WATCH_LOG_LAST_SENT_TIMESTAMP, 0L))
      if ((lastSentTimestampField ?: Date(0L)) > Date(System.currentTimeMillis())) {
        Log.e(AwsCloudWatchWorker::class.java.simpleName, "Detected lastSentTimestampField value ${isoDateFormat.format(lastSentTimestampField)}, which is greater than current timestamp. Resetting it to a current timestamp")
        // Goes through the setter. The current time passes its future check, so it is saved and
        // also replaces the cached value.
        lastSentTimestamp = Date(System.currentTimeMillis())
      }
      return lastSentTimestampField ?: Date(0L)
    }
    set(newValue) {
      // A future value is dropped, so the stored value never moves ahead of the clock at the time
      // it is set.
      if (newValue > Date(System.currentTimeMillis())) {
        Log.e(AwsCloudWatchWorker::class.java.simpleName, "Detected attempt to update lastSentTimestamp to a value ${isoDateFormat.format(newValue)}, which is greater than current timestamp. Ignoring update")
      } else {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong(AWS_CLOUD_WATCH_LOG_LAST_SENT_TIMESTAMP, newValue.time).apply()
        lastSentTimestampField = newValue
      }
    }

    private var errorCountSinceLastSuccessfulPutField : Int? = null
    internal var errorCountSinceLastSuccessfulPut : Int
    get() {
      // Persisted so that failures keep counting across separate work runs and process restarts.
      // Both failure paths in doWork increment it, and each successful put resets it to 0.
      errorCountSinceLastSuccessfulPutField = errorCountSinceLastSuccessfulPutField ?: PreferenceManager.getDefaultSharedPreferences(appContext).getInt(AWS_CLOUD_WATCH_LOG_ERROR_COUNT_SINCE_LAST_SUCCESSFUL_PUT, 0)
      return errorCountSinceLastSuccessfulPutField ?: 0
    }
    set(newValue) {
      PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(AWS_CLOUD_WATCH_LOG_ERROR_COUNT_SINCE_LAST_SUCCESSFUL_PUT, newValue).apply()
      errorCountSinceLastSuccessfulPutField = newValue
    }

    /**
     * Prefers the advertising ID. If that call fails or returns no ID, a random UUID is used; it
     * is not persisted, so it lasts only while this companion holds it.
     */
    private fun obtainDeviceUid(appCtx : Context?) : String? {
      var id : String? = null
      if (appCtx != null) {
        var advIdInfo : AdvertisingIdClient.Info? = null
        try { advIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appCtx) } catch (ignore : Exception) {}
        id = advIdInfo?.id ?: UUID.randomUUID().toString()
      }
      return id
    }

    /**
     * Reuses the stream name saved in preferences. Only when none is saved does it create a
     * stream, and it returns null when there is no context or creation fails.
     */
    private fun obtainLogStreamName(deviceUid : String?, namePrefix : String, appCtx : Context?) : String? {
      var logStreamName : String? = null
      if (appCtx != null) {
        logStreamName = PreferenceManager.getDefaultSharedPreferences(appCtx).getString(AWS_CLOUD_WATCH_LOG_STREAM_NAME, null)
        if (logStreamName == null) {
          logStreamName = setNewLogStream(deviceUid, namePrefix, appCtx)
        }
      }
      return logStreamName
    }

    internal fun setNewLogStream(deviceUid: String?, namePrefix: String, appCtx: Context?) : String? {
      // For example, prefix "app" and UID "abc" give "app-abc-" followed by the GMT time formatted
      // with isoDateFormat. A missing UID becomes "NoDeviceUid".
      val logStreamName = "$namePrefix-${deviceUid ?: "NoDeviceUid"}-${isoDateFormat.format(Date(System.currentTimeMillis()))}"
      var result : String? = null
      try {
        val client = awsCloudWatchLogsClient
        if (client != null) {
          // The stream is created first. The name is saved and the token cleared only after this
          // call succeeds, because a new stream starts with no sequence token.
          client.createLogStream(CreateLogStreamRequest(logGroupName, logStreamName))
          sequenceToken = null
          PreferenceManager.getDefaultSharedPreferences(appCtx).edit().putString(AWS_CLOUD_WATCH_LOG_STREAM_NAME, logStreamName).apply()
          result = logStreamName
        }
      } catch (e : Exception) {
        Log.e(AwsCloudWatchWorker::class.java.simpleName, "Cannot create log stream $logStreamName: $e")
      }
      return result
    }

    private var awsCloudWatchLogsClientField : AmazonCloudWatchLogsClient? = null
    internal val awsCloudWatchLogsClient : AmazonCloudWatchLogsClient?
      get() {
        // Built once credentials exist and then reused. It stays null while appContext is null.
        awsCloudWatchLogsClientField = awsCloudWatchLogsClientField ?: if (cognitoCredentialsProvider == null) null else AmazonCloudWatchLogsClient(cognitoCredentialsProvider)
        return awsCloudWatchLogsClientField
      }

    private var cognitoCredentialsProviderField : CognitoCachingCredentialsProvider? = null
    private val cognitoCredentialsProvider : CognitoCachingCredentialsProvider?
      get() {
        // Uses the Cognito identity pool ID from config with the region fixed to US_EAST_1.
        cognitoCredentialsProviderField = cognitoCredentialsProviderField ?: if (appContext == null) null else CognitoCachingCredentialsProvider(appContext, configRepository.config.cognitoIdentityPoolId, Regions.US_EAST_1)
        return cognitoCredentialsProviderField
      }

    /**
     * Matches one logcat "long" header line. The groups are the timestamp, the digits before the
     * colon, the token after it, the one-letter level, and the text between the slash and the
     * closing bracket, which becomes the logger.
     */
    internal val logParsePattern = """^\[\s(\d\d\d\d-\d\d-\d\d\s\d\d:\d\d:\d\d\.\d+)\s+\+\d*\s+(\d*):\s*(\S+)\s([VDIWEAF])/(.*)\]$""".toRegex()
  }

  enum class LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, FATAL }

  /**
   * Serialised to JSON as the message of one CloudWatch event. date also becomes the event
   * timestamp.
   */
  data class LogRecord constructor(val date: Date, val deviceId: String?, val processId: String?, val threadId: String?, val logLevel : LogLevel?, val logger: String?, val message: String)

  /**
   * Returns retry when there is no stream, success after a send pass, and retry or failure from
   * the exception handler depending on the error.
   */
  override suspend fun doWork() : Result = coroutineScope {
    withContext(Dispatchers.IO) {
      try {
        if (logStreamName == null) {
          // The prefix ++ increments and persists the failure count before it is logged. On the
          // sixth consecutive failure the count is 6, which exceeds 5, so a new stream is
          // attempted.
          Log.e(AwsCloudWatchWorker::class.java.simpleName, "Cannot send log events to AWS as logStreamName is null, errorCountSinceLastSuccessfulPut: ${++errorCountSinceLastSuccessfulPut} - retrying...")
          if (errorCountSinceLastSuccessfulPut > ERROR_COUNT_LIMIT) {
            logStreamName = setNewLogStream(deviceUid, logStreamNamePrefix, appContext)
          }
          Result.retry()
        } else {
          // The prefix ++ moves the cached Date one millisecond past the last sent record (in memory
          // only; preferences are not written), so logcat -t prints only the lines after it.
          val cmd = arrayOf("logcat", configRepository.config.logFilter, "-v", "long", "-v", "UTC", "-v", "year", "-v", "uid", "-t", fullDateFormat.format(Date(++lastSentTimestamp.time)), "2>&1")
          // The process output is read to the end below, or until the per-run event limit is hit.
          val logCatProc = Runtime.getRuntime().exec(cmd)

          var logRecord : LogRecord?
          var logEvents = ArrayList<InputLogEvent>()
          var line : String?
          var timeStamp = lastSentTimestamp

          BufferedReader(InputStreamReader(logCatProc.inputStream)).use { reader ->
            do {
              line = reader.readLine()
              logRecord = null
              if (line != null) {
                val m = logParsePattern.find(line!!)
                // A match always has six group values (the whole match plus five groups), so this
                // is true exactly when the line is a header.
                val moreRecords = (m?.groupValues?.size ?: -1) > 4
                var parsedMessage = ""
                if (moreRecords) {
                  // Lines following a record header form its message
                  do {
                    // The mark lets reset go back over one following line of up to 3000
                    // characters, so the next header can be returned to the outer loop.
                    reader.mark(3000)
                    val nextLine = reader.readLine() ?: break
                    // Blank lines are skipped and never added to the message.
                    if (nextLine.isBlank()) continue
                    val n = logParsePattern.find(nextLine)
                    val nextLineParsed = (n?.groupValues?.size ?: -1) > 4
                    if (!nextLineParsed) {
                      // Message lines are joined with " ^^ " so a multi-line message fits in one
                      // record.
                      parsedMessage += "${if (parsedMessage.isBlank()) "" else " ^^ "}$nextLine"
                    } else {
                      // Next header reached: rewind so the outer loop reads it
                      try { reader.reset() } catch (ignore : Exception) {}
                      break
                    }
                  } while (true)
                  val recordTimeStamp = try {
                    val parsed = fullDateFormat.parse(m?.groupValues?.getOrNull(1))
                    // A parsed time that is not later than the previous record is replaced by the
                    // running timestamp. The postfix ++ gives the record the current value and
                    // moves timeStamp's Date forward by one millisecond.
                    if (parsed > timeStamp) {
                      parsed
                    } else {
                      Date(timeStamp.time++)
                    }
                  } catch (e : Exception) {
                    // A header whose time cannot be parsed is handled the same way as one that is
                    // not later.
                    Date(timeStamp.time++)
                  }

                  logRecord = LogRecord(recordTimeStamp, deviceUid ?: "NoDeviceUid",
                      m?.groupValues?.getOrNull(2), m?.groupValues?.getOrNull(3),
                      (when (m?.groupValues?.getOrNull(4)) {
                        "V" -> LogLevel.VERBOSE
                        "D" -> LogLevel.DEBUG
                        "I" -> LogLevel.INFO
                        "W" -> LogLevel.WARNING
                        "E" -> LogLevel.ERROR
                        "A" -> LogLevel.FATAL
                        "F" -> LogLevel.FATAL
                        else -> null
                      }),
                      m?.groupValues?.getOrNull(5)?.trim(), parsedMessage)
                  timeStamp = recordTimeStamp

                } else if (line!!.isNotBlank()) {
                  // A non-header line outside any record is still sent, as a WARNING record that
                  // wraps the raw text.
                  timeStamp = Date(timeStamp.time++)

                  logRecord = LogRecord(timeStamp, deviceUid ?: "NoDeviceUid", "", "", LogLevel.WARNING, AwsCloudWatchWorker::class.java.simpleName.trim(), "Cannot parse logcat: $line")
                }
                if (logRecord != null)
                  logEvents.add(InputLogEvent()
                      .withMessage(gsonConverter.toJson(logRecord))
                      .withTimestamp(logRecord!!.date.time))
              }
              // Reading stops at end of output or once 100000 events have been collected.
              if (line != null && logEvents.size < WORK_LOG_ROW_LIMIT) continue else break
            } while (true)
          }
          // Closes the process's other streams and lets it be reaped
          logCatProc.destroy()
          var i = 0
          var sentCount = 0
          var cycles = 0
          if (logEvents.size > 0) do {
            // For example, 2500 events are sent as slices 0–1000, 1000–2000 and 2000–2500 over
            // three cycles.
            val events = logEvents.subList(i, if (i + BATCH_LOG_ROW_LIMIT > logEvents.size) logEvents.size else i + BATCH_LOG_ROW_LIMIT)
            val putLogEventsRequest = PutLogEventsRequest()
                .withLogGroupName(logGroupName)
                .withLogStreamName(logStreamName)
                .withLogEvents(events)

            // A new stream has no token, so the request is sent without one.
            if (sequenceToken != null) {
              putLogEventsRequest.sequenceToken = sequenceToken
            }
            val client = awsCloudWatchLogsClient
            // With no client, i does not advance, so the same slice is tried again once per second
            // until the cycle limit.
            if (client != null) {
              val putLogEventsResult = client.putLogEvents(putLogEventsRequest)
              sequenceToken = putLogEventsResult.nextSequenceToken
              // Persists the progress after each batch, so a later failure does not cause these
              // events to be sent again on the next run.
              lastSentTimestamp = Date(events.last().timestamp)
              i += BATCH_LOG_ROW_LIMIT
              sentCount += events.size
              errorCountSinceLastSuccessfulPut = 0
              Log.v(AwsCloudWatchWorker::class.java.simpleName, "Sent ${events.size} logcat events to AWS. sequenceToken: $sequenceToken, lastSentTimestamp: ${fullDateFormat.format(lastSentTimestamp)}")
            }
            delay(BATCH_DELAY_MS)
            cycles++
          } while (i < logEvents.size && cycles < CYCLE_COUNT_LIMIT)
          else Log.v(AwsCloudWatchWorker::class.java.simpleName, "No logcat events found - nothing to send to AWS. sequenceToken: $sequenceToken, lastSentTimestamp: ${fullDateFormat.format(lastSentTimestamp)}")
          Log.d(AwsCloudWatchWorker::class.java.simpleName, "Sent $sentCount logcat events to AWS, lastSentTimestamp: ${fullDateFormat.format(lastSentTimestamp)}, UTCNow: ${fullDateFormat.format(Date())}")
          Result.success()
        }
      } catch (e : Exception) {
        // The failure count is incremented and persisted inside this message. A retry is reported
        // for token errors and for service errors the SDK marks as retryable.
        Log.e(AwsCloudWatchWorker::class.java.simpleName, "Exception caught while putting log records to AWS CloudWatch: sequenceToken: $sequenceToken, lastSentTimestamp: ${fullDateFormat.format(lastSentTimestamp)}error code: ${(e as? AmazonServiceException)?.errorCode}, errorCountSinceLastSuccessfulPut: ${++errorCountSinceLastSuccessfulPut}, $e, ${if (e is DataAlreadyAcceptedException || e is InvalidSequenceTokenException || (e as? AmazonServiceException)?.isRetryable == true) "Retrying..." else ""}")
        if (errorCountSinceLastSuccessfulPut > ERROR_COUNT_LIMIT) {
          logStreamName = setNewLogStream(deviceUid, logStreamNamePrefix, appContext)
        }
        // Both exceptions carry the token the old stream expects. It is stored so the retry can go
        // through, unless a new stream (which starts with no token) was just made above.
        val streamKept = errorCountSinceLastSuccessfulPut <= ERROR_COUNT_LIMIT
        // Token errors and retryable service errors are retried, and any other exception fails the
        // work.
        when (e) {
          is DataAlreadyAcceptedException -> { if (streamKept) sequenceToken = e.expectedSequenceToken; Result.retry() }
          is InvalidSequenceTokenException -> { if (streamKept) sequenceToken = e.expectedSequenceToken; Result.retry() }
          else -> if ((e as? AmazonServiceException)?.isRetryable == true) Result.retry()
          else Result.failure()
        }
      }
    }
  }
}
