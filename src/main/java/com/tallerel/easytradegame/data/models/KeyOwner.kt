/*
 * Lets a model give a key of any type through key().
 */
package com.tallerel.easytradegame.data.models

interface KeyOwner<Key> {
    fun key() : Key
}
