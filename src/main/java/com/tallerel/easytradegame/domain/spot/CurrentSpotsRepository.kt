/*
 * Gives a LiveData of the current spot for each symbol, fed only by SignalR: the symbol is
 * subscribed on the feed when the service connects and unsubscribed when it disconnects, with no
 * REST request and no executor.
 */
package com.tallerel.easytradegame.domain.spot

import android.content.Context
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.requests.push.CurrentSpotSubRequest
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.domain.LiveDataMapRepository
import com.tallerel.easytradegame.domain.SignalRLiveData

class CurrentSpotsRepository(
        private val context: Context
) : LiveDataMapRepository<String, CurrentSpot>() {

    override fun newLiveData(key: String) = CurrentSpotLiveData(key, context)

    class CurrentSpotLiveData(
            private val symbol: String,
            context: Context
    ) : SignalRLiveData<CurrentSpot>(context) {

        override fun onServiceConnected(service: SignalRService) {
            val currentSpotFeed = service.currentSpotsFeed
            currentSpotFeed.subscribe(
                    CurrentSpotSubRequest(
                            symbol
                    )
            )
            // Each update, null included, is set straight away with value, which LiveData allows
            // only on the main thread where source callbacks run.
            addSource(currentSpotFeed[symbol]) { currentSpot ->
                value = currentSpot
            }
        }

        override fun onServiceDisconnected(service: SignalRService) {
            val currentSpotFeed = service.currentSpotsFeed
            // Detaches from the symbol's feed entry before unsubscribing it.
            removeSource(currentSpotFeed[symbol])
            currentSpotFeed.unsubscribe(
                    CurrentSpotSubRequest(
                            symbol
                    )
            )
        }

    }

}
