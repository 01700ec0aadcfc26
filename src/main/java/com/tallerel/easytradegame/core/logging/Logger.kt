/*
 * Sink for entries; because T is contravariant, a Logger<Entry> can serve as a Logger<EntryImpl>.
 */
package com.tallerel.easytradegame.core.logging

interface Logger<in T : Entry> {

    fun log(entry: T)
}
