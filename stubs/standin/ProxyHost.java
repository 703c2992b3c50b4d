/*
 * Imitates the proxy server with just enough to run plug-ins: main sets this host as the shared
 * instance, then has the API's own PluginManager detect, load and enable the plug-ins in the
 * folder given as the first argument, or in "plugins" without one, and then returns. Players live
 * in a map keyed by lower-cased name, and most other members return null, empty or nothing.
 */
package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * A plain stand-in of the proxy host, which no registry serves. It holds the players that a test adds,
 * a real PluginManager of the API, a console that prints, a logger and a plugins folder, and no
 * disabled commands; every other member does nothing. Its main loads and enables the plug-ins in a folder.
 */
public class ProxyHost extends ProxyServer {
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final Logger logger = Logger.getLogger("proxy");
	private final PluginManager pluginManager = new PluginManager(this);
	private final File pluginsFolder;
	private final CommandSender console = new Console();

	public ProxyHost(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
	}

	public static void main(String[] args) {
		File folder = new File(args.length > 0 ? args[0] : "plugins");
		ProxyHost host = new ProxyHost(folder);
		ProxyServer.setInstance(host);
		host.pluginManager.detectPlugins(folder);
		host.pluginManager.loadPlugins();
		host.pluginManager.enablePlugins();
	}

	public void addPlayer(ProxiedPlayer player) {
		players.put(player.getName().toLowerCase(), player);
	}

	public void removePlayer(ProxiedPlayer player) {
		players.remove(player.getName().toLowerCase());
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return new ArrayList<>(players.values());
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		for (ProxiedPlayer player : players.values()) {
			if (uuid.equals(player.getUniqueId())) {
				return player;
			}
		}
		return null;
	}

	@Override
	public int getOnlineCount() {
		return players.size();
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		return Collections.emptyList();
	}

	@Override
	public String getName() {
		return "ProxyHost";
	}

	@Override
	public String getVersion() {
		return "stand-in";
	}

	@Override
	public String getTranslation(String name, Object... args) {
		return name;
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		return Collections.emptyMap();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		return null;
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		return null;
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		return null;
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
	}

	@Override
	public void stop() {
	}

	@Override
	public void stop(String reason) {
	}

	@Override
	public void registerChannel(String channel) {
	}

	@Override
	public void unregisterChannel(String channel) {
	}

	@Override
	public Collection<String> getChannels() {
		return Collections.emptyList();
	}

	@Override
	public String getGameVersion() {
		return null;
	}

	@Override
	public int getProtocolVersion() {
		return 0;
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		return null;
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		return null;
	}

	/**
	 * Gives null where BungeeCord returns its running task scheduler, so a plug-in that calls into
	 * the scheduler here gets a NullPointerException.
	 */
	@Override
	public TaskScheduler getScheduler() {
		return null;
	}

	@Override
	public void broadcast(String message) {
	}

	@Override
	public void broadcast(BaseComponent... message) {
	}

	@Override
	public void broadcast(BaseComponent message) {
	}

	@Override
	public ProxyConfig getConfig() {
		return null;
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String partialName) {
		return Collections.emptyList();
	}

	@Override
	public Title createTitle() {
		return null;
	}

	@Override
	public Unsafe unsafe() {
		return null;
	}

	/** The console: prints what it is sent and holds every permission. */
	private static class Console implements CommandSender {
		@Override
		public String getName() {
			return "CONSOLE";
		}

		@Override
		public void sendMessage(String message) {
			System.out.println(message);
		}

		@Override
		public void sendMessages(String... messages) {
			for (String message : messages) {
				sendMessage(message);
			}
		}

		@Override
		public void sendMessage(BaseComponent... message) {
			sendMessage(BaseComponent.toLegacyText(message));
		}

		@Override
		public void sendMessage(BaseComponent message) {
			sendMessage(message.toLegacyText());
		}

		@Override
		public Collection<String> getGroups() {
			return Collections.emptyList();
		}

		@Override
		public void addGroups(String... groups) {
		}

		@Override
		public void removeGroups(String... groups) {
		}

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}

		@Override
		public void setPermission(String permission, boolean value) {
		}

		@Override
		public Collection<String> getPermissions() {
			return Collections.emptyList();
		}
	}
}
