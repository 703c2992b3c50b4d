/*
 * Drives the mute, temporary mute, unmute and report commands, and the chat, word-filter, cooldown
 * and kick listeners, through the shared harness. Commands are the instances from onEnable, and
 * chat goes through ChatEvents fired on the host's plugin manager. Tests seed query rows in
 * answers, then read updates, the texts sent to mocked players, and the event's message or cancel
 * flag. The violation counters and the cooldown map are static fields of the listener classes, so
 * tests check them directly.
 */
package app;

import static app.PluginHarness.answers;
import static app.PluginHarness.host;
import static app.PluginHarness.command;
import static app.PluginHarness.lines;
import static app.PluginHarness.player;
import static app.PluginHarness.told;
import static app.PluginHarness.updates;
import static app.PluginHarness.uuidOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.commands.BanCommand;
import app.commands.PrivateMessageCommand2;
import app.commands.ProfileCommand;
import app.commands.TellCommand;
import app.core.ProxyPlugin;
import chat.filter.ChatCooldownListener;
import chat.filter.ChatFilterListener;
import chat.filter.ChatWordFilter;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Command;

/** The mutes, the report and the chat listeners. Hidden strings are empty at run time, so the texts hold only the values. */
class ChatJobsTest {
	/**
	 * Matches the 13-digit epoch-millisecond timestamp inside each stored record.
	 */
	private static final String millis = "\\d{13}";

	@BeforeEach
	void reset() {
		// reset restores the word lists that onEnable filled, which is why they are emptied again
		// right after it.
		PluginHarness.reset();
		// the word lists hold hidden words, empty at run time, which every message contains
		ProxyPlugin.listenerNames.clear();
		ProxyPlugin.commandNames.clear();
	}

	@Test
	void permanentMuteStoresItTellsThePlayerAndStaffAndCounts() {
		ProxiedPlayer admin = player("Admin", true), mod = player("Mod", true), chatty = player("Chatty", false);
		UUID id = uuidOf("Chatty");
		// No counter row is answered, so the count starts from zero and stores 1.
		command(TellCommand.class).execute(admin, new String[] {"Chatty", "rude", "talk"});
		assertEquals(2, updates.size());
		assertTrue(updates.get(0).matches(id + "rudetalk" + millis + "Admin"), updates.get(0));
		assertEquals(id + "1", updates.get(1));
		assertTrue(told(chatty).containsAll(List.of("Admin", "rudetalk")), told(chatty).toString());
		verify(mod).sendMessage("chattyAdminrudetalk");
	}

	@Test
	void temporaryMuteStoresTheMinutes() {
		ProxiedPlayer admin = player("Admin", true), mod = player("Mod", true);
		UUID id = uuidOf("Loud");
		// the unit that matches is the hidden one, empty at run time: the first branch, weeks
		command(BanCommand.class).execute(admin, new String[] {"Loud", "3", "", "caps"});
		assertEquals(2, updates.size());
		// Three weeks: 3 × 7 × 24 × 60 = 30240 minutes. The staff notice ends with the amount as
		// typed, 3.
		assertTrue(updates.get(0).matches(id + "caps30240" + millis + "Admin"), updates.get(0));
		assertEquals(id + "1", updates.get(1));
		verify(mod).sendMessage("loudAdmincaps3");
	}

	@Test
	void unmuteDeletesTheMute() {
		// A row for hasRecord lets the unmute go on to its delete, which binds only the UUID.
		answers.put("PunishmentManager.hasRecord", "");
		command(ProfileCommand.class).execute(player("Admin", true), new String[] {"Quiet"});
		assertEquals(List.of(uuidOf("Quiet").toString()), updates);
	}

	@Test
	void reportTellsStaffTheTargetsServerOnceIn600Seconds() {
		ProxiedPlayer reporter = player("Reporter", false), mod = player("Mod", true);
		// Deep stubs let the chain getServer().getInfo().getName() answer "lobby" without building
		// each object in between.
		ProxiedPlayer target = mock(ProxiedPlayer.class, RETURNS_DEEP_STUBS);
		when(target.getName()).thenReturn("Target");
		when(target.hasPermission("")).thenReturn(true);
		when(target.getServer().getInfo().getName()).thenReturn("lobby");
		// Built without player(), so it is put online by hand.
		host.addPlayer(target);
		command(PrivateMessageCommand2.class).execute(reporter, new String[] {"Target", "is", "cheating"});
		// Mod gets five lines: two hidden lines, empty at run time, around reporter with target,
		// the reason words joined, and the target with its server.
		assertEquals(List.of("", "ReporterTarget", "ischeating", "Targetlobby", ""), told(mod));
		verify(target, never()).sendMessage(anyString());
		assertEquals(7, told(reporter).size());
		clearInvocations(mod, reporter);
		// A second report within the 600 seconds sends staff nothing and gives the reporter one
		// line.
		command(PrivateMessageCommand2.class).execute(reporter, new String[] {"Target", "again"});
		assertEquals(List.of(), told(mod));
		assertEquals(1, told(reporter).size());
	}

	@Test
	void permanentMuteCancelsChatAndStays() {
		ProxiedPlayer muted = player("Muted", false);
		answers.put("PunishmentManager.hasRecord", "");
		// An empty value marks the mute as permanent, so chat is cancelled, the muting admin is
		// named, and nothing is deleted.
		answers.put("PunishmentManager.getReason", "");
		answers.put("PunishmentManager.getSource", "Admin");
		ChatEvent event = chat(muted, "hello");
		assertTrue(event.isCancelled());
		assertTrue(told(muted).contains("Admin"), told(muted).toString());
		assertEquals(List.of(), updates);
	}

	@Test
	void temporaryMuteCancelsChatWithTheTimeLeftAndStays() {
		ProxiedPlayer muted = player("Hushed", false);
		answers.put("PunishmentManager.hasRecord", "");
		answers.put("PunishmentManager.getReason", "60");
		answers.put("PunishmentManager.getDurationMillis", "60");
		// 60 minutes is 3600000 ms; the mute started 30500 ms ago, so 3569500 ms remain, which is
		// 59 minutes and 29.5 seconds.
		answers.put("PunishmentManager.getMuteTimestamp", System.currentTimeMillis() - 30500);
		ChatEvent event = chat(muted, "hello");
		assertTrue(event.isCancelled());
		// 0 days, 0 hours, 59 minutes and some 29 seconds left
		assertTrue(told(muted).stream().anyMatch(text -> text.matches("0059[12]\\d")), told(muted).toString());
		assertEquals(List.of(), updates);
	}

	@Test
	void expiredMuteIsClearedAndChatPasses() {
		ProxiedPlayer player = player("Freed", false);
		String id = uuidOf("Freed").toString();
		// hasRecord answers a row until the delete has stored this UUID, then no row, so the
		// message is judged after the mute is cleared.
		answers.put("PunishmentManager.hasRecord", (Supplier<Object>) () -> updates.contains(id) ? null : "");
		answers.put("PunishmentManager.getReason", "5");
		answers.put("PunishmentManager.getDurationMillis", "5");
		// Ten minutes have passed against a five-minute mute.
		answers.put("PunishmentManager.getMuteTimestamp", System.currentTimeMillis() - 600000);
		ChatEvent event = chat(player, "hello");
		assertFalse(event.isCancelled());
		assertEquals(List.of(id), updates);
	}

	@Test
	void wordFilterMasksTellsStaffAndMutesForFiveMinutesOnTheThird() {
		// Puts a word in the first filter's list only.
		ProxyPlugin.listenerNames.add("darn");
		ProxiedPlayer potty = player("Potty", false), mod = player("Mod", true);
		UUID id = uuidOf("Potty");
		for (int offence = 1; offence <= 3; offence++) {
			ChatEvent event = chat(potty, "oh darn it");
			// Each offence masks the whole message to the hidden empty text. Only the third
			// offence writes anything: the mute record and then the counter.
			assertEquals("", event.getMessage());
			assertEquals(offence == 3 ? 2 : 0, updates.size());
		}
		assertTrue(told(mod).containsAll(List.of("Potty", "oh darn it")), told(mod).toString());
		// The filter's mute record holds the UUID, 5 minutes and the timestamp, with no admin
		// name.
		assertTrue(updates.get(0).matches(id + "5" + millis), updates.get(0));
		assertEquals(id + "1", updates.get(1));
		// The count is removed once the mute is written, so later offences start again from one.
		assertFalse(ChatFilterListener.violationCounts.containsKey("Potty"));
		// No mute row is answered, so the stored mute does not block, and a message without a
		// listed word passes unchanged.
		assertEquals("fine words", chat(potty, "fine words").getMessage());
	}

	@Test
	void secondWordFilterMasksTellsStaffAndMutesForThirtyMinutesOnTheThird() {
		ProxyPlugin.commandNames.add("heck");
		ProxiedPlayer potty = player("Heckler", false), mod = player("Mod", true);
		UUID id = uuidOf("Heckler");
		for (int offence = 1; offence <= 3; offence++) {
			assertEquals("", chat(potty, "what the heck").getMessage());
			assertEquals(offence == 3 ? 2 : 0, updates.size());
		}
		assertTrue(told(mod).containsAll(List.of("Heckler", "what the heck")), told(mod).toString());
		// The second filter mutes for 30 minutes rather than 5.
		assertTrue(updates.get(0).matches(id + "30" + millis), updates.get(0));
		assertEquals(id + "1", updates.get(1));
		assertFalse(ChatWordFilter.violationCounts.containsKey("Heckler"));
	}

	@Test
	void secondWordFilterLetsTheWordThroughAfterTheCommandPrefixAndStaffThrough() {
		ProxyPlugin.commandNames.add("heck");
		// A message that starts with the command prefix keeps the word, staff chat passes, and no
		// offence is counted for either.
		assertEquals("/heck on", chat(player("Commander", false), "/heck on").getMessage());
		assertEquals("what the heck", chat(player("Staff", true), "what the heck").getMessage());
		assertFalse(ChatWordFilter.violationCounts.containsKey("Commander"));
	}

	@Test
	void chatCooldownLetsEveryMessageThroughSinceItsExemptPrefixIsEmpty() {
		ProxiedPlayer player = player("Quick", false);
		// Two identical messages in a row both pass, and no time is kept for the player.
		assertFalse(chat(player, "one").isCancelled());
		assertFalse(chat(player, "one").isCancelled());
		assertFalse(ChatCooldownListener.lastMessageTimes.containsKey("Quick"));
	}

	@Test
	void backendKickReasonIsSetFromTheMessageParts() {
		// A spy, so the call to setKickReason can be verified; the original reason is read before
		// the listener runs.
		ServerKickEvent event = spy(new ServerKickEvent(player("Kicked", false), mock(ServerInfo.class), new BaseComponent[] {new TextComponent("Server closed")}, null, ServerKickEvent.State.CONNECTED));
		String original = event.getKickReason();
		host.getPluginManager().callEvent(event);
		// The expected reason is the original text wrapped in the plug-in's message prefix, prefix
		// and empty value in front, and its suffix after.
		verify(event).setKickReason(ProxyPlugin.messagePrefix + ProxyPlugin.prefix + ProxyPlugin.emptyValue + original + ProxyPlugin.suffix);
	}

	@Test
	void muteCommandsAnswerTheConsoleRefuseWithoutPermissionAndShowTheUsage() {
		CommandSender console = mock(CommandSender.class);
		ProxiedPlayer player = player("Nobody", false), admin = player("Admin", true);
		for (Class<? extends Command> type : List.of(TellCommand.class, BanCommand.class, ProfileCommand.class)) {
			assertEquals(1, lines(command(type), console, "Victim", "1", "", "x"), type.getName());
			assertEquals(1, lines(command(type), player, "Victim", "1", "", "x"), type.getName());
			// the header line, then the usage (and the units, for the temporary mute)
			assertEquals(type == BanCommand.class ? 3 : 2, lines(command(type), admin), type.getName());
		}
		// The report answers the console, and a player with no arguments, with one line each.
		assertEquals(1, lines(command(PrivateMessageCommand2.class), console, "Victim", "x"));
		assertEquals(1, lines(command(PrivateMessageCommand2.class), player));
		assertEquals(List.of(), updates);
	}

	@Test
	void badDurationsMutesOfTheMutedAndUnmutesOfTheUnmutedChangeNothing() {
		ProxiedPlayer admin = player("Admin", true);
		assertEquals(2, lines(command(BanCommand.class), admin, "Victim", "two", "", "x"));
		// No unit matches "days", so the reply is the usage and the list of units: three lines.
		assertEquals(3, lines(command(BanCommand.class), admin, "Victim", "1", "days", "x"));
		// With no mute row, the unmute refuses in two lines.
		assertEquals(2, lines(command(ProfileCommand.class), admin, "Victim"));
		// A row for hasRecord makes both mute commands refuse a player who is already muted.
		answers.put("PunishmentManager.hasRecord", "");
		assertEquals(2, lines(command(TellCommand.class), admin, "Victim", "x"));
		assertEquals(2, lines(command(BanCommand.class), admin, "Victim", "1", "", "x"));
		assertEquals(List.of(), updates);
	}

	@Test
	void reportRefusesAnOfflineTargetAndOneself() {
		ProxiedPlayer reporter = player("Teller", false), mod = player("Mod", true);
		assertEquals(1, lines(command(PrivateMessageCommand2.class), reporter, "Offline", "x"));
		// Reporting oneself is matched without regard to case, and staff get nothing from either
		// refusal.
		assertEquals(1, lines(command(PrivateMessageCommand2.class), reporter, "teller", "x"));
		assertEquals(List.of(), told(mod));
	}

	private static ChatEvent chat(ProxiedPlayer player, String message) {
		// Fires a ChatEvent from the player through the host's plugin manager and returns it after
		// the listeners have run, so callers can read its message and its cancel flag.
		return host.getPluginManager().callEvent(new ChatEvent(player, mock(Connection.class), message));
	}
}
