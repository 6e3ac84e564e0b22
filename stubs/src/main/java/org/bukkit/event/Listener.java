// Stand-in for the Bukkit API: marks a class that handles server events.
package org.bukkit.event;

public interface Listener {
}
