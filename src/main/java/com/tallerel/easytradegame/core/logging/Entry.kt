/*
 * Base type of the entries that Logger implementations accept.
 */
package com.tallerel.easytradegame.core.logging

abstract class Entry
