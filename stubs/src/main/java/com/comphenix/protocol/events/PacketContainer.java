// Stand-in for ProtocolLib: a packet's id and its string fields.
package com.comphenix.protocol.events;

public class PacketContainer {

	private final int id;
	private final String[] strings;

	public PacketContainer(int id, String... strings) {
		this.id = id;
		this.strings = strings;
	}

	public int getID() {
		return id;
	}

	public Strings getStrings() {
		return new Strings();
	}

	/**
	 * The packet's string fields, by index.
	 */
	public class Strings {

		public String read(int index) {
			return strings[index];
		}

		public void write(int index, String value) {
			strings[index] = value;
		}
	}
}
