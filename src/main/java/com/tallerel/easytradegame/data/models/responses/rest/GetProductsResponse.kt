/*
 * Products keyed by string, plus a Unix response time in milliseconds.
 */
package com.tallerel.easytradegame.data.models.responses.rest

import com.tallerel.easytradegame.data.models.Product

data class GetProductsResponse(
        val etgProducts: Map<String, Product>,
        val responseUnixtimeMs: Long
)
