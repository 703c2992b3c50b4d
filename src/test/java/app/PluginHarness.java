package app;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import org.mockito.MockedConstruction;
import org.mockito.invocation.Invocation;

import app.commands.AdminWhisperCommand;
import app.commands.BanCommand;
import app.commands.BanHistoryCommand;
import app.commands.PrivateMessageCommand;
import app.commands.PrivateMessageCommand2;
import app.commands.ProfileCommand;
import app.commands.TellCommand;
import app.commands.TempBanCommand;
import app.commands.UnbanCommand;
import app.core.ProxyPlugin;
import app.util.DatabaseConnection;
import app.util.MojangUuidLookup;
import app.util.UuidTypeAdapter;
import chat.filter.BanLoginListener;
import chat.filter.ChatCooldownListener;
import chat.filter.ChatFilterListener;
import chat.filter.ChatWordFilter;
import chat.filter.KickListener;
import chat.filter.MuteChatListener;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import standin.NameService;
import standin.ProxyHost;

/**
 * Starts the plug-in once for the whole run, on the test thread, behind the expiry checks of its
 * constructors: each class that the jobs construct is made by Mockito's construction mocking with its
 * real methods, the host is the stand-in of stubs/, the database a JDBC double and the name lookup
 * service the replacement of stubs/. The constructions stay open for the whole run.
 */
public final class PluginHarness {
	public static final List<Class<? extends Command>> commandTypes = List.of(PrivateMessageCommand.class, TempBanCommand.class, BanHistoryCommand.class, TellCommand.class, BanCommand.class, ProfileCommand.class, UnbanCommand.class, AdminWhisperCommand.class, PrivateMessageCommand2.class);
	public static final List<Class<?>> listenerTypes = List.of(ChatFilterListener.class, ChatWordFilter.class, BanLoginListener.class, MuteChatListener.class, KickListener.class, ChatCooldownListener.class);
	public static final com.mysql.jdbc.Connection connection = mock(com.mysql.jdbc.Connection.class);
	/** Each update that ran, in order: its SQL text with the parameters in place of the marks. */
	public static final List<String> updates = new ArrayList<>();
	/** The SQL text of each update that ran, as the plug-in prepared it. */
	public static final List<String> texts = new ArrayList<>();
	/** The one row a query answers, by the method that asks ("Class.method"): a value or a Supplier of one; none or null, no row; an SQLException, thrown. */
	public static final Map<String, Object> answers = new HashMap<>();
	public static ProxyHost host;
	public static ProxyPlugin plugin;
	/** The statements that onEnable sent. */
	public static List<String> startUpdates;
	private static final Map<Class<?>, MockedConstruction<?>> made = new HashMap<>();
	private static List<String> listenerNames, commandNames;

	static {
		try {
			System.setProperty("app.lookup.url", new NameService().url());
			host = new ProxyHost(Files.createTempDirectory("plugins").toFile());
			ProxyServer.setInstance(host);
			Statement statement = mock(Statement.class);
			when(connection.createStatement()).thenReturn(statement);
			when(connection.prepareStatement(anyString())).thenAnswer(call -> prepared(call.getArgument(0)));
			when(statement.executeQuery(anyString())).thenAnswer(call -> rows(asker()));
			for (Class<? extends Command> type : commandTypes) {
				construct(type, (command, context) -> {
					set(Command.class, command, "name", context.arguments().get(0));
					set(Command.class, command, "aliases", new String[0]);
				});
			}
			for (Class<?> type : List.of(ChatFilterListener.class, ChatWordFilter.class, BanLoginListener.class, MuteChatListener.class, KickListener.class, UuidTypeAdapter.class, MojangUuidLookup.class)) {
				construct(type, (mock, context) -> { });
			}
			// the field initializer that the skipped constructor holds
			construct(ChatCooldownListener.class, (listener, context) -> listener.cooldownSeconds = 2);
			construct(DatabaseConnection.class, (database, context) -> set(DatabaseConnection.class, database, "connection", connection));
			plugin = mock(ProxyPlugin.class, CALLS_REAL_METHODS);
			PluginDescription description = new PluginDescription();
			description.setName("ProxyBans");
			description.setMain(ProxyPlugin.class.getName());
			Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
			init.setAccessible(true);
			init.invoke(plugin, host, description);
			plugin.onEnable();
			startUpdates = new ArrayList<>(updates);
			listenerNames = new ArrayList<>(ProxyPlugin.listenerNames);
			commandNames = new ArrayList<>(ProxyPlugin.commandNames);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private PluginHarness() {
	}

	/** Back to the state that onEnable left: no players, statements or answers, the word lists as filled. */
	public static void reset() {
		updates.clear();
		texts.clear();
		answers.clear();
		for (ProxiedPlayer player : host.getPlayers()) {
			host.removePlayer(player);
		}
		ProxyPlugin.listenerNames.clear();
		ProxyPlugin.listenerNames.addAll(listenerNames);
		ProxyPlugin.commandNames.clear();
		ProxyPlugin.commandNames.addAll(commandNames);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> made(Class<T> type) {
		return (List<T>) made.get(type).constructed();
	}

	/** The first object that onEnable made of a type. */
	public static <T> T command(Class<T> type) {
		return made(type).get(0);
	}

	/** Runs a command and counts the lines that the sender was sent: each branch sends its own number. */
	public static int lines(Command command, CommandSender sender, String... args) {
		clearInvocations(sender);
		command.execute(sender, args);
		return told(sender).size();
	}

	/** An online player; staff holds every permission (they are all the same hidden string). */
	public static ProxiedPlayer player(String name, boolean staff) {
		ProxiedPlayer player = mock(ProxiedPlayer.class);
		when(player.getName()).thenReturn(name);
		when(player.hasPermission(anyString())).thenReturn(staff);
		host.addPlayer(player);
		return player;
	}

	/** The texts that a sender was sent, in order. */
	public static List<String> told(CommandSender sender) {
		List<String> texts = new ArrayList<>();
		for (Invocation invocation : mockingDetails(sender).getInvocations()) {
			if (invocation.getMethod().getName().equals("sendMessage") && invocation.getArgument(0) instanceof String) {
				texts.add(invocation.getArgument(0));
			}
		}
		return texts;
	}

	/** The UUID that the lookup service gives a name. */
	public static UUID uuidOf(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8));
	}

	private static <T> void construct(Class<T> type, MockedConstruction.MockInitializer<T> initializer) {
		made.put(type, mockConstruction(type, withSettings().defaultAnswer(CALLS_REAL_METHODS), initializer));
	}

	private static void set(Class<?> owner, Object target, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** The plug-in's method that runs the query: its SQL text is hidden, so the caller tells the tables apart. */
	private static String asker() {
		for (StackTraceElement frame : new Throwable().getStackTrace()) {
			String type = frame.getClassName();
			if (type.startsWith("app.util.") && !type.equals(DatabaseConnection.class.getName())) {
				return type.substring("app.util.".length()) + "." + frame.getMethodName();
			}
		}
		return "";
	}

	private static PreparedStatement prepared(String sql) throws SQLException {
		PreparedStatement statement = mock(PreparedStatement.class);
		Map<Integer, Object> values = new TreeMap<>();
		doAnswer(call -> values.put(call.getArgument(0), call.getArgument(1))).when(statement).setObject(anyInt(), any());
		when(statement.executeUpdate()).thenAnswer(call -> {
			StringBuilder filled = new StringBuilder();
			Iterator<Object> value = values.values().iterator();
			for (char mark : sql.toCharArray()) {
				filled.append(mark == '?' && value.hasNext() ? String.valueOf(value.next()) : String.valueOf(mark));
			}
			texts.add(sql);
			return updates.add(filled.toString()) ? 1 : 0;
		});
		return statement;
	}

	private static ResultSet rows(String asker) throws SQLException {
		Object value = answers.get(asker);
		if (value instanceof Supplier) {
			value = ((Supplier<?>) value).get();
		}
		if (value instanceof SQLException) {
			throw (SQLException) value;
		}
		ResultSet rows = mock(ResultSet.class);
		when(rows.next()).thenReturn(value != null, false);
		when(rows.getString(anyString())).thenReturn(String.valueOf(value));
		when(rows.getInt(anyString())).thenReturn(value instanceof Integer ? (Integer) value : 0);
		return rows;
	}
}
