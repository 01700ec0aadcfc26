/*
 * Serves, per symbol, the spot rates of the last hour by joining a REST snapshot with aggregated
 * spots pushed over SignalR. Both inputs are handed to the executor, added to timestamp-ordered
 * sets and then merged into one posted set. The snapshot is requested each time the LiveData
 * becomes active, while the push subscription lasts only as long as the service is connected. No
 * value is emitted until REST spots have arrived.
 */
package com.tallerel.easytradegame.domain.spot

import android.content.Context
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.data.models.requests.push.AggregatedSpotSubRequest
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.LiveDataMapRepository
import com.tallerel.easytradegame.domain.SignalRLiveData
import java.util.Comparator
import java.util.TreeSet
import java.util.concurrent.Executor

class AggregatedSpotsRepository(
        private val restInterface: RESTInterface,
        private val context: Context,
        private val executor: Executor
) : LiveDataMapRepository<String, Set<Spot>>() {

    override fun newLiveData(key: String) =
            AggregatedSpotsLiveData(
                    key,
                    restInterface,
                    executor,
                    context
            )

    class AggregatedSpotsLiveData(
            private val symbol: String,
            private val restInterface: RESTInterface,
            private val executor: Executor,
            context: Context
    ) : SignalRLiveData<Set<Spot>>(context) {

        companion object {
            private const val AGGREGATION_PERIOD_SECS = 60
            /**
             * Orders by timestamp alone, so the TreeSets treat two spots with the same timestamp
             * as equal and keep whichever was added first.
             */
            private val spotsComparator = Comparator<Spot> { s1, s2 -> s1.timestamp().compareTo(s2.timestamp()) }
        }

        private val pushSpots: TreeSet<Spot> = TreeSet(spotsComparator)
        private val restSpots: TreeSet<Spot> = TreeSet(spotsComparator)

        init {
            addSource(
                    restInterface.spotsSource[symbol]
            ) { spots ->
                spots?.let {
                    executor.execute {
                        restSpots.addAll(spots)
                        merge()
                    }
                }
            }
        }

        override fun onActive() {
            super.onActive()
            // Each activation requests a fresh snapshot; the reply reaches restSpots through the
            // spotsSource added in init.
            restInterface.requestSnapshot(
                    symbol,
                    3600,
                    AGGREGATION_PERIOD_SECS
            )
        }

        override fun onServiceConnected(service: SignalRService) {
            val aggregatedSpotsFeed = service.aggregatedSpotsFeed
            aggregatedSpotsFeed.subscribe(
                    AggregatedSpotSubRequest(
                            symbol,
                            AGGREGATION_PERIOD_SECS
                    )
            )
            addSource(aggregatedSpotsFeed[symbol]) { aggregatedSpot ->
                aggregatedSpot?.let {
                    executor.execute {
                        // Push messages become a Spot built from their millisecond time and the
                        // rate narrowed to Float.
                        pushSpots.add(
                                Spot(
                                        aggregatedSpot.unixtimeMs,
                                        aggregatedSpot.aggregatedSpotRate.toFloat()
                                )
                        )
                        merge()
                    }
                }
            }
        }

        override fun onServiceDisconnected(service: SignalRService) {
            val aggregatedSpotsFeed = service.aggregatedSpotsFeed
            removeSource(aggregatedSpotsFeed[symbol])
            aggregatedSpotsFeed.unsubscribe(
                    AggregatedSpotSubRequest(
                            symbol,
                            AGGREGATION_PERIOD_SECS
                    )
            )
        }

        private fun merge() {
            var result: TreeSet<Spot>? = null
            if (restSpots.isNotEmpty()) {
                result = TreeSet(spotsComparator)
                result.addAll(restSpots)
                // REST spots go in first, so for a shared timestamp the snapshot value beats the
                // pushed one.
                result.addAll(pushSpots)

                // keep only spots within one hour of the latest one
                val maxTimeStampInMillis = result.last().timestamp()
                // E.g. with the latest spot at 10_000_000 ms, one at 6_300_000 (3_700_000 older)
                // is dropped, while one at 6_400_000, exactly 3_600_000 older, stays.
                result.removeAll { maxTimeStampInMillis - it.timestamp() > 3_600_000 }
            }
            // Posts null while no REST spots exist, even if push spots have arrived.
            postValue(result)
        }
    }

}
