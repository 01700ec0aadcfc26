/*
 * Carries no fields, so subscribers identify this event by its class alone.
 */
package com.tallerel.easytradegame.core.eventbus

class ConnectionRestoredEvent
