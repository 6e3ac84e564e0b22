// Stand-in for the Minecraft server with the Bukkit API: it loads the plugin that plugin.yml names
// and plays the host's part from typed lines. It is no Minecraft server: players are names, and
// chat is text passed through ProtocolLib's listeners as chat packets (id 3).
package org.bukkit;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ConnectionSide;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

	private final PluginManager pluginManager = new PluginManager();
	private final CommandSender console = new Sender("CONSOLE", true);
	// Players join on their first line.
	private final Map<String, CommandSender> players = new LinkedHashMap<String, CommandSender>();
	private final File directory;
	private final PrintWriter out;
	private PluginDescriptionFile description;
	private JavaPlugin plugin;

	public Server(File directory, Writer out) {
		this.directory = directory;
		this.out = new PrintWriter(out, true);
	}

	public static void main(String[] args) throws Exception {
		new Server(new File("."), new OutputStreamWriter(System.out)).run(new InputStreamReader(System.in));
	}

	/**
	 * Loads and enables the plugin, then reads lines until "stop" or the end of the input:
	 * "NAME: TEXT" is chat or a /command from player NAME, any other line a console command.
	 */
	public void run(Reader input) throws Exception {
		try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(directory, "plugins" + File.separator + description.getName()));
		plugin.onLoad();
		plugin.onEnable();

		BufferedReader reader = new BufferedReader(input);
		String line;
		while ((line = reader.readLine()) != null && !line.trim().equals("stop")) {
			if (line.matches("\\w+: .*")) {
				int colon = line.indexOf(": ");
				chat(line.substring(0, colon), line.substring(colon + 2));
			} else if (!line.isBlank()) {
				command(console, line.trim());
			}
		}
		plugin.onDisable();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * Prints a line as the console shows it, without colour codes.
	 */
	public void print(String message) {
		out.println(message.replaceAll("\u00a7.", ""));
	}

	private void chat(String name, String text) {
		CommandSender player = players.computeIfAbsent(name, n -> new Sender(n, false));
		PacketEvent event = ProtocolLibrary.getProtocolManager().dispatch(ConnectionSide.CLIENT_SIDE, new PacketContainer(3, text));
		if (event.isCancelled()) {
			return;
		}
		text = event.getPacket().getStrings().read(0);
		if (text.startsWith("/")) {
			command(player, text.substring(1));
		} else {
			for (CommandSender receiver : players.values()) {
				receiver.sendMessage("<" + name + "> " + text);
			}
		}
	}

	private void command(CommandSender sender, String line) {
		String[] words = line.split(" ");
		// Only the command names under commands in plugin.yml are matched; this stub ignores
		// aliases, which Bukkit also accepts.
		for (String name : description.getCommands().keySet()) {
			if (name.equalsIgnoreCase(words[0])) {
				// The result of onCommand is dropped here, whereas Bukkit sends the command's
				// plugin.yml usage to the sender when it is false.
				plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
				return;
			}
		}
		sender.sendMessage("Unknown command: " + words[0]);
	}

	/**
	 * The console, which has every permission, or a player, who has none and gets each message as
	 * a chat packet sent through the listeners.
	 */
	private class Sender implements CommandSender {

		private final String name;
		private final boolean isConsole;

		Sender(String name, boolean isConsole) {
			this.name = name;
			this.isConsole = isConsole;
		}

		public void sendMessage(String message) {
			if (isConsole) {
				print(message);
				return;
			}
			PacketEvent event = ProtocolLibrary.getProtocolManager().dispatch(ConnectionSide.SERVER_SIDE, new PacketContainer(3, message));
			if (!event.isCancelled()) {
				print("[to " + name + "] " + event.getPacket().getStrings().read(0));
			}
		}

		public boolean hasPermission(String permission) {
			// Players fail every check in this stub, whereas in Bukkit ops pass by default.
			return isConsole;
		}

		public String getName() {
			return name;
		}
	}
}
