/*
 * Supplies, per product and Double key, a LiveData of open proposals paired with the spot that has
 * the same currentSpotId. The base repository obtains each one through newLiveData. While
 * connected, each OpenDealArgsLiveData subscribes to the open-proposal feed and also listens to
 * the product's current-spot LiveData. Both inputs go to the executor, which matches them using
 * two holding sets and posts each matched pair.
 */
package com.tallerel.easytradegame.domain.deal

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.OpenProposal
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.models.requests.push.OpenProposalSubRequest
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.domain.LiveDataMapRepository
import com.tallerel.easytradegame.domain.SignalRLiveData
import com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository
import java.util.concurrent.Executor

class OpenDealArgsRepository(
    private val currentSpotsRepository: CurrentSpotsRepository,
    private val context: Context,
    private val executor: Executor
) : LiveDataMapRepository<Pair<Product, Double>, Pair<OpenProposal, CurrentSpot>>() {

    /**
     * Wires in the spot LiveData for the key product's instrumentSymbol.
     */
    override fun newLiveData(key: Pair<Product, Double>) =
        OpenDealArgsLiveData(key, currentSpotsRepository[key.first.instrumentSymbol], context, executor)

    // Emits a proposal together with the spot that has the same currentSpotId,
    // holding back whichever of the two arrives first.
    class OpenDealArgsLiveData(
        private val key: Pair<Product, Double>,
        private val currentSpotLiveData: LiveData<CurrentSpot>,
        context: Context,
        private val executor: Executor
    ) : SignalRLiveData<Pair<OpenProposal, CurrentSpot>>(context) {

        // Items waiting for a partner with the same currentSpotId. They are read and changed only
        // inside executor tasks, so whether those tasks overlap depends on the executor supplied.
        private val unmergedSpots = HashSet<CurrentSpot>()
        private val unmergedProposals = HashSet<OpenProposal>()

        // Set in onServiceConnected. onServiceDisconnected reads it, so a disconnect without an
        // earlier connect throws UninitializedPropertyAccessException.
        private lateinit var openProposalSubRequest: OpenProposalSubRequest

        // A proposal is offered once, under the request id of its own subscription.
        override val keepsValueWhileInactive = false

        override fun onServiceConnected(service: SignalRService) {
            with(service.openProposalsFeed) {
                // A new request is built on every connection from the product's etgProductId and
                // the key's Double.
                openProposalSubRequest = OpenProposalSubRequest(
                    key.first.etgProductId,
                    key.second
                )
                subscribe(openProposalSubRequest)
                // Proposals are looked up by this request's id, so only replies to this
                // subscription arrive here.
                addSource(get(openProposalSubRequest.requestId)) { onNewProposal(it) }
                addSource(currentSpotLiveData) { onNewSpot(it) }
                Log.d(
                    javaClass.simpleName,
                    "SignalR onServiceConnected: openProposalsFeed subscribed " +
                            "for request ${openProposalSubRequest.requestId} " +
                            "and product ${key.first.instrumentSymbol}"
                )
            }
        }

        override fun onServiceDisconnected(service: SignalRService) {
            with(service.openProposalsFeed) {
                // Sources are removed before unsubscribing, the reverse of the connect order.
                removeSource(get(openProposalSubRequest.requestId))
                removeSource(currentSpotLiveData)
                unsubscribe(openProposalSubRequest)
                Log.d(
                    javaClass.simpleName,
                    "SignalR onServiceDisconnected: openProposalsFeed unsubscribed " +
                            "for request ${openProposalSubRequest.requestId} " +
                            "and product ${key.first.instrumentSymbol}"
                )
            }
        }

        private fun onNewProposal(proposal: OpenProposal?) {
            // Null emissions are dropped and never reach the holding sets.
            if (proposal == null) return
            executor.execute {
                // Example: a spot with currentSpotId 42 arrives first and waits in unmergedSpots.
                // A proposal with currentSpotId 42 then takes it out, and the pair is posted.
                val spot = unmergedSpots.find { it.currentSpotId == proposal.currentSpotId }
                if (spot != null) {
                    unmergedSpots.remove(spot)
                    postValue(proposal to spot)
                } else {
                    // Only the first match found is used. An item without a partner stays in its
                    // set until a matching item arrives.
                    unmergedProposals.add(proposal)
                }
            }
        }

        private fun onNewSpot(spot: CurrentSpot?) {
            if (spot == null) return
            executor.execute {
                // Mirror of onNewProposal: a spot claims a waiting proposal or waits for one
                // itself.
                val proposal = unmergedProposals.find { it.currentSpotId == spot.currentSpotId }
                if (proposal != null) {
                    unmergedProposals.remove(proposal)
                    postValue(proposal to spot)
                } else {
                    unmergedSpots.add(spot)
                }
            }
        }

    }

}
