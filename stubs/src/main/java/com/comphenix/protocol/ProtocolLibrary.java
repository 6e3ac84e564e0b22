// Stand-in for ProtocolLib: hands out the one packet manager of the server.
package com.comphenix.protocol;

public class ProtocolLibrary {

	private static final ProtocolManager protocolManager = new ProtocolManager();

	public static ProtocolManager getProtocolManager() {
		return protocolManager;
	}
}
