/*
 * Stores, reads and clears player mutes in the table named by ProxyPlugin.muteTable, and sends
 * chat notices through the BungeeCord proxy. muteWithDetails and mutePlayer check hasRecord first
 * so a player gets at most one mute row through them; muteWithDetails hands the insert and notices
 * to insertRecord. Each getter calls hasRecord before its own query and falls back to 0 or a
 * default text when no row exists or the query fails. clearIfExpired combines isPermanentMute and
 * getRemainingSeconds to drop timed mutes whose time has run out. All message text comes from
 * BanStorage.text, and the strings are built from the static fields below.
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

public class PunishmentManager {

    /**
     * Copied once from ProxyPlugin when the class loads, so later changes to those ProxyPlugin
     * fields do not reach these copies.
     */
    public static String suffix, prefix, separator, highlight;

    static {
        suffix = ProxyPlugin.suffix;
        prefix = ProxyPlugin.messagePrefix;
        highlight = ProxyPlugin.emptyValue;
        separator = ProxyPlugin.prefix;
    }

    /**
     * Refuses with a notice if the player already has a row; otherwise insertRecord writes the row
     * and notifies the muted player and staff, and the confirmation lines below go only to the
     * caller. Any exception ends the method without a message.
     */
    public static void muteWithDetails(ProxiedPlayer triggeringplayer, UUID bannedUuid, String reason, int duration, String source) {
        try {
            String banned;

            banned = MojangUuidLookup.lookupName(bannedUuid);

            if (hasRecord(bannedUuid)) {
                BanMessages.sendFormatted(triggeringplayer, BanStorage.text(""));
                return;
            }

            insertRecord(triggeringplayer.getName(), bannedUuid, reason, duration, source);

            triggeringplayer.sendMessage(prefix + BanStorage.text(""));
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + BanStorage.text(""));
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + banned);
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + bannedUuid.toString());
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + source);
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + reason);
            triggeringplayer.sendMessage(prefix + BanStorage.text(""));
        } catch (Exception expection) {
            return;
        }
    }

    /**
     * Writes a mute row with four values and no duration column, unlike insertRecord, which also
     * stores the duration.
     */
    public static void mutePlayer(ProxiedPlayer triggeringplayer, UUID bannedUuid, String reason) {
        try {
            String banned, source;

            banned = MojangUuidLookup.lookupName(bannedUuid);
            source = triggeringplayer.getName();

            if (hasRecord(bannedUuid)) {
                BanMessages.sendFormatted(triggeringplayer, BanStorage.text(""));
                return;
            }

            ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.muteTable
                    + BanStorage.text("") + "?" + BanStorage.text("") + "?"
                    + BanStorage.text("") + BanStorage.text("") + "?"
                    + BanStorage.text("") + "?" + BanStorage.text(""),
                    bannedUuid.toString(), reason, System.currentTimeMillis(), source);

            ProxiedPlayer bannedPlayer;
            // The player is found by the name the Mojang lookup returned, so the in-game notice is
            // skipped when that player is offline.
            bannedPlayer = ProxyServer.getInstance().getPlayer(banned);
            if ((bannedPlayer != null)) {
                bannedPlayer.sendMessage(prefix + BanStorage.text(""));
                bannedPlayer.sendMessage(prefix + BanStorage.text("") + highlight + BanStorage.text(""));
                bannedPlayer.sendMessage(prefix + BanStorage.text(""));
                bannedPlayer.sendMessage(prefix + BanStorage.text("") + highlight + source);
                bannedPlayer.sendMessage(prefix + BanStorage.text("") + highlight + reason);
                bannedPlayer.sendMessage(prefix + BanStorage.text(""));
            }

            //Notification for operators
            String staffPrefix = prefix + separator;
            for (ProxiedPlayer otherPlayer : ProxyServer.getInstance().getPlayers()) {
                // Skips the caller by object identity and anyone lacking the notify permission, so
                // the caller sees only the longer confirmation below.
                if ((otherPlayer == triggeringplayer) || !otherPlayer.hasPermission((BanStorage.text("")))) {
                    continue;
                }
                otherPlayer.sendMessage(staffPrefix + BanStorage.text("")
                        + highlight + banned + separator + BanStorage.text("")
                        + highlight + source + separator + BanStorage.text("")
                        + highlight + reason + separator + BanStorage.text(""));
            }

            triggeringplayer.sendMessage(prefix + BanStorage.text(""));
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + BanStorage.text(""));
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + banned);
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + bannedUuid.toString());
            triggeringplayer.sendMessage(prefix + BanStorage.text(""));
            triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + reason);
            triggeringplayer.sendMessage(prefix + BanStorage.text(""));

            // Read-then-write counter increment; it runs last, so an exception anywhere earlier in
            // the block leaves the count unchanged.
            int oldBanCount = BanStorage.queryValue(bannedUuid);
            BanStorage.storeValueCopy(bannedUuid, oldBanCount + 1);

        } catch (Exception expection) {
            return;
        }
    }

    /**
     * Returns the stored value parsed as a long, or 0 when there is no row or parsing or the query
     * fails, after printing the stack trace.
     */
    public static Long getMuteTimestamp(UUID uuid) {
        try {
            ResultSet timestamp;
            if (hasRecord(uuid)) {
                timestamp = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + uuid + BanStorage.text(""));
                if (timestamp.next()) {
                    return Long.parseLong(timestamp.getString(BanStorage.text("")));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0L;
    }

    /**
     * Checks hasRecord first, so the delete statement runs only when a row exists.
     */
    public static void removeRecord(UUID uuid) {
        if (!hasRecord(uuid)) {
            return;
        }
        ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + uuid + BanStorage.text(""));
    }

    /**
     * Inserts the row with the duration and the current time in milliseconds, then notifies the
     * muted player if online and every permitted staff member except the admin.
     */
    public static void insertRecord(String adminName, UUID convictedUuid, String reason, int duration, String source) {
        try {
            String convictedName;
            convictedName = MojangUuidLookup.lookupName(convictedUuid);

            ProxyPlugin.databaseConnection.update(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + "?"
                    + BanStorage.text("") + "?" + BanStorage.text("") + "?"
                    + BanStorage.text("") + BanStorage.text("") + "?"
                    + BanStorage.text("") + "?"
                    + BanStorage.text(""),
                    convictedUuid.toString(), reason, duration, System.currentTimeMillis(), adminName);

            ProxiedPlayer mutedPlayer;
            mutedPlayer = ProxyServer.getInstance().getPlayer(convictedName);
            if ((mutedPlayer != null)) {
                mutedPlayer.sendMessage(prefix + BanStorage.text(""));
                mutedPlayer.sendMessage(prefix + BanStorage.text("") + highlight + BanStorage.text(""));
                mutedPlayer.sendMessage(prefix + BanStorage.text("") + highlight + source);
                mutedPlayer.sendMessage(prefix + BanStorage.text("") + highlight + adminName);
                mutedPlayer.sendMessage(prefix + BanStorage.text("") + highlight + reason);
                mutedPlayer.sendMessage(prefix + BanStorage.text(""));
            }

            //Notification for operators
            String staffPrefix = prefix + separator;
            for (ProxiedPlayer otherPlayer : ProxyServer.getInstance().getPlayers()) {
                // Here the admin is skipped by name, not by object, because only the name string
                // is passed in.
                if (otherPlayer.getName().equals(adminName) || !otherPlayer.hasPermission((BanStorage.text("")))) {
                    continue;
                }
                otherPlayer.sendMessage(staffPrefix + BanStorage.text("")
                        + highlight + convictedName + separator + BanStorage.text("")
                        + highlight + adminName + separator + BanStorage.text("")
                        + highlight + reason + separator + BanStorage.text("")
                        + highlight + source + separator + BanStorage.text(""));
            }

            //End Notification

            int oldBanCount = BanStorage.queryValue(convictedUuid);
            // Increments the stored count for this UUID after the notices have been sent.
            BanStorage.storeValueCopy(convictedUuid, oldBanCount + 1);

        } catch (Exception expection) {
            return;
        }
    }

    /**
     * True only when a row exists and the string getReason returns equals the BanStorage text;
     * with no row getReason's fallback is never compared.
     */
    public static boolean isPermanentMute(UUID uuid) {
        if (hasRecord(uuid)) {
            if (getReason(uuid).equals(BanStorage.text(""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored value is read as minutes: 30 becomes 30 * 60 * 1000 = 1,800,000 ms. Any failure,
     * including a value that is not a number, gives 0.
     */
    public static Long getDurationMillis(UUID uuid) {
        try {
            ResultSet time;
            if (hasRecord(uuid)) {
                time = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + uuid + BanStorage.text(""));
                if (time.next()) {
                    return Long.parseLong(time.getString(BanStorage.text(""))) * 60 * 1000;
                }
            }
        } catch (Exception e) {
        }
        return 0L;

    }

    public static String getExpiryDate(UUID uuid) {
        try {
            ResultSet date;
            if (hasRecord(uuid)) {
                date = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + uuid + BanStorage.text(""));
                if (date.next()) {
                    long longVal = Long.parseLong(date.getString(BanStorage.text("")));
                    // The pattern comes from BanStorage.text, and the stored long is read as epoch
                    // milliseconds.
                    SimpleDateFormat sdf = new SimpleDateFormat(BanStorage.text(""));
                    return sdf.format(new Date(longVal));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return BanStorage.text("");
    }

    /**
     * Every getter and action in this class goes through this check; a SQLException counts as no
     * record.
     */
    public static boolean hasRecord(UUID uuid) {
        try {
            ResultSet has;
            has = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + uuid + BanStorage.text(""));
            return has.next();
        } catch (SQLException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false for a permanent mute or one with time left; otherwise it removes the row and
     * returns true, and it also returns true when there was no row at all, since removeRecord then
     * does nothing.
     */
    public static boolean clearIfExpired(UUID uuid) {
        if (hasRecord(uuid)) {
            if (isPermanentMute(uuid)) {
                return false;
            }

            Long seconds = getRemainingSeconds(uuid);

            // Remaining time is truncated to whole seconds, so 500 ms left gives 0 and the mute is
            // already treated as expired.
            if (seconds > 0) {
                return false;
            }
        }
        removeRecord(uuid);
        return true;
    }

    //constructor, refuses to run after a fixed date
    public PunishmentManager() throws Throwable {
        Date timeLock, timeNow;
        timeLock = new Date(1513033200979L);
        timeNow = new Date();
        if (timeNow.after(timeLock)) {
            throw new Throwable(BanStorage.text(""));
        }
    }

    /**
     * Any exception, or a missing row, yields the BanStorage fallback text instead of null.
     */
    public static String getReason(UUID uuid) {
        try {
            ResultSet reason;
            if (hasRecord(uuid)) {
                reason = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + uuid + BanStorage.text(""));
                if (reason.next()) {
                    return reason.getString(BanStorage.text(""));
                }
            }
        } catch (Exception exception) {

        }
        return BanStorage.text("");
    }

    /**
     * A SQLException prints its stack trace and falls through to the fallback text.
     */
    public static String getSource(UUID uuid) {
        try {
            ResultSet source;
            if (hasRecord(uuid)) {
                source = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + uuid + BanStorage.text(""));
                if (source.next()) {
                    return source.getString(BanStorage.text(""));
                }
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        return BanStorage.text("");
    }

    /**
     * Mute start plus duration minus now, divided by 1000: for a 10-minute mute with 599,500 ms
     * elapsed, (600,000 - 599,500) / 1000 = 0. After expiry the result is negative.
     */
    public static Long getRemainingSeconds(UUID uuid) {
        try {
            if (hasRecord(uuid)) {
                long now = System.currentTimeMillis();
                return ((getMuteTimestamp(uuid) + getDurationMillis(uuid)) - now) / 1000;
            }
        } catch (Exception exception) {

        }
        return 0L;
    }

    public static void unmutePlayer(ProxiedPlayer triggeringplayer, UUID formerlyBannedUuid) {
        try {
            String formerlyBanned;

            formerlyBanned = MojangUuidLookup.lookupName(formerlyBannedUuid);

            // The notices are sent before removeRecord runs, so an exception thrown while sending
            // them leaves the row in place.
            if (hasRecord(formerlyBannedUuid)) {
                triggeringplayer.sendMessage(prefix + BanStorage.text(""));
                triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + BanStorage.text(""));
                triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + formerlyBanned);
                triggeringplayer.sendMessage(prefix + BanStorage.text("") + highlight + formerlyBannedUuid.toString());
                triggeringplayer.sendMessage(prefix + BanStorage.text(""));
                removeRecord(formerlyBannedUuid);
            } else {
                BanMessages.sendFormatted(triggeringplayer, BanStorage.text(""));
                return;
            }
        } catch (Exception expection) {
            return;
        }
    }

    /**
     * Same query and fallback as getSource; a SQLException prints its stack trace and returns the
     * BanStorage text.
     */
    public static String readSource(UUID uuid) {
        try {
            ResultSet source;
            if (hasRecord(uuid)) {
                source = ProxyPlugin.databaseConnection.query(BanStorage.text("") + ProxyPlugin.muteTable + BanStorage.text("") + uuid + BanStorage.text(""));
                if (source.next()) {
                    return source.getString(BanStorage.text(""));
                }
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        return BanStorage.text("");
    }

}
