// Stand-in for ProtocolLib: packet listeners are called in this order.
package com.comphenix.protocol.events;

public enum ListenerPriority {

	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
