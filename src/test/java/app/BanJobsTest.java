/*
 * Drives the ban, temporary ban, unban, record and kick commands, the login listener and the name
 * lookup through the harness, and checks what each one leaves behind. The commands are the
 * instances the harness built during onEnable. Each test seeds query rows in answers, keyed by the
 * asking method, then runs a command or fires a LoginEvent. It then reads the filled-in updates,
 * the texts each mocked player was sent, and the disconnects Mockito recorded. Each ban writes two
 * updates, the record and then the counter, so in these tests the records sit at the even indices.
 */
package app;

import static app.PluginHarness.answers;
import static app.PluginHarness.host;
import static app.PluginHarness.command;
import static app.PluginHarness.lines;
import static app.PluginHarness.player;
import static app.PluginHarness.texts;
import static app.PluginHarness.told;
import static app.PluginHarness.updates;
import static app.PluginHarness.uuidOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.commands.AdminWhisperCommand;
import app.commands.BanCommand;
import app.commands.BanHistoryCommand;
import app.commands.PrivateMessageCommand;
import app.commands.TellCommand;
import app.commands.TempBanCommand;
import app.commands.UnbanCommand;
import app.util.MojangUuidLookup;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Command;

/** The bans, the kick, the ban check at login and the name lookup, and the mute statements. Hidden strings are empty at run time, so the texts hold only the values. */
class BanJobsTest {
	/**
	 * Thirteen digits match the epoch-millisecond timestamp that each stored record carries
	 * between the reason and the admin name; a test cannot know its exact value.
	 */
	private static final String millis = "\\d{13}";

	@BeforeEach
	void reset() {
		// The harness state is static and shared by every test class, so it is cleared before each
		// test and nothing carries over.
		PluginHarness.reset();
	}

	@Test
	void permanentBanStoresItDisconnectsTheTargetTellsStaffAndCounts() {
		// Staff hold every permission, so Mod gets the staff notice, while Bystander holds none
		// and gets nothing.
		ProxiedPlayer admin = player("Admin", true), mod = player("Mod", true), bystander = player("Bystander", false), victim = player("Victim", false);
		UUID id = uuidOf("Victim");
		// The counter query answers 2, so the second update stores 3.
		answers.put("BanStorage.queryValue", 2);
		command(PrivateMessageCommand.class).execute(admin, new String[] {"Victim", "griefing", "twice"});
		assertEquals(2, updates.size());
		// The reason words are joined with the hidden separator, empty at run time, so "griefing"
		// and "twice" become "griefingtwice".
		assertTrue(updates.get(0).matches(id + "griefingtwice" + millis + "Admin"), updates.get(0));
		assertEquals(id + "3", updates.get(1));
		verify(victim).disconnect("griefingtwiceAdmin");
		// The notice names the target in lower case ("victim") but keeps the admin's name as
		// given.
		verify(mod).sendMessage("victimAdmingriefingtwice");
		assertEquals(List.of(), told(bystander));
	}

	@Test
	void banAndMuteReasonsWithQuotesReachTheStatementsAsParameters() {
		ProxiedPlayer admin = player("Admin", true);
		// Every reason holds an apostrophe; the last check fails if any of them reaches the
		// prepared SQL text instead of being bound with setObject.
		command(PrivateMessageCommand.class).execute(admin, new String[] {"Victim", "it's", "done"});
		command(TempBanCommand.class).execute(admin, new String[] {"Tempo", "2", "", "don't"});
		command(TellCommand.class).execute(admin, new String[] {"Chatty", "it's", "rude"});
		command(BanCommand.class).execute(admin, new String[] {"Loud", "3", "", "don't"});
		assertTrue(updates.get(0).matches(uuidOf("Victim") + "it'sdone" + millis + "Admin"), updates.get(0));
		// "2" weeks is stored as 2 × 7 × 24 × 60 = 20160 minutes.
		assertTrue(updates.get(2).matches(uuidOf("Tempo") + "don't20160" + millis + "Admin"), updates.get(2));
		assertTrue(updates.get(4).matches(uuidOf("Chatty") + "it'srude" + millis + "Admin"), updates.get(4));
		// Three weeks: 3 × 10080 = 30240 minutes.
		assertTrue(updates.get(6).matches(uuidOf("Loud") + "don't30240" + millis + "Admin"), updates.get(6));
		assertFalse(String.join("", texts).contains("'"), texts.toString());
	}

	@Test
	void banAfterADroppedConnectionReconnectsAndIsStored() {
		ProxiedPlayer admin = player("Admin", true), victim = player("Victim", false);
		List<Object> dropped = new ArrayList<>(List.of(new SQLException("Communications link failure")));
		// The first isBanned query throws the dropped-link SQLException and removes it from the
		// list. Every later query finds the list empty and gets no row, so the victim counts as
		// not banned.
		answers.put("PunishmentManager2.isBanned", (Supplier<Object>) () -> dropped.isEmpty() ? null : dropped.remove(0));
		command(PrivateMessageCommand.class).execute(admin, new String[] {"Victim", "x"});
		verify(victim).disconnect("xAdmin");
		// the failed query made the connection and its tables anew
		assertEquals(List.of("", "", ""), updates.subList(0, 3));
		assertTrue(updates.get(3).matches(uuidOf("Victim") + "x" + millis + "Admin"), updates.get(3));
	}

	@Test
	void temporaryBanStoresTheMinutes() {
		ProxiedPlayer admin = player("Admin", true), mod = player("Mod", true), victim = player("Tempo", false);
		UUID id = uuidOf("Tempo");
		// the unit that matches is the hidden one, empty at run time: the first branch, weeks
		command(TempBanCommand.class).execute(admin, new String[] {"Tempo", "2", "", "spam", "links"});
		// No counter row is answered, so the count starts from zero and the second update stores
		// 1.
		assertEquals(2, updates.size());
		assertTrue(updates.get(0).matches(id + "spamlinks20160" + millis + "Admin"), updates.get(0));
		assertEquals(id + "1", updates.get(1));
		verify(victim).disconnect(anyString());
		// The notice ends with the amount as typed, 2, not the converted minutes.
		verify(mod).sendMessage("tempoAdminspamlinks2");
	}

	@Test
	void unbanDeletesTheBan() {
		// Any non-null answer gives isBanned a row, so the empty string marks the player as banned
		// and the unban goes on to its delete. That delete binds only the UUID.
		answers.put("PunishmentManager2.isBanned", "");
		command(UnbanCommand.class).execute(player("Admin", true), new String[] {"Pardoned"});
		assertEquals(List.of(uuidOf("Pardoned").toString()), updates);
	}

	@Test
	void playerRecordTellsTheCounts() {
		ProxiedPlayer admin = player("Admin", true);
		// The three counters come from three asking methods, and the record shows them in that
		// order (3, 1, 2) after the lower-cased name and the UUID.
		answers.put("BanStorage.queryValue", 3);
		answers.put("BanStorage.queryValueCopy", 1);
		answers.put("BanStorage.queryValueAlt", 2);
		command(BanHistoryCommand.class).execute(admin, new String[] {"Recorded"});
		assertEquals(List.of("", "", "", "recorded", uuidOf("Recorded").toString(), "3", "1", "2", "", "", ""), told(admin));
		// Reading a record writes nothing.
		assertEquals(List.of(), updates);
	}

	@Test
	void playerRecordTellsATemporaryMute() {
		ProxiedPlayer admin = player("Admin", true);
		answers.put("PunishmentManager.hasRecord", "");
		// A non-empty value here makes the mute temporary, and the record then shows its source
		// text.
		answers.put("PunishmentManager.getReason", "5");
		answers.put("PunishmentManager.readSource", "spamming");
		command(BanHistoryCommand.class).execute(admin, new String[] {"Muted"});
		assertTrue(told(admin).contains("spamming"), told(admin).toString());
	}

	@Test
	void kickDisconnectsTellsStaffAndCounts() {
		ProxiedPlayer admin = player("Admin", true), mod = player("Mod", true), target = player("Kicked", false);
		// The kick counter goes from 4 to 5 in a single update; a kick writes no record.
		answers.put("BanStorage.queryValueAlt", 4);
		command(AdminWhisperCommand.class).execute(admin, new String[] {"Kicked", "bad", "words"});
		verify(target).disconnect("badwordsAdmin");
		verify(mod).sendMessage("KickedAdminbadwords");
		assertEquals(List.of(uuidOf("Kicked") + "5"), updates);
	}

	@Test
	void loginOfAPermanentlyBannedPlayerIsCancelledAndTheBanKept() {
		answers.put("PunishmentManager2.isBanned", "");
		// An empty duration text marks the ban as permanent, so no expiry is worked out and the
		// ban is neither deleted nor changed.
		answers.put("PunishmentManager2.getBanDurationText", "");
		answers.put("PunishmentManager2.getBanSource", "hacking");
		answers.put("PunishmentManager2.getBanAdmin", "Admin");
		LoginEvent event = login("Banned");
		assertTrue(event.isCancelled());
		assertTrue(event.getCancelReason().contains("hackingAdmin"), event.getCancelReason());
		assertEquals(List.of(), updates);
	}

	@Test
	void loginClearsAnExpiredTemporaryBanAndPasses() {
		String id = uuidOf("Expired").toString();
		// isBanned answers a row until the delete has stored this UUID and no row after that, so
		// the listener's second look finds the player free.
		answers.put("PunishmentManager2.isBanned", (Supplier<Object>) () -> updates.contains(id) ? null : "");
		answers.put("PunishmentManager2.getBanDurationText", "5");
		answers.put("PunishmentManager2.getBanDurationMillis", "5");
		// The ban began 600000 ms, ten minutes, ago; a five-minute ban ended five minutes earlier,
		// so the listener deletes it and lets the login pass.
		answers.put("PunishmentManager2.getBanTimestamp", System.currentTimeMillis() - 600000);
		LoginEvent event = login("Expired");
		assertEquals(List.of(id), updates);
		assertFalse(event.isCancelled());
	}

	@Test
	void loginDuringATemporaryBanIsCancelledWithTheTimeLeft() {
		answers.put("PunishmentManager2.isBanned", "");
		answers.put("PunishmentManager2.getBanDurationText", "60");
		answers.put("PunishmentManager2.getBanDurationMillis", "60");
		// A 60-minute ban lasts 3600000 ms; it started 30500 ms ago, so 3569500 ms remain, which
		// is 59 minutes and 29.5 seconds.
		answers.put("PunishmentManager2.getBanTimestamp", System.currentTimeMillis() - 30500);
		answers.put("PunishmentManager2.getBanSource", "spam");
		answers.put("PunishmentManager2.getBanAdmin", "Admin");
		LoginEvent event = login("Waiting");
		assertTrue(event.isCancelled());
		// 0 days, 0 hours, 59 minutes and some 29 seconds left
		assertTrue(event.getCancelReason().matches(".*spam0059[12]\\dAdmin.*"), event.getCancelReason());
		assertEquals(List.of(), updates);
	}

	@Test
	void lookupAnswersTheServiceUuidAndName() throws IOException {
		// uuidOf builds the same UUID the service answers: a name-based UUID of "OfflinePlayer:"
		// plus the lower-cased name.
		assertEquals(uuidOf("Somebody"), MojangUuidLookup.getUuid("Somebody"));
		// The profile of "ghost" is fetched from the service's URL before the reverse lookup is
		// asked for that name.
		new URL(System.getProperty("app.lookup.url") + "/users/profiles/minecraft/ghost").openStream().close();
		assertEquals("ghost", MojangUuidLookup.lookupName(uuidOf("ghost")));
		// A random UUID that no name produced gets null.
		assertNull(MojangUuidLookup.lookupName(UUID.randomUUID()));
	}

	@Test
	void banCommandsAnswerTheConsoleRefuseWithoutPermissionAndShowTheUsage() {
		CommandSender console = mock(CommandSender.class);
		ProxiedPlayer player = player("Nobody", false), admin = player("Admin", true);
		// Each of the five commands runs three times: as the console, as a player without
		// permission, and as staff with no arguments.
		for (Class<? extends Command> type : List.of(PrivateMessageCommand.class, TempBanCommand.class, UnbanCommand.class, BanHistoryCommand.class, AdminWhisperCommand.class)) {
			assertEquals(1, lines(command(type), console, "Victim", "1", "", "x"), type.getName());
			assertEquals(1, lines(command(type), player, "Victim", "1", "", "x"), type.getName());
			// the header line, then the usage (and the units, for the temporary ban)
			assertEquals(type == TempBanCommand.class ? 3 : 2, lines(command(type), admin), type.getName());
		}
		assertEquals(List.of(), updates);
	}

	@Test
	void selfTargetsAndBadDurationsBanNobody() {
		ProxiedPlayer admin = player("Admin", true), victim = player("Victim", false);
		// Self-targets are matched without regard to case: "admin" and "ADMIN" both name the
		// sender, and each gets the two-line refusal.
		assertEquals(2, lines(command(PrivateMessageCommand.class), admin, "admin", "x"));
		assertEquals(2, lines(command(TempBanCommand.class), admin, "ADMIN", "1", "", "x"));
		// "two" is not a number, so the amount is refused before any unit is looked at.
		assertEquals(2, lines(command(TempBanCommand.class), admin, "Victim", "two", "", "x"));
		// no unit matches: the usage and the units
		assertEquals(3, lines(command(TempBanCommand.class), admin, "Victim", "1", "days", "x"));
		verify(victim, never()).disconnect(anyString());
		assertEquals(List.of(), updates);
	}

	@Test
	void kickRefusesAnOfflineAndAProtectedPlayer() {
		ProxiedPlayer admin = player("Admin", true), mod = player("Mod", true);
		// An offline name and a staff target each get the same two-line refusal, and the staff
		// player is never disconnected.
		assertEquals(2, lines(command(AdminWhisperCommand.class), admin, "Offline", "x"));
		assertEquals(2, lines(command(AdminWhisperCommand.class), admin, "Mod", "x"));
		verify(mod, never()).disconnect(anyString());
		assertEquals(List.of(), updates);
	}

	@Test
	void banOfTheBannedAndUnbanOfTheUnbannedChangeNothing() {
		ProxiedPlayer admin = player("Admin", true), victim = player("Victim", false);
		// A row for isBanned makes the second ban a refusal.
		answers.put("PunishmentManager2.isBanned", "");
		assertEquals(2, lines(command(PrivateMessageCommand.class), admin, "Victim", "x"));
		verify(victim, never()).disconnect(anyString());
		// With answers cleared, isBanned finds no row, so the unban has nothing to delete and
		// refuses as well.
		answers.clear();
		assertEquals(2, lines(command(UnbanCommand.class), admin, "Victim"));
		assertEquals(List.of(), updates);
	}

	/**
	 * Fires a LoginEvent for a mocked pending connection with the given name, then returns it
	 * after the listeners have run. The completion callback does nothing.
	 */
	private static LoginEvent login(String name) {
		PendingConnection pending = mock(PendingConnection.class);
		when(pending.getName()).thenReturn(name);
		return host.getPluginManager().callEvent(new LoginEvent(pending, (result, error) -> { }));
	}
}
