/*
 * Stores analytics event payloads and uploads them in batches. Each add or report call launches a
 * coroutine on workerScope that runs an optional pre-step, then checks connectivity, store size,
 * the batch threshold or timer permission, and the url before it sends. reportInProgress lets only
 * one send run at a time, while readyToReport is a one-shot permission that the resume timer sets
 * so a batch smaller than batchSize can go out. A successful send deletes the sent rows and
 * reports again, and a failure only frees the flag.
 */
package com.appodeal.ads.services.stack_analytics.event_service

import android.content.Context
import com.appodeal.ads.services.stack_analytics.DataProvider
import com.appodeal.ads.services.stack_analytics.EventSender
import com.appodeal.ads.services.stack_analytics.StackAnalyticsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * batchSize is both the count that triggers an immediate send and the most rows one request
 * carries; delayMillis is how long resume waits before allowing a smaller batch.
 */
internal class EventWorker(
    private val context: Context,
    eventStore: SQLiteEventStore,
    private val dataProvider: DataProvider,
    private val url: String?,
    private val batchSize: Long,
    private val delayMillis: Long,
    private val workerScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {

    private val eventStore: EventStore = eventStore
    private var reportJob: Job? = null
    /**
     * True from the moment a coroutine wins the compareAndSet until the check stops, the request
     * answers or is cancelled, or an exception is caught.
     */
    private val reportInProgress = AtomicBoolean(false)
    /**
     * Set once per resume timer and cleared by the first report that sends less than a full batch.
     */
    private val readyToReport = AtomicBoolean(false)

    fun pause() {
        StackAnalyticsService.log("Event", "pause", null)
        // Only the in-flight request is cancelled; its completion handler frees reportInProgress.
        reportJob?.cancel()
        reportJob = null
    }

    fun resume() {
        StackAnalyticsService.log("Event", "resume", null)
        reportJob?.cancel()
        reportJob = null
        // With delayMillis 30000, batchSize 50 and 3 stored events, the report after 30 s sees the
        // flag set and sends all 3.
        report {
            delay(delayMillis)
            StackAnalyticsService.log("Event", "report runnable", "run")
            readyToReport.compareAndSet(false, true)
        }
    }

    fun add(payload: EventPayload) {
        StackAnalyticsService.track("add")
        // The insert runs as the pre-step on workerScope, so the new event is counted by the size
        // check that follows.
        report {
            eventStore.add(payload)
        }
    }

    fun report(preExecute: suspend () -> Unit = {}) {
        StackAnalyticsService.track("report")
        workerScope.launch {
            // The pre-step runs even when a report is already in progress; only the send check is
            // skipped.
            preExecute()
            if (reportInProgress.compareAndSet(false, true)) {
                try {
                    tryReport()
                } catch (t: Throwable) {
                    // Frees the flag so an exception does not block every later report.
                    reportInProgress.set(false)
                    StackAnalyticsService.error(t)
                }
            }
        }
    }

    private fun tryReport() {
        val stopReason = if (!dataProvider.isOnline()) {
            "stopping: worker offline."
        } else {
            val storeSize = eventStore.size()
            if (storeSize <= 0) {
                "stopping: store is empty."
            } else if (storeSize < batchSize && readyToReport.compareAndSet(true, false).not()) {
                "stopping: batch size not reached or time hasn't passed."
            } else if (url.isNullOrEmpty()) {
                "stopping: url is null or empty."
            } else {
                val reportEvents = eventStore.getRequestEvents(batchSize)
                StackAnalyticsService.log(
                    "Event", "report",
                    "default report size: $batchSize, report size: ${reportEvents.size}, storeSize: $storeSize"
                )

                var answered = false
                reportJob = workerScope.launch {
                    val result = EventSender.Request(url, dataProvider).send(context, reportEvents)
                    // Tells the completion handler that the result branches below already freed
                    // the flag.
                    answered = true
                    result.onSuccess {
                        StackAnalyticsService.log("Event", "request", "onSuccess")
                        val ids = ArrayList<Long>(reportEvents.size).apply {
                            reportEvents.forEach { add(it.id) }
                        }
                        eventStore.remove(ids)
                        reportInProgress.compareAndSet(true, false)
                        // Sends the rest of the store at once if a full batch remains; a smaller
                        // remainder waits for the next timer permission.
                        report()
                    }
                    result.onFailure {
                        StackAnalyticsService.log("Event", "request", it.message)
                        reportInProgress.compareAndSet(true, false)
                    }
                }.apply {
                    // A request cancelled by pause or resume before its answer frees the flag
                    // here, or no report would run again.
                    invokeOnCompletion { if (it != null && !answered) reportInProgress.compareAndSet(true, false) }
                }
                StackAnalyticsService.track("request")
                // Skips the reset below, so the flag stays set until the request finishes or is
                // cancelled.
                return
            }
        }
        StackAnalyticsService.log("Event", "report", stopReason)
        // Every stop reason ends here and frees the flag.
        reportInProgress.compareAndSet(true, false)
    }
}
