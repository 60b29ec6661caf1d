/*
 * Stand-in for LiveEventBus's LiveEvent marker (io.github.jeremyliao live-event-bus-x is not served).
 */
package com.jeremyliao.liveeventbus.core;

public interface LiveEvent {
}
