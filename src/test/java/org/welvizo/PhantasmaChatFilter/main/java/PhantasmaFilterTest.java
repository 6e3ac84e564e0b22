/*
 * Runs the plugin end to end: each test starts a Server over a fresh temporary folder, feeds it
 * console lines and "NAME: TEXT" chat lines, and compares all printed text with shown(). Chat and
 * replies to players pass through the packet listeners, so a missing "[to NAME]" line means a
 * listener cancelled that packet. Some tests write config.yml before the start or read it back
 * afterwards.
 */
package org.welvizo.PhantasmaChatFilter.main.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ConnectionSide;
import com.comphenix.protocol.events.PacketContainer;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Each test starts the stand-in server with the plugin, as the README's start does, types lines
 * into it and compares what the console and the players are shown.
 */
class PhantasmaFilterTest {

	/**
	 * JUnit makes a new empty folder for each test, so no config.yml survives from one test to the
	 * next.
	 */
	@TempDir
	File dir;

	private String run(String... lines) throws Exception {
		StringWriter out = new StringWriter();
		// Returns after the input ends or reads "stop" and onDisable has run.
		new Server(dir, out).run(new StringReader(String.join("\n", lines)));
		return out.toString();
	}

	// What a run shows: these lines between the plugin's enable and disable.
	private static String shown(String... lines) {
		StringBuilder text = new StringBuilder("[PhantasmaFilter] Enabled successfully.\n");
		for (String line : lines) {
			text.append(line).append('\n');
		}
		return text.append("[PhantasmaFilter] Disabled.\n").toString();
	}

	private File data(String name) {
		return new File(dir, "plugins/PhantasmaFilter/" + name);
	}

	private Object saved(String section) throws Exception {
		Map<String, Object> config = new Yaml().load(Files.readString(data("config.yml").toPath()));
		return config.get(section);
	}

	// A config.yml edited by hand, which the next start uses.
	private void writeConfig(boolean enabledOnLoad) throws Exception {
		data("").mkdirs();
		// saveDefaultConfig keeps an existing config.yml, so the next start loads this one instead
		// of the bundled defaults.
		Files.writeString(data("config.yml").toPath(), "enabled-on-load: " + enabledOnLoad
				+ "\nlanguage-filter:\n  enabled: true\n  filtered-words: [darn, heck]\n  replacements: ['****']\n");
	}

	@Test
	void enableSavesTheLicenceAndDefaultConfig() throws Exception {
		assertEquals(shown(), run());
		assertEquals("PhantasmaFilter", Files.readString(data("LICENSE.txt").toPath()).substring(0, 15));
		assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(data("config.yml").toPath()));
	}

	@Test
	void stopRemovesThePacketListeners() throws Exception {
		assertEquals(shown(), run("pfilter blacklist add spam", "pfilter blacklist on", "stop", "Alex: spam"));
		// The manager is one static instance shared by the whole JVM, so a listener left after
		// onDisable would cancel this chat packet and would filter later tests too.
		assertFalse(ProtocolLibrary.getProtocolManager().dispatch(ConnectionSide.SERVER_SIDE, new PacketContainer(3, "spam")).isCancelled());
	}

	@Test
	void showsTheVersion() throws Exception {
		assertEquals(shown("pf: PhantasmaFilter Version: 1.0"), run("pfilter"));
	}

	/**
	 * Trace: spam 1 and spam 2 pass while filtering is off; after enabled on, the blacklist
	 * cancels spam 3, so it prints nothing.
	 */
	@Test
	void enabledOffAndOnRemoveAndAddTheFilters() throws Exception {
		// A list edited while filtering is off stays off until it is enabled again.
		assertEquals(shown("pf: PhantasmaFilter disabled.", "[to Alex] <Alex> spam 1", "[to Alex] <Alex> spam 2", "pf: PhantasmaFilter Enabled.",
				"pf: USAGE: /pfilter enabled on|off", "pf: USAGE: /pfilter enabled on|off"),
				run("pfilter blacklist add spam", "pfilter blacklist on", "pfilter enabled off", "Alex: spam 1", "pfilter blacklist add eggs", "Alex: spam 2",
						"pfilter enabled on", "Alex: spam 3", "pfilter enabled", "pfilter enabled maybe"));
	}

	@Test
	void whitelistCommandsEditTheConfigAndTheFilterFollows() throws Exception {
		// Bye is removed before Alex says it, so the whitelist drops bye and passes hi; once the
		// whitelist is off, bye passes, and the bare command prints both usage lines.
		assertEquals(shown("[to Alex] <Alex> hi", "[to Alex] <Alex> bye", "pf: USAGE: /pfilter whitelist add|remove <list item>", "pf: USAGE: /pfilter whitelist on|off"),
				run("pfilter whitelist on", "pfilter whitelist add hi", "pfilter whitelist add bye", "pfilter whitelist remove bye", "Alex: bye", "Alex: hi",
						"pfilter whitelist off", "Alex: bye", "pfilter whitelist"));
		assertEquals(Map.of("enabled", false, "list", List.of("hi")), saved("whitelist"));
	}

	@Test
	void blacklistCommandsEditTheConfigAndTheFilterFollows() throws Exception {
		assertEquals(shown("[to Alex] <Alex> ham", "[to Alex] <Alex> spam", "pf: USAGE: /pfilter blacklist add|remove <list item>", "pf: USAGE: /pfilter blacklist on|off"),
				run("pfilter blacklist on", "pfilter blacklist add spam", "pfilter blacklist add ham", "pfilter blacklist remove ham", "Alex: spam", "Alex: ham",
						"pfilter blacklist off", "Alex: spam", "pfilter blacklist wrong"));
		assertEquals(Map.of("enabled", false, "list", List.of("spam")), saved("blacklist"));
	}

	@Test
	void whitelistKeepsOnlyChatHoldingAnItemCaseSensitiveWithQuotesStripped() throws Exception {
		// Quotes are stripped from "hi"; Sam's HI is dropped because matching is case-sensitive,
		// while "this" contains hi and passes, reaching Sam first because Sam joined with the
		// dropped line.
		assertEquals(shown("[to Sam] <Alex> this", "[to Alex] <Alex> this"), run("pfilter whitelist add \"hi\"", "pfilter whitelist on", "Sam: HI", "Alex: this"));
	}

	@Test
	void blacklistDropsChatHoldingAnyItem() throws Exception {
		// Matching is by substring and case: spammer and ham and eggs are dropped, and Spam is
		// delivered.
		assertEquals(shown("[to Alex] <Alex> Spam"), run("pfilter blacklist add spam", "pfilter blacklist add eggs", "pfilter blacklist on", "Alex: spammer", "Alex: Spam", "Alex: ham and eggs"));
	}

	@Test
	void languageFilterReplacesEachFilteredWord() throws Exception {
		writeConfig(true);
		// Each of the three matches becomes ****, including both occurrences of darn.
		assertEquals(shown("[to Alex] <Alex> **** it, **** ****"), run("Alex: darn it, heck darn"));
	}

	@Test
	void refusesPlayersWithoutPermissionAndUnknownCommands() throws Exception {
		// Players hold no permission, so both slash commands are refused with a reply sent back to
		// Alex.
		assertEquals(shown("[to Alex] pf: You don't have permission for that command.", "[to Alex] pf: You don't have permission for that command.",
				"pf: Unknown pfilter command.", "pf: Unknown pfilter command. Too many arguments."),
				run("Alex: /pfilter enabled off", "Alex: /pfilter blacklist add x", "pfilter foo", "pfilter whitelist add x y"));
	}

	@Test
	void refusesToRepeatAStateOrRemoveAMissingItem() throws Exception {
		// Turning a list on prints nothing, so only the second blacklist on gets a reply.
		assertEquals(shown("pf: PhantasmaFilter already enabled.", "pf: Whitelist already disabled.", "pf: Blacklist already enabled.", "pf: spam not found in blacklist",
				"pf: hi not found in whitelist", "pf: PhantasmaFilter disabled.", "pf: PhantasmaFilter already disabled."),
				run("pfilter enabled on", "pfilter whitelist off", "pfilter blacklist on", "pfilter blacklist on", "pfilter blacklist remove spam",
						"pfilter whitelist remove hi", "pfilter enabled off", "pfilter enabled off"));
	}

	@Test
	void emptyWhitelistDropsEveryChatLine() throws Exception {
		// Slash commands pass the client-side listeners before the server runs them, so the empty
		// whitelist drops /pfilter too and it gets no reply.
		assertEquals(shown(), run("pfilter whitelist on", "Alex: hi", "Alex: /pfilter"));
	}

	@Test
	void filtersStayOffUntilEnabledWhenNotEnabledOnLoad() throws Exception {
		writeConfig(false);
		// With enabled-on-load false, the first darn passes untouched; enabled on then starts the
		// language filter.
		assertEquals(shown("[to Alex] <Alex> darn", "pf: PhantasmaFilter Enabled.", "[to Alex] <Alex> ****"), run("Alex: darn", "pfilter enabled on", "Alex: darn"));
	}
}
