// Stand-in for ProtocolLib: keeps the packet listeners and passes the server's packets through them.
package com.comphenix.protocol;

import com.comphenix.protocol.events.ConnectionSide;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolManager {

	private final List<PacketAdapter> listeners = new ArrayList<PacketAdapter>();

	public void addPacketListener(PacketAdapter listener) {
		listeners.add(listener);
	}

	public void removePacketListeners(JavaPlugin plugin) {
		listeners.removeIf(listener -> listener.getPlugin() == plugin);
	}

	/**
	 * The server calls this for each packet that it sends (SERVER_SIDE) or receives (CLIENT_SIDE):
	 * the listeners of that side and packet id see it from the lowest priority to MONITOR.
	 */
	public PacketEvent dispatch(ConnectionSide side, PacketContainer packet) {
		PacketEvent event = new PacketEvent(packet);
		List<PacketAdapter> ordered = new ArrayList<PacketAdapter>(listeners);
		ordered.sort(Comparator.comparing(PacketAdapter::getPriority));
		for (PacketAdapter listener : ordered) {
			listener.handle(side, event);
		}
		return event;
	}
}
