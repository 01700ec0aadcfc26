/*
 * Declares no properties, so handlers tell this event apart only by its class.
 */
package com.tallerel.easytradegame.core.eventbus

class ExtraLogInRequestedEvent
