// Stand-in for the Bukkit API: the chat colours that the plugin uses.
package org.bukkit;

public enum ChatColor {

	BLUE('9'), RED('c'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	/**
	 * The colour code that the client reads in chat text.
	 */
	public String toString() {
		return "\u00a7" + code;
	}
}
