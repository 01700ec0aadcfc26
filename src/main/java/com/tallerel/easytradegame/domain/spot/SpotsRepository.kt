/*
 * Merges, per string key, the aggregated spot history and the current spot from two other
 * repositories into one ordered set of spots. SpotsLiveData listens to both sources only while it
 * is active. Each change from either source schedules a rebuild on the executor, which then posts
 * the merged set back.
 */
package com.tallerel.easytradegame.domain.spot

import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.domain.LiveDataMapRepository
import java.util.concurrent.Executor

class SpotsRepository constructor(
    private val aggregatedSpotsRepository: AggregatedSpotsRepository,
    private val currentSpotsRepository: CurrentSpotsRepository,
    private val executor: Executor
) : LiveDataMapRepository<String, Set<Spot>>() {

    override fun newLiveData(key: String): SpotsLiveData {
        return SpotsLiveData(
            aggregatedSpotsRepository[key],
            currentSpotsRepository[key],
            executor
        )
    }

    class SpotsLiveData(
        private val aggregatedSpotsLiveData: LiveData<Set<Spot>>,
        private val currentSpotLiveData: LiveData<CurrentSpot>,
        private val executor: Executor
    ) : NullableLiveData<Set<Spot>>() {

        override fun onActive() {
            super.onActive()
            // Each callback pairs its own fresh value with the other source's latest value, so an
            // update from either side rebuilds the whole set.
            addSource(aggregatedSpotsLiveData) { onSpotsChanged(it, currentSpotLiveData.value) }
            addSource(currentSpotLiveData) { onSpotsChanged(aggregatedSpotsLiveData.value, it) }
        }

        /**
         * Sources are detached here and added again in onActive, so no rebuilds run while nothing
         * observes.
         */
        override fun onInactive() {
            removeSource(aggregatedSpotsLiveData)
            removeSource(currentSpotLiveData)
            super.onInactive()
        }

        private fun onSpotsChanged(aggregatedSpotsSet: Set<Spot>?, currentSpot: CurrentSpot?) {
            executor.execute {
                // Until both sources have a value, the result is null rather than a partial set.
                val spotsSet = if (aggregatedSpotsSet != null && currentSpot != null) {
                    linkedSetOf<Spot>().apply {
                        val filteredAggregatedSpotsList =
                            aggregatedSpotsSet.filter { it.timestamp < currentSpot.unixtimeMs }
                        addAll(filteredAggregatedSpotsList)
                        add(Spot(currentSpot.unixtimeMs, currentSpot.spotRateMid.toFloat()))
                    }
                } else {
                    null
                }
                // postValue may be called from any thread, which matters because this block runs
                // wherever the executor runs it.
                postValue(spotsSet)
            }
        }
    }

}
