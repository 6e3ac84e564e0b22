// Stand-in for ProtocolLib: a packet listener of a plugin, for one side and some packet ids.
package com.comphenix.protocol.events;

import java.util.Arrays;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class PacketAdapter {

	private final JavaPlugin plugin;
	private final ConnectionSide side;
	private final ListenerPriority priority;
	private final List<Integer> ids;

	public PacketAdapter(JavaPlugin plugin, ConnectionSide side, ListenerPriority priority, Integer... ids) {
		this.plugin = plugin;
		this.side = side;
		this.priority = priority;
		this.ids = Arrays.asList(ids);
	}

	/**
	 * Empty in this stub; ProtocolLib's PacketAdapter throws IllegalStateException from a handler
	 * that is called but not overridden.
	 */
	public void onPacketSending(PacketEvent event) {
	}

	public void onPacketReceiving(PacketEvent event) {
	}

	public JavaPlugin getPlugin() {
		return plugin;
	}

	public ListenerPriority getPriority() {
		return priority;
	}

	/**
	 * Hands the event on when this listener listens on that side for its packet id.
	 */
	public void handle(ConnectionSide side, PacketEvent event) {
		if (side != this.side || !ids.contains(event.getPacketID())) {
			return;
		}
		if (side == ConnectionSide.SERVER_SIDE) {
			onPacketSending(event);
		} else {
			onPacketReceiving(event);
		}
	}
}
