/*
 * Holds one tradable instrument's settings as an immutable record: both currencies with names,
 * open and close permissions, display flags, decimal precision, risk amount bounds, expiration
 * period, duration in seconds, categories and sort key.
 */
package com.tallerel.easytradegame.data.models

/**
 * As a data class, equals, hashCode and copy use all twenty-one properties, which are neither
 * defaulted nor validated.
 */
data class Product(
    val instrumentSymbol: String,
    val productName: String,
    val baseCurrency: String,
    val baseCurrencyName: String,
    val nonBaseCurrency: String,
    val nonBaseCurrencyName: String,
    val allowedToOpenTrade: Boolean,
    val allowedToCloseTrade: Boolean,
    val isVisibleToFront: Boolean,
    val isDefault: Boolean,
    val baseAmountDecimalDigits: Int,
    val fractionalPoints: Int,
    val fractionalSubstruct: Int,
    val units: Double,
    val minRiskAmountAbc: Double,
    val maxRiskAmountAbc: Double,
    val etgProductId: Int,
    val productExpirationPeriod: String,
    val durationSec: Int,
    val productCategories: List<String>,
    val sortKey: String)
