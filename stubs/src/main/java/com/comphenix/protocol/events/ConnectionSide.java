// Stand-in for ProtocolLib: which way a packet listener listens.
package com.comphenix.protocol.events;

public enum ConnectionSide {

	/**
	 * ProtocolLib also has BOTH, which this stub lacks.
	 */
	SERVER_SIDE, CLIENT_SIDE
}
