/*
 * Filters packets with ID 3 through ProtocolLib adapters and controls that filtering from the
 * /pfilter command. onLoad fetches the protocol manager. onEnable writes the default files and,
 * when enabled-on-load is set, calls setListeners, which reads the whitelist, blacklist and
 * language-filter flags from config.yml to decide which adapters to add. Commands that change a
 * list or a list flag save config.yml, reload it, drop every adapter of this plugin and call
 * setListeners again, so the adapters follow the saved config while isEnabled is true. Each
 * adapter rereads its list from the live config on every packet.
 */
package org.welvizo.PhantasmaChatFilter.main.java;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ConnectionSide;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PhantasmaFilter extends JavaPlugin implements Listener {

	/**
	 * Set in onLoad, which Bukkit runs before onEnable, so onEnable and every command branch can
	 * call it.
	 */
	private ProtocolManager protocolManager;
	/**
	 * This tracks whether the enable command or enabled-on-load has registered the listeners, and
	 * it gates the on and off commands and setListeners().
	 */
	private static boolean isEnabled = false;
	/**
	 * Points at config.yml in the plugin's data folder; it is built in onEnable and is the save
	 * target of every command that changes the config.
	 */
	private File configFile = null;

	/**
	 * Dispatches on argument count: 0 shows the version, 1 prints usage, 2 toggles a flag and 3
	 * edits a list. Each recognized path replies and returns true. An exception, such as an
	 * IOException from saving, is printed and logged and false is returned, which makes Bukkit
	 * show the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		try {
			// The name is lowercased and trimmed before the comparison, so only pfilter is handled
			// here and any other command returns false.
			if (!cmd.getName().toLowerCase().trim().equals("pfilter")) {
				return false;
			}

			switch (args.length) {

			case 0:
				sender.sendMessage(ChatColor.BLUE + "pf: PhantasmaFilter Version: " + getDescription().getVersion());
				return true;

			case 1:
				// With one argument, every known subcommand only prints its usage, behind the same
				// permission node that the two-argument form checks.
				if (args[0].equalsIgnoreCase("enabled")) {
					// /pfilter enabled
					if (sender.hasPermission("PhantasmaFilter.control.enabled")) {
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter enabled on|off");
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "pf: You don't have permission for that command.");
						return true;
					}

				} else if (args[0].equalsIgnoreCase("whitelist")) {
					// /pfilter whitelist
					if (sender.hasPermission("PhantasmaFilter.control.lists")) {
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter whitelist add|remove <list item>");
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter whitelist on|off");
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "pf: You don't have permission for that command.");
						return true;
					}

				} else if (args[0].equalsIgnoreCase("blacklist")) {
					// /pfilter blacklist
					if (sender.hasPermission("PhantasmaFilter.control.lists")) {
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter blacklist add|remove <list item>");
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter blacklist on|off");
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "pf: You don't have permission for that command.");
						return true;
					}

				} else {
					sender.sendMessage(ChatColor.RED + "pf: Unknown pfilter command.");
					return true;
				}

			case 2:
				// /pfilter [enabled|whitelist|blacklist]
				if (args[0].equalsIgnoreCase("enabled")) {
					if (sender.hasPermission("PhantasmaFilter.control.enabled")) {
						if (args[1].equalsIgnoreCase("on")) {
							// /pfilter enabled on
							if (isEnabled) {
								sender.sendMessage(ChatColor.RED + "pf: PhantasmaFilter already enabled.");
								return true;
							} else {
								// The flag is set before setListeners, because setListeners
								// returns at once while isEnabled is false.
								isEnabled = true;
								setListeners();
								sender.sendMessage(ChatColor.RED + "pf: PhantasmaFilter Enabled.");
								return true;
							}

						} else if (args[1].equalsIgnoreCase("off")) {
							// /pfilter enabled off
							if (!isEnabled) {
								sender.sendMessage(ChatColor.RED + "pf: PhantasmaFilter already disabled.");
								return true;
							} else {
								// Removes every adapter this plugin registered but leaves the
								// config flags alone, so enabling again rebuilds the same set of
								// adapters.
								protocolManager.removePacketListeners(this);
								isEnabled = false;
								sender.sendMessage(ChatColor.YELLOW + "pf: PhantasmaFilter disabled.");
								return true;
							}

						} else {
							sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter enabled on|off");
							return true;
						}
					} else {
						sender.sendMessage(ChatColor.RED + "pf: You don't have permission for that command.");
						return true;
					}

					// /pfilter blacklist
				} else if (args[0].equalsIgnoreCase("blacklist")) {
					if (sender.hasPermission("PhantasmaFilter.control.lists")) {
						// Only on and off are accepted here; add and remove need a third argument
						// and are handled under three arguments.
						if (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off")) {

							if (args[1].equalsIgnoreCase("on")) {
								// /pfilter blacklist on
								if (!(getConfig().getBoolean("blacklist.enabled"))) {
									FileConfiguration conf = getConfig();
									conf.set("blacklist.enabled", true);
									conf.save(configFile);
									// Save first, then reload, so getConfig() reflects the file.
									// All of this plugin's packet listeners are then removed
									// before setListeners() re-adds them while filtering is enabled,
									// because setListeners() adds new adapters without checking for
									// existing ones and which adapters exist depends on the enabled
									// flags.
									reloadConfig();
									protocolManager.removePacketListeners(this);
									setListeners();
									// Success sends no confirmation to the sender, unlike the
									// enabled toggles.
									return true;
								} else {
									sender.sendMessage(ChatColor.RED + "pf: Blacklist already enabled.");
									return true;
								}
							} else if (args[1].equalsIgnoreCase("off")) {
								// /pfilter blacklist off
								if (getConfig().getBoolean("blacklist.enabled")) {
									// Same save, reload and re-register order as the on branch.
									// While isEnabled is false, setListeners adds nothing, so only
									// the saved file changes until filtering is enabled.
									FileConfiguration conf = getConfig();
									conf.set("blacklist.enabled", false);
									conf.save(configFile);
									reloadConfig();
									protocolManager.removePacketListeners(this);
									setListeners();
									return true;
								} else {
									sender.sendMessage(ChatColor.RED + "pf: Blacklist already disabled.");
									return true;
								}

							}

						} else {
							sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter blacklist add|remove <list item>");
							sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter blacklist on|off");
							return true;
						}
					} else {
						sender.sendMessage(ChatColor.RED + "pf: You don't have permission for that command.");
						return true;
					}

					// /pfilter whitelist
				} else if (args[0].equalsIgnoreCase("whitelist")) {
					if (sender.hasPermission("PhantasmaFilter.control.lists")) {
						if ((args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {

							if (args[1].equalsIgnoreCase("on")) {
								// /pfilter whitelist on
								if (!(getConfig().getBoolean("whitelist.enabled"))) {
									FileConfiguration conf = getConfig();
									conf.set("whitelist.enabled", true);
									conf.save(configFile);
									reloadConfig();
									protocolManager.removePacketListeners(this);
									setListeners();
									return true;
								} else {
									sender.sendMessage(ChatColor.RED + "pf: Whitelist already enabled.");
									return true;
								}
							} else if (args[1].equalsIgnoreCase("off")) {
								// /pfilter whitelist off
								if (getConfig().getBoolean("whitelist.enabled")) {
									FileConfiguration conf = getConfig();
									conf.set("whitelist.enabled", false);
									conf.save(configFile);
									reloadConfig();
									protocolManager.removePacketListeners(this);
									setListeners();
									return true;
								} else {
									sender.sendMessage(ChatColor.RED + "pf: Whitelist already disabled.");
									return true;
								}

							}

						} else {
							sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter whitelist add|remove <list item>");
							sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter whitelist on|off");
							return true;
						}

					} else {
						sender.sendMessage(ChatColor.RED + "pf: You don't have permission for that command.");
						return true;
					}
				} else {
					sender.sendMessage(ChatColor.RED + "pf: Unknown pfilter command.");
					return true;
				}

			// Exactly three arguments are needed, so an item is one word: /pfilter blacklist add
			// foo bar has four arguments and ends at the too-many-arguments message.
			case 3:
				// /pfilter blacklist
				if (args[0].equalsIgnoreCase("blacklist")) {
					if (!sender.hasPermission("PhantasmaFilter.control.lists")) {
						sender.sendMessage(ChatColor.RED + "pf: You don't have permission for that command.");
						return true;
					}
					if ((args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {

						if (args[1].equalsIgnoreCase("add")) {
							// /pfilter blacklist add
							FileConfiguration conf = getConfig();
							// The list is changed and written back with set. add appends without a
							// duplicate check, so adding foo twice stores foo twice.
							List<String> list = conf.getStringList("blacklist.list");
							list.add(args[2]);
							conf.set("blacklist.list", list);
							conf.save(configFile);
							reloadConfig();
							protocolManager.removePacketListeners(this);
							setListeners();
							return true;

						} else if (args[1].equalsIgnoreCase("remove")) {
							// /pfilter blacklist remove
							FileConfiguration conf = getConfig();
							List<String> list = conf.getStringList("blacklist.list");
							// contains and remove compare case-sensitively, and remove drops only
							// the first equal entry, so if an item was added twice, one copy stays
							// and keeps filtering.
							if (list.contains(args[2])) {
								list.remove(args[2]);
								conf.set("blacklist.list", list);
								conf.save(configFile);
								reloadConfig();
								protocolManager.removePacketListeners(this);
								setListeners();
								return true;
							} else {
								sender.sendMessage(ChatColor.RED + "pf: " + args[2] + " not found in blacklist");
								return true;
							}

						}

					} else {
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter blacklist add|remove <list item>");
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter blacklist on|off");
						return true;
					}

					// /pfilter whitelist
				} else if (args[0].equalsIgnoreCase("whitelist")) {
					if (!sender.hasPermission("PhantasmaFilter.control.lists")) {
						sender.sendMessage(ChatColor.RED + "pf: You don't have permission for that command.");
						return true;
					}
					if ((args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {

						if (args[1].equalsIgnoreCase("add")) {
							// /pfilter whitelist add
							FileConfiguration conf = getConfig();
							// Same append-save-reload-re-register sequence as the blacklist add
							// branch, applied to whitelist.list.
							List<String> list = conf.getStringList("whitelist.list");
							list.add(args[2]);
							conf.set("whitelist.list", list);
							conf.save(configFile);
							reloadConfig();
							protocolManager.removePacketListeners(this);
							setListeners();
							return true;

						} else if (args[1].equalsIgnoreCase("remove")) {
							// /pfilter whitelist remove
							FileConfiguration conf = getConfig();
							List<String> list = conf.getStringList("whitelist.list");

							if (list.contains(args[2])) {
								list.remove(args[2]);
								conf.set("whitelist.list", list);
								conf.save(configFile);
								reloadConfig();
								protocolManager.removePacketListeners(this);
								setListeners();
								return true;
							} else {
								sender.sendMessage(ChatColor.RED + "pf: " + args[2] + " not found in whitelist");
								return true;
							}

						}

					} else {
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter whitelist add|remove <list item>");
						sender.sendMessage(ChatColor.RED + "pf: USAGE: /pfilter whitelist on|off");
						return true;
					}

				} else {
					sender.sendMessage(ChatColor.RED + "pf: Unknown pfilter command.");
					return true;
				}
			}
			// All valid args were covered and returned.
			sender.sendMessage(ChatColor.RED + "pf: Unknown pfilter command. Too many arguments.");
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			getLogger().severe("Error issuing command " + cmd.getName() + " for " + sender.getName());
			return false;
		}
	}

	public void onDisable() {
		protocolManager.removePacketListeners(this);
		getLogger().info("Disabled.");
	}

	public void onEnable() {
		getServer().getPluginManager().registerEvents(this, this);

		try {
			// Set config file
			File defaultDir = this.getDataFolder().getCanonicalFile();
			if (!defaultDir.exists()) {
				defaultDir.mkdir();
				// saveResource is called with replace set to true in both branches, so LICENSE.txt
				// is overwritten on every enable.
				this.saveResource("LICENSE.txt", true);
			} else {
				this.saveResource("LICENSE.txt", true);
			}
			
			// Write config
			this.saveDefaultConfig();

			getLogger().info("Enabled successfully.");
			
			this.saveDefaultConfig();
			configFile = new File(defaultDir.getCanonicalPath() + File.separator + "config.yml");

			// enabled-on-load picks the starting state. When it is false, isEnabled is cleared, so
			// list commands only save the config until /pfilter enabled on.
			if (getConfig().getBoolean("enabled-on-load")) {
				isEnabled = true;
				setListeners();
			} else {
				isEnabled = false;
				protocolManager.removePacketListeners(this);
			}

	    
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	}

	public void onLoad() {
		// Runs before onEnable, so the manager is ready when onEnable may call setListeners.
		protocolManager = ProtocolLibrary.getProtocolManager();
	}
	
	/**
	 * Adds up to three adapters, one for each feature enabled in the live config. It never removes
	 * any, so callers remove first to avoid duplicates, and it adds nothing while isEnabled is
	 * false.
	 */
	private void setListeners() {
		if (!isEnabled) {
			return;
		}

		// Set whitelist.
		if (getConfig().getBoolean("whitelist.enabled")) {
			// Checks outgoing, server-side packets with ID 3 at HIGH priority; the blacklist
			// adapter registers at HIGHEST.
			protocolManager.addPacketListener(
					new PacketAdapter(this, ConnectionSide.SERVER_SIDE, ListenerPriority.HIGH, 3)
					{
						public void onPacketSending(PacketEvent event)
						{
							if (event.getPacketID() == 3)
							{
								PacketContainer packet = event.getPacket();
								String message = packet.getStrings().read(0);
								// The list is read from the live config on every packet, so it
								// reflects whatever the last reloadConfig loaded.
								List<?> list = getConfig().getList("whitelist.list");
								Iterator<String> it = (Iterator<String>) list.iterator();
								boolean hasWhitelistItem = false;
								
								while(it.hasNext())
								{
									String listItem = it.next();
									// Double quotes are removed from each item before matching, so
									// an item stored as "hello" matches the text hello.
									listItem = listItem.replace("\"", "");
									
									// Matching is a case-sensitive substring test: the item ok
									// passes the text okay, but not OK.
									if (message.contains(listItem))
									{
										hasWhitelistItem = true;
									}
								}
								
								// The packet is cancelled unless at least one item matched, so
								// with an empty whitelist every such packet is cancelled.
								if (!hasWhitelistItem)
								{
									event.setCancelled(true);
								}
							}
						}
					});
		}

		// Set blacklist.
		if (getConfig().getBoolean("blacklist.enabled")) {
			protocolManager.addPacketListener(
					new PacketAdapter(this, ConnectionSide.SERVER_SIDE, ListenerPriority.HIGHEST, 3)
					{
						public void onPacketSending(PacketEvent event)
						{
							if (event.getPacketID() == 3)
							{
								PacketContainer packet = event.getPacket();
								String message = packet.getStrings().read(0);
								List<?> list = getConfig().getList("blacklist.list");
								Iterator<String> it = (Iterator<String>) list.iterator();
								boolean hasBlacklistItem = false;
								
								while(it.hasNext())
								{
									String listItem = it.next();
									listItem = listItem.replace("\"", "");
									
									if (message.contains(listItem))
									{
										hasBlacklistItem = true;
									}
								}

								// Any single matching item cancels the packet; an empty blacklist
								// cancels nothing.
								if (hasBlacklistItem)
								{
									event.setCancelled(true);
								}
							}
						}
					});
		}

		// Set language filter
		if (getConfig().getBoolean("language-filter.enabled")) {
			// Handles incoming, client-side packets with ID 3 and rewrites their first string
			// instead of cancelling them. Unlike the list adapters, it does not strip quotes from
			// the words.
			protocolManager.addPacketListener(
					new PacketAdapter(this, ConnectionSide.CLIENT_SIDE, ListenerPriority.NORMAL, 3)
					{
						public void onPacketReceiving(PacketEvent event)
						{
							if (event.getPacketID() == 3)
							{
								
								PacketContainer packet = event.getPacket();
								String message = packet.getStrings().read(0);
								List<?> list = getConfig().getList("language-filter.filtered-words");
								Iterator<String> it = (Iterator<String>) list.iterator();
								
								while(it.hasNext())
								{
									String listItem = it.next();
									
									if (message.contains(listItem))
									{
										int listSize = getConfig().getStringList("language-filter.replacements").size();
										// Math.random() is below 1, so the index runs from 0 to
										// listSize minus 1. With two replacements, a draw of 0.7
										// gives 1.4, which truncates to index 1.
										int replacementIndex = (int)(Math.random() * listSize);
										// String.replace swaps every occurrence of this word for
										// the same chosen replacement. Later words are tested
										// against the already changed text, so a replacement that
										// contains a filtered word gets replaced in turn. With no
										// replacements the word is removed.
										message = message.replace(listItem, listSize == 0 ? "" : getConfig().getStringList("language-filter.replacements").get(replacementIndex));
									}
									
									// The string is written back after every word test, whether or
									// not it changed, so after the loop the packet holds the fully
									// filtered text.
									packet.getStrings().write(0, message);
									event.setPacket(packet);

								}
							}
						}
					});
		}
	}

}
