/*
 * Has no state, so subscribers identify this event by its type alone.
 */
package com.tallerel.easytradegame.core.eventbus

class DefaultLogInRequestedEvent
