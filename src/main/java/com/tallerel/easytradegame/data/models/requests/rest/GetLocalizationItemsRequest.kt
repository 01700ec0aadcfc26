/*
 * Holds the culture code used to request localization items.
 */
package com.tallerel.easytradegame.data.models.requests.rest

data class GetLocalizationItemsRequest(val culture: String)
