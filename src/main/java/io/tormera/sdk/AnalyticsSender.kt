package io.tormera.sdk

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Decides when the collected events are flushed and posts them as JSON to the analytics endpoint.
 */
internal class AnalyticsSender(private val apiKey: String,
                  private val httpClient: HttpClient,
                  private val repository: EventRepository,
                  private val storage: EventStorage,
                  private val logger: Logger,
                  private val ioDispatcher: CoroutineDispatcher) : EventSender {

    /**
     *  Sends events to the server if the events list size reaches the limit provided in
     *  [FlushPolicy.batchSize] or
     *  the interval from the last event timestamp to the current time has passed the one provided
     *  in [FlushPolicy.intervalMinutes]
     */
    override suspend fun flushEvents(events: List<EventRecord>) {
        // The default policy applies when the snapshot, its config, its limits or its flush policy
        // is null.
        val flushPolicy = storage.snapshot()?.config()?.limits()?.flushPolicy() ?: FlushPolicy(30L, 20)
        // The threshold is inclusive, so reaching the batch size exactly is enough to flush.
        val isEventsSizeAboveLimit = events.size >= flushPolicy.batchSize

        // If events list is not empty
        val isOverTheIntervalFromLastEvent = if (events.isEmpty()) false else {
            // Get last event timestamp and add interval
            val lastEventTimestamp =
                DateParser.parse(events.last()
                    .timestamp).time + (flushPolicy.intervalMinutes * 60 * 1000)

            // Date of the last event plus the interval
            val dateFromLastEvent = Calendar.getInstance(Locale.ENGLISH).run {
                // The interval in minutes is converted to milliseconds; with 30 minutes, 1,800,000
                // ms is added to the timestamp of the last event in the list.
                timeInMillis = lastEventTimestamp
                time
            }

            // If current time is after that date
            Date().after(dateFromLastEvent)
        }

        // When neither condition holds, nothing is sent.
        if (isEventsSizeAboveLimit || isOverTheIntervalFromLastEvent) {
            // The network call runs on the IO dispatcher.
            withContext(ioDispatcher) {
                sendEvents(events)
            }
        }
    }

    /**
     * Sends the events to the analytics endpoint
     */
    private suspend fun sendEvents(events: List<EventRecord>): HttpResponse {
        // Each payload string is parsed back into a generic object so it is serialized as nested
        // JSON rather than as an escaped string. Locale.ROOT keeps the lowercasing of the event
        // type independent of the device locale.
        val analyticEvents = events.map { event ->
            AnalyticsEvent(
                id = event.id,
                eventType = event.eventType.toLowerCase(Locale.ROOT),
                timestamp = event.timestamp,
                sessionId = event.sessionId,
                cookieId = event.cookieId,
                payload = Gson().fromJson(event.payload, Any::class.java)
            )
        }

        val headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
                "apiKey" to apiKey
        )

        // The header map is passed as headers2 and headers is left empty.
        return JsonRequest(
            url = "https://api.prod.sdk-host.example/api/v1/analytics/",
            headers = emptyMap(),
            headers2 = headers,
            data = analyticEvents
        ).toRequest().let { request ->
            httpClient.send(request = request)
        }
    }

    class AnalyticsEvent(
            @SerializedName("id")
            private val id: String,
            @SerializedName("event_type")
            private val eventType: String,
            @SerializedName("timestamp")
            private val timestamp: String,
            @SerializedName("session_id")
            private val sessionId: String,
            @SerializedName("cookie_id")
            private val cookieId: String,
            @SerializedName("payload")
            private val payload: Any
    )
}
