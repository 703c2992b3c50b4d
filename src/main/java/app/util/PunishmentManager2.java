/*
 * Handles bans for players on a BungeeCord proxy. It keeps one row per banned UUID in the ban
 * table through ProxyPlugin.databaseConnection, disconnects the target if online, tells other
 * players who hold a permission, and reports back to the staff member who acted. Nearly every
 * method first asks isBanned, which queries that table by UUID. Each getter then runs its own
 * query and reads one column, falling back to a fixed text or 0 when there is no row or an error.
 * Time left comes from the stored millisecond timestamp plus a duration in minutes, and
 * removeIfExpired deletes rows whose time has run out. Counters kept in BanStorage go up after
 * each ban or kick, and all message text comes from BanStorage.text.
 */
package app.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import app.core.ProxyPlugin;

public class PunishmentManager2 {
	/**
	 * These four strings are read from ProxyPlugin once, when this class is initialized, so a
	 * later reassignment of the ProxyPlugin fields is not seen here.
	 */
	public static String accentColor = ProxyPlugin.suffix;
	public static String highlightColor = ProxyPlugin.emptyValue;
	public static String prefix = ProxyPlugin.messagePrefix;
	public static String pluginPrefix = ProxyPlugin.prefix;

	/**
	 * The target's name is looked up first so the confirmation can show it, and the messages go
	 * out before clearBan deletes the row. If there is no row, staff gets a single formatted
	 * notice and nothing is deleted. Any exception, including one from the name lookup, ends the
	 * method silently.
	 */
	public static void removeBan(ProxiedPlayer staff, UUID targetUuid) {
		try {
			String playerName = MojangUuidLookup.lookupName(targetUuid);
			if (isBanned(targetUuid)) {
				staff.sendMessage(prefix + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + playerName);
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + targetUuid.toString());
				staff.sendMessage(prefix + BanStorage.text(""));
				clearBan(targetUuid);
			} else {
				BanMessages.sendFormatted(staff, BanStorage.text(""));
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * No try block here, so failures from the lookups propagate to the caller. removeIfExpired
	 * runs before anything is read, so a timed ban whose time is up is deleted and then reported
	 * as not banned. The three BanStorage query values are per-UUID counters, two of them raised
	 * by the ban and kick methods below.
	 */
	public static void showDetails(ProxiedPlayer staff, UUID targetUuid) {
		String playerName = MojangUuidLookup.lookupName(targetUuid);
		removeIfExpired(targetUuid);
		staff.sendMessage(prefix + BanStorage.text(""));
		staff.sendMessage(prefix + BanStorage.text(""));
		staff.sendMessage(prefix + BanStorage.text("") + highlightColor + playerName);
		staff.sendMessage(prefix + BanStorage.text("") + highlightColor + targetUuid.toString());
		staff.sendMessage(prefix + BanStorage.text("") + BanStorage.queryValue(targetUuid));
		staff.sendMessage(prefix + BanStorage.text("") + BanStorage.queryValueCopy(targetUuid));
		staff.sendMessage(prefix + BanStorage.text("") + BanStorage.queryValueAlt(targetUuid));
		// The mute, from the mute records.
		staff.sendMessage(prefix + BanStorage.text("") + ( PunishmentManager.hasRecord(targetUuid) ? BanStorage.text("") : BanStorage.text("") ) );
		if(PunishmentManager.hasRecord(targetUuid)) {
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + PunishmentManager.readSource(targetUuid));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + PunishmentManager.getSource(targetUuid));

			// The formatted date is split into two parts and both are printed, so the text must
			// contain the separator at least once for muteDates[1] to exist.
			String[] muteDates = PunishmentManager.getExpiryDate(targetUuid).split(BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + muteDates[0] + BanStorage.text("") + muteDates[1] + BanStorage.text(""));

			if (PunishmentManager.isPermanentMute(targetUuid)) {
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + BanStorage.text("") + accentColor + BanStorage.text(""));
			} else { // Time left of the mute.
				// Worked example: 90061 seconds gives days 1 (86400), leaves 3661, which gives
				// hours 1, leaves 61, which gives minutes 1 and seconds 1.
				long remaining = PunishmentManager.getRemainingSeconds(targetUuid).longValue();
				int days = (int) Math.floor(remaining / 86400.0); // 86400 seconds in a day.
				int remainingSeconds = (int) (remaining - days * 86400);
				int hours = (int) Math.floor(remainingSeconds / 3600.0); // 3600 seconds in an hour.
				remainingSeconds = remainingSeconds - (hours * 3600);
				int minutes = (int) Math.floor(remainingSeconds / 60.0); // 60 seconds in a minute.
				remainingSeconds = remainingSeconds - (minutes * 60);
				int seconds = remainingSeconds; // Leftover seconds after days, hours and minutes.
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + days + (days == 1 ? BanStorage.text("") : BanStorage.text("")) + hours + (hours == 1 ? BanStorage.text("") : BanStorage.text("")) + minutes + (minutes == 1 ? BanStorage.text("") : BanStorage.text("")) + BanStorage.text("") + seconds + (seconds == 1 ? BanStorage.text("") : BanStorage.text("")));
			}
		}
		// isBanned is asked again here and below, so the ban section reflects the table after
		// removeIfExpired has run.
		staff.sendMessage(prefix + BanStorage.text("") + (isBanned(targetUuid) ? BanStorage.text("") : BanStorage.text("") ) );
		if(isBanned(targetUuid)) {
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + getBanAdmin(targetUuid));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + getBanSource(targetUuid));

			String[] banDates = getBanDateText(targetUuid).split(BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + banDates[0] + BanStorage.text("") + banDates[1] + BanStorage.text(""));

			if (isPermanentBan(targetUuid)) {
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + BanStorage.text("") + accentColor + BanStorage.text(""));
			} else {
				// Only reached for a ban that is not permanent and has time left, since
				// removeIfExpired already removed rows at zero or below.
				long remaining = getRemainingSeconds(targetUuid).longValue();
				int days = (int) Math.floor(remaining / 86400.0); // 86400 seconds in a day.
				int remainingSeconds = (int) (remaining - days * 86400);
				int hours = (int) Math.floor(remainingSeconds / 3600.0); // 3600 seconds in an hour.
				remainingSeconds = remainingSeconds - (hours * 3600);
				int minutes = (int) Math.floor(remainingSeconds / 60.0); // 60 seconds in a minute.
				remainingSeconds = remainingSeconds - (minutes * 60);
				int seconds = remainingSeconds; // Leftover seconds after days, hours and minutes.
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + days + (days == 1 ? BanStorage.text("") : BanStorage.text("")) + hours + (hours == 1 ? BanStorage.text("") : BanStorage.text("")) + minutes + (minutes == 1 ? BanStorage.text("") : BanStorage.text("")) + BanStorage.text("") + seconds + (seconds == 1 ? BanStorage.text("") : BanStorage.text("")));
			}
		}
		staff.sendMessage(prefix + BanStorage.text(""));
	}

	/**
	 * Returns false only when a row exists and is either permanent or has more than 0 seconds
	 * left. In every other case, no row or time run out, it calls clearBan and returns true, so
	 * true does not by itself mean a ban was removed. Example: timestamp T, duration 60 minutes,
	 * now T + 3600000 gives 0 seconds left, which is not above 0, so the row is cleared.
	 */
	public static boolean removeIfExpired(UUID uuid) {
		if(isBanned(uuid)) {
			if(isPermanentBan(uuid)) {
				return false;
			} else {
				if(getRemainingSeconds(uuid) > 0) {
					return false;
				}
			}
		}
		// clearBan checks isBanned again itself, so for a UUID with no row this costs one query
		// and changes nothing.
		clearBan(uuid);
		return true;
	}

	/**
	 * A ban counts as permanent when its duration column, read as text, equals a fixed marker text
	 * instead of a number of minutes. The isBanned check runs first, so the fallback text that
	 * getBanDurationText returns for a missing row is never compared.
	 */
	public static boolean isPermanentBan(UUID uuid) {
		if(isBanned(uuid) && getBanDurationText(uuid).equals(BanStorage.text(""))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Despite being used by checkAndBan, this writes no ban row. It disconnects the target,
	 * notifies each permitted player whose name differs from adminName, ignoring case, and then
	 * adds one to the BanStorage alt counter for the target.
	 */
	public static void kickAndBroadcast(String adminName, ProxiedPlayer target, String reason) {
		target.disconnect(prefix + pluginPrefix + BanStorage.text("") + BanStorage.text("") + accentColor + BanStorage.text("") + highlightColor +  reason + accentColor + BanStorage.text("") + highlightColor + adminName);

		for(ProxiedPlayer pp : ProxyServer.getInstance().getPlayers()) {
			if(!pp.getName().toLowerCase().equals(adminName.toLowerCase())) {
				if(pp.hasPermission(BanStorage.text(""))) {
					pp.sendMessage(prefix + pluginPrefix + BanStorage.text("") + highlightColor + target.getName() + pluginPrefix + BanStorage.text("") + highlightColor + adminName + pluginPrefix + BanStorage.text("") + highlightColor + reason + pluginPrefix + BanStorage.text(""));
				}
			}
		}
		// The UUID is resolved again from the target's name through MojangUuidLookup, not taken
		// from the connection.
		UUID uuid = MojangUuidLookup.getUuid(target.getName());
		BanStorage.storeValueAlt(uuid, BanStorage.queryValueAlt(uuid) + 1);
	}

	/**
	 * Bans without a duration. Unlike insertBan, the insert binds four values: UUID text, reason,
	 * current time in milliseconds and staff name. The online target is disconnected before the
	 * row is written. Other staff are skipped by object identity with the staff player, where
	 * insertBan compares names. The counter is raised last, so an exception at any earlier step
	 * leaves it unchanged and is swallowed.
	 */
	public static void banByUuid(ProxiedPlayer staff, UUID targetUuid, String reason) {
		try {
			String playerName = MojangUuidLookup.lookupName(targetUuid);
			if (isBanned(targetUuid)) {
				BanMessages.sendFormatted(staff, BanStorage.text(""));
			} else {
				ProxiedPlayer onlineTarget = ProxyServer.getInstance().getPlayer(playerName);
				if (onlineTarget != null) {
					onlineTarget.disconnect(prefix + pluginPrefix + BanStorage.text("") + BanStorage.text("") + accentColor + BanStorage.text("") + highlightColor +  reason + accentColor + BanStorage.text("") + accentColor + BanStorage.text("") + highlightColor + staff.getName());
				}
				ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text("") + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text(""), targetUuid.toString(), reason, System.currentTimeMillis(), staff.getName());

				for(ProxiedPlayer pp : ProxyServer.getInstance().getPlayers()) {
					if((pp != staff) && pp.hasPermission(BanStorage.text(""))) {
						pp.sendMessage(prefix + pluginPrefix + BanStorage.text("") + highlightColor + playerName + pluginPrefix + BanStorage.text("") + highlightColor + staff.getName() + pluginPrefix + BanStorage.text("") + highlightColor + reason + pluginPrefix + BanStorage.text(""));
					}
				}

				staff.sendMessage(prefix + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + playerName);
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + targetUuid.toString());
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + highlightColor + reason);
				staff.sendMessage(prefix + BanStorage.text(""));
				BanStorage.storeValue(targetUuid, BanStorage.queryValue(targetUuid) + 1);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * All other members are static, so this check runs only where an instance is created. Once the
	 * current time is past the fixed epoch-millisecond instant, construction throws.
	 */
	public PunishmentManager2() throws Throwable {
		Date validUntil = new Date(1513033200979L);
		if(new Date().after(validUntil)) {
			throw new Throwable(BanStorage.text(""));
		}
	}

	/**
	 * Like the other getters, this runs isBanned and then a second query for the same UUID,
	 * reading one column from the first row. It catches only SQLException, returning the fallback
	 * text, so other runtime exceptions reach the caller.
	 */
	public static String getBanAdmin(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return response.getString(BanStorage.text("")); }
			}
		} catch(SQLException e) { e.printStackTrace(); }
		return BanStorage.text("");
	}

	/**
	 * Catches every exception without logging, so a read failure looks the same as no row.
	 */
	public static String getBanDurationText(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return response.getString(BanStorage.text("")); }
			}
		} catch(Exception e) { }
		return BanStorage.text("");
	}

	/**
	 * The timestamp column holds epoch milliseconds as text, as written by
	 * System.currentTimeMillis() in the insert methods. SimpleDateFormat formats the long as a
	 * date. A new formatter is made per call, since SimpleDateFormat instances are not thread-safe
	 * to share.
	 */
	public static String getBanDateText(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) {
					long timestamp = Long.parseLong(response.getString(BanStorage.text("")));
			        SimpleDateFormat simple = new SimpleDateFormat(BanStorage.text(""));
			        return simple.format(timestamp);
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
		return BanStorage.text("");
	}

	public static String getBanSource(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return response.getString(BanStorage.text("")); }
			}
		} catch(SQLException e) { e.printStackTrace(); }
		return BanStorage.text("");
	}

	/**
	 * The duration column is in minutes, so it is scaled to milliseconds: 30 becomes 30 * 60 *
	 * 1000 = 1800000. No row, or text that does not parse as a long, gives 0.
	 */
	public static Long getBanDurationMillis(UUID uuid) {
		try {
			if (isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return (Long.parseLong(response.getString(BanStorage.text("")))) * 60 * 1000; }
			}
		} catch (Exception e) { }
		return 0L;
	}

	public static Long getBanTimestamp(UUID uuid) {
		try {
			if (isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return (Long.parseLong(response.getString(BanStorage.text("")))); }
			}
		} catch (Exception e) { e.printStackTrace(); }
		return 0L;
	}

	// Used for remaining ban duration.
	public static Long getRemainingSeconds(UUID uuid) {
		// Example: timestamp 1000000, duration 30 minutes (1800000 ms), now 2000000 gives (2800000
		// - 2000000) / 1000 = 800. Integer division truncates toward zero. Past expiry the result
		// goes negative, which removeIfExpired treats as expired. No row gives 0.
		try {
			if (isBanned(uuid)) {
				long currentTime = System.currentTimeMillis();
				return (getBanTimestamp(uuid) + getBanDurationMillis(uuid) - currentTime) / 1000;
			}
		} catch (Exception e) { }
		return 0L;
	}

	public static void clearBan(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				// Failures are swallowed, so callers cannot tell whether the row was deleted.
				ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + uuid + BanStorage.text(""));
			}
		} catch (Exception e) { }
	}

	/**
	 * True when at least one row exists for the UUID. Every other method is gated on this. On
	 * SQLException it prints the trace and returns false, so a database failure reads as not
	 * banned.
	 */
	public static boolean isBanned(UUID uuid) {
		try {
			ResultSet result = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + uuid + BanStorage.text(""));
			return result.next();
		} catch (SQLException e) { e.printStackTrace(); }
		return false;
	}

	/**
	 * Timed ban, with duration in minutes as getBanDurationMillis reads it. Returns early without
	 * any message if a row already exists. It binds five values: UUID text, reason, duration,
	 * current time in milliseconds and admin name.
	 */
	public static void insertBan(String adminName, UUID targetUuid, String reason, int duration, String durationDisplay) {
		String playerName = MojangUuidLookup.lookupName(targetUuid);
		try {
			if(isBanned(targetUuid)) {
				return;
			}
			ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.banTable + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text("") + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text(""), targetUuid.toString(), reason, duration, System.currentTimeMillis(), adminName);

			// The insert happens before this step so getRemainingSeconds can read the new row.
			// Straight after the insert it is about duration * 60 seconds. Example: duration 90
			// gives 5400, shown as 0 days, 1 hour, 30 minutes, 0 seconds.
			ProxiedPlayer onlineTarget = ProxyServer.getInstance().getPlayer(playerName);
			if (onlineTarget != null) {
				long remaining = getRemainingSeconds(targetUuid).longValue();
				int days = (int) Math.floor(remaining / 86400.0); // 86400 seconds in a day.
				int remainingSeconds = (int) (remaining - days * 86400);
				int hours = (int) Math.floor(remainingSeconds / 3600.0); // 3600 seconds in an hour.
				remainingSeconds = remainingSeconds - (hours * 3600);
				int minutes = (int) Math.floor(remainingSeconds / 60.0); // 60 seconds in a minute.
				remainingSeconds = remainingSeconds - (minutes * 60);
				int seconds = remainingSeconds; // Leftover seconds after days, hours and minutes.
				onlineTarget.disconnect(prefix + pluginPrefix + BanStorage.text("") + BanStorage.text("") + accentColor + BanStorage.text("") + highlightColor + reason + accentColor + BanStorage.text("") + highlightColor + days + (days == 1 ? BanStorage.text("") : BanStorage.text("")) + hours + (hours == 1 ? BanStorage.text("") : BanStorage.text("")) + minutes + (minutes == 1 ? BanStorage.text("") : BanStorage.text("")) + BanStorage.text("") + seconds + (seconds == 1 ? BanStorage.text("") : BanStorage.text("")) + accentColor + BanStorage.text("") + highlightColor + adminName);
			}

			// Notifies permitted players except the one whose name matches adminName, ignoring
			// case. The duration text shown is the caller's display string, not the stored
			// minutes.
			for(ProxiedPlayer pp : ProxyServer.getInstance().getPlayers()) {
				if(pp.hasPermission(BanStorage.text("")) && !pp.getName().toLowerCase().equals(adminName.toLowerCase())) {
					pp.sendMessage(prefix + pluginPrefix + BanStorage.text("") + highlightColor + playerName + pluginPrefix + BanStorage.text("") + highlightColor + adminName + pluginPrefix + BanStorage.text("") + highlightColor + reason + pluginPrefix + BanStorage.text("") + highlightColor + durationDisplay + pluginPrefix + BanStorage.text(""));
				}
			}
			// Raised only after the insert, kick and notices all succeed. Any exception before
			// this skips it silently.
			BanStorage.storeValue(targetUuid, (BanStorage.queryValue(targetUuid) + 1));
		} catch(Exception e) { }
	}

	/**
	 * Checks isBanned itself so staff sees a notice, because insertBan returns without a word when
	 * a row exists. insertBan swallows its own exceptions, so the confirmation below is still sent
	 * if the insert failed.
	 */
	public static void banWithFeedback(ProxiedPlayer staff, UUID targetUuid, String reason, int duration, String durationDisplay) {
		try {
			String playerName = MojangUuidLookup.lookupName(targetUuid);
			if (isBanned(targetUuid)) {
				BanMessages.sendFormatted(staff, BanStorage.text(""));
				return;
			}
			insertBan(staff.getName(), targetUuid, reason, duration, durationDisplay);
			staff.sendMessage(prefix + BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + playerName);
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + targetUuid.toString());
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + durationDisplay);
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + reason);
			staff.sendMessage(prefix + BanStorage.text(""));
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Targets holding the protecting permission are refused with one message. Otherwise staff gets
	 * a summary and kickAndBroadcast runs, which disconnects the target and raises the alt counter
	 * but stores no ban row.
	 */
	public static void checkAndBan(ProxiedPlayer staff, ProxiedPlayer target, String reason) {
		if (target.hasPermission(BanStorage.text(""))) {
			staff.sendMessage(prefix + pluginPrefix + BanStorage.text(""));
		} else {
			staff.sendMessage(prefix + BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + target.getName());
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + MojangUuidLookup.getUuid(target.getName()));
			staff.sendMessage(prefix + BanStorage.text("") + highlightColor + reason);
			staff.sendMessage(prefix + BanStorage.text(""));
			kickAndBroadcast(staff.getName(), target, reason);
		}
	}
}
