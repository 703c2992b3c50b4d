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
	public static String h = ProxyPlugin.suffix;
	public static String s = ProxyPlugin.emptyValue;
	public static String prefix = ProxyPlugin.messagePrefix;
	public static String ps = ProxyPlugin.prefix;

	public static void removeBan(ProxiedPlayer staff, UUID targetUuid) {
		try {
			String playerName = MojangUuidLookup.lookupName(targetUuid);
			if (isBanned(targetUuid)) {
				staff.sendMessage(prefix + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + s + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + s + playerName);
				staff.sendMessage(prefix + BanStorage.text("") + s + targetUuid.toString());
				staff.sendMessage(prefix + BanStorage.text(""));
				clearBan(targetUuid);
			} else {
				BanMessages.sendFormatted(staff, BanStorage.text(""));
			}
		} catch (Exception e) {
			return;
		}
	}

	public static void showDetails(ProxiedPlayer staff, UUID targetUuid) {
		String playerName = MojangUuidLookup.lookupName(targetUuid);
		removeIfExpired(targetUuid);
		staff.sendMessage(prefix + BanStorage.text(""));
		staff.sendMessage(prefix + BanStorage.text(""));
		staff.sendMessage(prefix + BanStorage.text("") + s + playerName);
		staff.sendMessage(prefix + BanStorage.text("") + s + targetUuid.toString());
		staff.sendMessage(prefix + BanStorage.text("") + BanStorage.queryValue(targetUuid));
		staff.sendMessage(prefix + BanStorage.text("") + BanStorage.queryValueCopy(targetUuid));
		staff.sendMessage(prefix + BanStorage.text("") + BanStorage.queryValueAlt(targetUuid));
		// Details from the exile punishment records.
		staff.sendMessage(prefix + BanStorage.text("") + ( PunishmentManager.hasRecord(targetUuid) ? BanStorage.text("") : BanStorage.text("") ) );
		if(PunishmentManager.hasRecord(targetUuid)) {
			staff.sendMessage(prefix + BanStorage.text("") + s + PunishmentManager.readSource(targetUuid));
			staff.sendMessage(prefix + BanStorage.text("") + s + PunishmentManager.getSource(targetUuid));

			String[] expira = PunishmentManager.getExpiryDate(targetUuid).split(BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + s + expira[0] + BanStorage.text("") + expira[1] + BanStorage.text(""));

			if (PunishmentManager.isTypeMatching(targetUuid)) {
				staff.sendMessage(prefix + BanStorage.text("") + s + BanStorage.text("") + h + BanStorage.text(""));
			} else { // Remaining ban duration of exile punishment.
				long remaining = PunishmentManager.getRemainingSeconds(targetUuid).longValue();
				int days = (int) Math.floor(remaining / 86400.0); // 86400 seconds in a day.
				int remainingSeconds = (int) (remaining - days * 86400);
				int hours = (int) Math.floor(remainingSeconds / 3600.0); // 3600 seconds in an hour.
				remainingSeconds = remainingSeconds - (hours * 3600);
				int minutes = (int) Math.floor(remainingSeconds / 60.0); // 60 seconds in a minute.
				remainingSeconds = remainingSeconds - (minutes * 60);
				int seconds = remainingSeconds; // Leftover seconds after days, hours and minutes.
				staff.sendMessage(prefix + BanStorage.text("") + s + days + (days == 1 ? BanStorage.text("") : BanStorage.text("")) + hours + (hours == 1 ? BanStorage.text("") : BanStorage.text("")) + minutes + (minutes == 1 ? BanStorage.text("") : BanStorage.text("")) + BanStorage.text("") + seconds + (seconds == 1 ? BanStorage.text("") : BanStorage.text("")));
			}
		}
		staff.sendMessage(prefix + BanStorage.text("") + (isBanned(targetUuid) ? BanStorage.text("") : BanStorage.text("") ) );
		if(isBanned(targetUuid)) {
			staff.sendMessage(prefix + BanStorage.text("") + s + getBanAdmin(targetUuid));
			staff.sendMessage(prefix + BanStorage.text("") + s + getBanSource(targetUuid));

			String[] banDates = getBanDateText(targetUuid).split(BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + s + banDates[0] + BanStorage.text("") + banDates[1] + BanStorage.text(""));

			if (isPermanentBan(targetUuid)) {
				staff.sendMessage(prefix + BanStorage.text("") + s + BanStorage.text("") + h + BanStorage.text(""));
			} else {
				long remaining = getRemainingSeconds(targetUuid).longValue();
				int days = (int) Math.floor(remaining / 86400.0); // 86400 seconds in a day.
				int remainingSeconds = (int) (remaining - days * 86400);
				int hours = (int) Math.floor(remainingSeconds / 3600.0); // 3600 seconds in an hour.
				remainingSeconds = remainingSeconds - (hours * 3600);
				int minutes = (int) Math.floor(remainingSeconds / 60.0); // 60 seconds in a minute.
				remainingSeconds = remainingSeconds - (minutes * 60);
				int seconds = remainingSeconds; // Leftover seconds after days, hours and minutes.
				staff.sendMessage(prefix + BanStorage.text("") + s + days + (days == 1 ? BanStorage.text("") : BanStorage.text("")) + hours + (hours == 1 ? BanStorage.text("") : BanStorage.text("")) + minutes + (minutes == 1 ? BanStorage.text("") : BanStorage.text("")) + BanStorage.text("") + seconds + (seconds == 1 ? BanStorage.text("") : BanStorage.text("")));
			}
		}
		staff.sendMessage(prefix + BanStorage.text(""));
	}

	public static boolean removeIfExpired(UUID uuid) {
		if(isBanned(uuid)) {
			if(isPermanentBan(uuid) == true) {
				return false;
			} else {
				if(getRemainingSeconds(uuid) > 0) {
					return false;
				}
			}
		}
		clearBan(uuid);
		return true;
	}

	public static boolean isPermanentBan(UUID uuid) {
		if(isBanned(uuid) && getBanDurationText(uuid).equals(BanStorage.text(""))) {
			return true;
		} else {
			return false;
		}
	}

	public static void kickAndBroadcast(String adminName, ProxiedPlayer target, String reason) {
		target.disconnect(prefix + ps + BanStorage.text("") + BanStorage.text("") + h + BanStorage.text("") + s +  reason + h + BanStorage.text("") + s + adminName);

		for(ProxiedPlayer pp : ProxyServer.getInstance().getPlayers()) {
			if(!pp.getName().toLowerCase().equals(adminName.toLowerCase())) {
				if(pp.hasPermission(BanStorage.text(""))) {
					pp.sendMessage(prefix + ps + BanStorage.text("") + s + target.getName() + ps + BanStorage.text("") + s + adminName + ps + BanStorage.text("") + s + reason + ps + BanStorage.text(""));
				}
			}
		}
		UUID uuid = MojangUuidLookup.getUuid(target.getName());
		BanStorage.storeValueAlt(uuid, BanStorage.queryValueAlt(uuid) + 1);
	}

	public static void banByUuid(ProxiedPlayer staff, UUID targetUuid, String reason) {
		try {
			String playerName = MojangUuidLookup.lookupName(targetUuid);
			if (isBanned(targetUuid)) {
				BanMessages.sendFormatted(staff, BanStorage.text(""));
			} else {
				ProxiedPlayer onlineTarget = ProxyServer.getInstance().getPlayer(playerName);
				if (onlineTarget != null) {
					onlineTarget.disconnect(prefix + ps + BanStorage.text("") + BanStorage.text("") + h + BanStorage.text("") + s +  reason + h + BanStorage.text("") + h + BanStorage.text("") + s + staff.getName());
				}
				ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text("") + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text(""), targetUuid.toString(), reason, System.currentTimeMillis(), staff.getName());

				for(ProxiedPlayer pp : ProxyServer.getInstance().getPlayers()) {
					if((pp != staff) && pp.hasPermission(BanStorage.text(""))) {
						pp.sendMessage(prefix + ps + BanStorage.text("") + s + playerName + ps + BanStorage.text("") + s + staff.getName() + ps + BanStorage.text("") + s + reason + ps + BanStorage.text(""));
					}
				}

				staff.sendMessage(prefix + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + s + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + s + playerName);
				staff.sendMessage(prefix + BanStorage.text("") + s + targetUuid.toString());
				staff.sendMessage(prefix + BanStorage.text("") + s + BanStorage.text(""));
				staff.sendMessage(prefix + BanStorage.text("") + s + reason);
				staff.sendMessage(prefix + BanStorage.text(""));
				BanStorage.storeValue(targetUuid, BanStorage.queryValue(targetUuid) + 1);
			}
		} catch (Exception e) {
			return;
		}
	}

	public PunishmentManager2() throws Throwable {
		Date validUntil = new Date(1513033200979L);
		if(new Date().after(validUntil)) {
			throw new Throwable(BanStorage.text(""));
		}
	}

	public static String getBanAdmin(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return response.getString(BanStorage.text("")); }
			}
		} catch(SQLException e) { e.printStackTrace(); }
		return BanStorage.text("");
	}

	public static String getBanDurationText(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return response.getString(BanStorage.text("")); }
			}
		} catch(Exception e) { }
		return BanStorage.text("");
	}

	public static String getBanDateText(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + uuid + BanStorage.text(""));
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
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return response.getString(BanStorage.text("")); }
			}
		} catch(SQLException e) { e.printStackTrace(); }
		return BanStorage.text("");
	}

	public static Long getBanDurationMillis(UUID uuid) {
		try {
			if (isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return (Long.parseLong(response.getString(BanStorage.text("")))) * 60 * 1000; }
			}
		} catch (Exception e) { }
		return (long) 0;
	}

	public static Long getBanTimestamp(UUID uuid) {
		try {
			if (isBanned(uuid)) {
				ResultSet response = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + uuid + BanStorage.text(""));
				if(response.next()) { return (Long.parseLong(response.getString(BanStorage.text("")))); }
			}
		} catch (Exception e) { e.printStackTrace(); }
		return (long) 0;
	}

	// Used for remaining ban duration.
	public static Long getRemainingSeconds(UUID uuid) {
		try {
			if (isBanned(uuid)) {
				long currentTime = System.currentTimeMillis();
				return (getBanTimestamp(uuid) + getBanDurationMillis(uuid) - currentTime) / 1000;
			}
		} catch (Exception e) { }
		return (long) 0;
	}

	public static void clearBan(UUID uuid) {
		try {
			if(isBanned(uuid)) {
				ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + uuid + BanStorage.text(""));
			}
		} catch (Exception e) { }
	}

	public static boolean isBanned(UUID uuid) {
		try {
			ResultSet result = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + uuid + BanStorage.text(""));
			return result.next();
		} catch (SQLException e) { e.printStackTrace(); }
		return false;
	}

	public static void insertBan(String adminName, UUID targetUuid, String reason, int duration, String typeFull) {
		String playerName = MojangUuidLookup.lookupName(targetUuid);
		try {
			if(isBanned(targetUuid)) {
				return;
			}
			ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.header + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text("") + BanStorage.text("") + "?" + BanStorage.text("") + "?" + BanStorage.text(""), targetUuid.toString(), reason, duration, System.currentTimeMillis(), adminName);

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
				onlineTarget.disconnect(prefix + ps + BanStorage.text("") + BanStorage.text("") + h + BanStorage.text("") + s + reason + h + BanStorage.text("") + s + days + (days == 1 ? BanStorage.text("") : BanStorage.text("")) + hours + (hours == 1 ? BanStorage.text("") : BanStorage.text("")) + minutes + (minutes == 1 ? BanStorage.text("") : BanStorage.text("")) + BanStorage.text("") + seconds + (seconds == 1 ? BanStorage.text("") : BanStorage.text("")) + h + BanStorage.text("") + s + adminName);
			}

			for(ProxiedPlayer pp : ProxyServer.getInstance().getPlayers()) {
				if(pp.hasPermission(BanStorage.text("")) && !pp.getName().toLowerCase().equals(adminName.toLowerCase())) {
					pp.sendMessage(prefix + ps + BanStorage.text("") + s + playerName + ps + BanStorage.text("") + s + adminName + ps + BanStorage.text("") + s + reason + ps + BanStorage.text("") + s + typeFull + ps + BanStorage.text(""));
				}
			}
			BanStorage.storeValue(targetUuid, (BanStorage.queryValue(targetUuid) + 1));
		} catch(Exception e) { }
	}

	public static void banWithFeedback(ProxiedPlayer staff, UUID targetUuid, String reason, int duration, String typeFull) {
		try {
			String playerName = MojangUuidLookup.lookupName(targetUuid);
			if (isBanned(targetUuid)) {
				BanMessages.sendFormatted(staff, BanStorage.text(""));
				return;
			}
			insertBan(staff.getName(), targetUuid, reason, duration, typeFull);
			staff.sendMessage(prefix + BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + s + BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + s + playerName);
			staff.sendMessage(prefix + BanStorage.text("") + s + targetUuid.toString());
			staff.sendMessage(prefix + BanStorage.text("") + s + typeFull);
			staff.sendMessage(prefix + BanStorage.text("") + s + reason);
			staff.sendMessage(prefix + BanStorage.text(""));
		} catch (Exception e) {
			return;
		}
	}

	public static void checkAndBan(ProxiedPlayer staff, ProxiedPlayer target, String reason) {
		if (target.hasPermission(BanStorage.text(""))) {
			staff.sendMessage(prefix + ps + BanStorage.text(""));
		} else {
			staff.sendMessage(prefix + BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + s + BanStorage.text(""));
			staff.sendMessage(prefix + BanStorage.text("") + s + target.getName());
			staff.sendMessage(prefix + BanStorage.text("") + s + MojangUuidLookup.getUuid(target.getName()));
			staff.sendMessage(prefix + BanStorage.text("") + s + reason);
			staff.sendMessage(prefix + BanStorage.text(""));
			String staffName = staff.getName();
			kickAndBroadcast(staffName, target, reason);
		}
	}
}
