/*
 * Holds no data, so subscribers react to the event type alone.
 */
package com.tallerel.easytradegame.core.eventbus

class LogInCompletedEvent
