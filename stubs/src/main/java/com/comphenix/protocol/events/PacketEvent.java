// Stand-in for ProtocolLib: a packet on its way past the listeners, which may change or cancel it.
package com.comphenix.protocol.events;

public class PacketEvent {

	private PacketContainer packet;
	private boolean cancelled = false;

	public PacketEvent(PacketContainer packet) {
		this.packet = packet;
	}

	public int getPacketID() {
		return packet.getID();
	}

	public PacketContainer getPacket() {
		return packet;
	}

	public void setPacket(PacketContainer packet) {
		this.packet = packet;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
