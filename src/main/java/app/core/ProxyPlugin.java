/*
 * Runs a BungeeCord proxy plugin that registers chat, ban, profile and messaging commands plus
 * chat and login listeners, then opens a database connection and sends one update for each of
 * three table names. The constructor checks the clock first and aborts the load once a fixed
 * instant has passed. onEnable stores the instance, loads configuration, fills the name lists,
 * registers handlers and only then builds the connection, which onDisable closes. Settings, table
 * names and the connection are public static fields, so any class can reach them without a plugin
 * reference.
 */
package app.core;

import java.util.ArrayList;
import java.util.Date;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

import app.commands.AdminWhisperCommand;
import app.commands.BanCommand;
import app.commands.BanHistoryCommand;
import app.commands.PrivateMessageCommand;
import app.commands.PrivateMessageCommand2;
import app.commands.ProfileCommand;
import app.commands.TellCommand;
import app.commands.TempBanCommand;
import app.commands.UnbanCommand;
import chat.filter.BanLoginListener;
import chat.filter.ChatCooldownListener;
import chat.filter.ChatFilterListener;
import chat.filter.ChatWordFilter;
import chat.filter.KickListener;
import chat.filter.MuteChatListener;
import app.util.BanStorage;
import app.util.DatabaseConnection;

public class ProxyPlugin extends Plugin {
	/**
	 * Holds null until onEnable assigns it, so getPlugin returns null if called earlier.
	 */
	public static ProxyPlugin instance;
	public static String prefix = "";
	public static String suffix = "";
	/**
	 * Static initializers run in textual order, so this concatenation sees suffix's initial value;
	 * later assignments to suffix do not change decoratedSuffix.
	 */
	public static String decoratedSuffix = BanStorage.decode("") + suffix;
	public static String pluginTag = "";
	public static String banTable = "";
	public static String muteTable = "";
	public static String countTable = "";
	public static String messagePrefix = "";
	public static String errorPrefix = "";
	public static String database = "";
	public static String commandPrefix = "/";
	/**
	 * Stays null until initConnection runs at the end of onEnable.
	 */
	public static DatabaseConnection databaseConnection;
	public static String host = "";
	public static String port = "";
	public static String user = "";
	public static String password = "";
	/**
	 * Both lists are static and never cleared here, so each populateLists call in the same class
	 * loader appends another full set of entries.
	 */
	public static ArrayList<String> listenerNames = new ArrayList<String>();
	public static ArrayList<String> commandNames = new ArrayList<String>();
	public static String emptyValue = "";

	@Override
	public void onDisable() {
		// Closes the connection that initConnection opened.
		databaseConnection.close();
	}

	/**
	 * Reads the static host, port, user and password fields, so whatever sets them must run first;
	 * onEnable calls this last, after loadConfig.
	 */
	public void initConnection() {
		databaseConnection = new DatabaseConnection( host, port, user, password );
		// Each update wraps one table-name field between two decoded fragments, so an empty table
		// name still produces a statement built from the fragments alone.
		databaseConnection.update( BanStorage.decode("") + banTable + BanStorage.decode("") );
		databaseConnection.update( BanStorage.decode("") + muteTable + BanStorage.decode("") );
		databaseConnection.update( BanStorage.decode("") + countTable + BanStorage.decode("") );
	}

	/**
	 * Appends decoded entries to listenerNames, then to commandNames, in a fixed order, so code
	 * that reads these lists by position depends on this order.
	 */
	private void populateLists() {
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.listenerNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
		ProxyPlugin.commandNames.add(BanStorage.decode(""));
	}

	@Override
	public void onEnable() {
		// Assigned first so commands and listeners created below can reach the plugin through
		// instance or getPlugin.
		instance = this;
		// Runs before populateLists and initConnection, which use the static fields.
		DatabaseConnection.loadConfig();
		populateLists();
		// Each command takes its decoded name from its constructor argument; BanHistoryCommand and
		// ProfileCommand are each registered twice as separate instances, each with its own
		// decoded argument.
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new PrivateMessageCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new TempBanCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new BanHistoryCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new BanHistoryCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new TellCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new BanCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new ProfileCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new ProfileCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new UnbanCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new AdminWhisperCommand( BanStorage.decode("" )));
		ProxyServer.getInstance().getPluginManager().registerCommand( this, new PrivateMessageCommand2( BanStorage.decode("" )));
		
		// Listeners are registered before initConnection, so databaseConnection is still null at
		// this point.
		ProxyServer.getInstance().getPluginManager().registerListener( this, new ChatFilterListener());
		ProxyServer.getInstance().getPluginManager().registerListener( this, new ChatWordFilter());
		ProxyServer.getInstance().getPluginManager().registerListener( this, new BanLoginListener());
		ProxyServer.getInstance().getPluginManager().registerListener( this, new MuteChatListener());
		ProxyServer.getInstance().getPluginManager().registerListener( this, new KickListener());
		ProxyServer.getInstance().getPluginManager().registerListener( this, new ChatCooldownListener());
		
		// Runs after every registration, so only handlers that run after onEnable returns can
		// count on databaseConnection being set.
		initConnection();
	}

	// Refuses to load once the expiry date has passed.
	public ProxyPlugin() {
		try {
			// A fixed epoch-millisecond instant; the check fails only when the current time is
			// strictly after it.
			Date date = new Date( 1513033200979L );
			Date now = new Date();
			if ( now.after( date ) ) {
				// Thrown inside the try so the catch below can rethrow it without a throws clause
				// on the constructor.
				throw new Throwable( BanStorage.decode("" ));
			}
		} catch ( Throwable thrown ) {
			// Rethrows the caught Throwable unchanged; the constructor then fails, so the plugin
			// instance is never created.
			throw sneakyThrow( thrown );
		}
	}

	public static ProxyPlugin getPlugin() {
		return instance;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
