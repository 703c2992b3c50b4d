/*
 * Checks the plug-in's start and stop against the shared fixtures in PluginHarness, which reset
 * restores before each test. One test counts the commands and listeners that were created and
 * reads the API's PluginManager by reflection to see that exactly those were registered under the
 * plug-in. Another test checks that disabling closes the mocked connection. The last test packs
 * the compiled classes into a jar and runs ProxyHost in a separate JVM to see how loading that jar
 * ends.
 */
package app;

import static app.PluginHarness.connection;
import static app.PluginHarness.host;
import static app.PluginHarness.made;
import static app.PluginHarness.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.Multimap;

import app.core.ProxyPlugin;
import net.md_5.bungee.api.plugin.PluginManager;

class StartTest {
	@BeforeEach
	void reset() {
		PluginHarness.reset();
	}

	@Test
	void onEnableMakesTheDataFolderListsCommandsListenersAndTables() throws Exception {
		assertTrue(plugin.getDataFolder().isDirectory());
		assertEquals(53, ProxyPlugin.listenerNames.size());
		assertEquals(12, ProxyPlugin.commandNames.size());
		List<Object> commands = new ArrayList<>();
		for (Class<?> type : PluginHarness.commandTypes) {
			commands.addAll(made(type));
		}
		assertEquals(11, commands.size());
		assertEquals(2, made(app.commands.BanHistoryCommand.class).size());
		assertEquals(2, made(app.commands.ProfileCommand.class).size());
		// Together with the size check below, this means the registered commands are exactly the
		// 11 made, with none extra.
		assertTrue(handedOver("commandsByPlugin").containsAll(commands));
		assertEquals(11, handedOver("commandsByPlugin").size());
		List<Object> listeners = new ArrayList<>();
		for (Class<?> type : PluginHarness.listenerTypes) {
			assertEquals(1, made(type).size());
			listeners.addAll(made(type));
		}
		assertTrue(handedOver("listenersByPlugin").containsAll(listeners));
		assertEquals(6, handedOver("listenersByPlugin").size());
		assertEquals(List.of("", "", ""), PluginHarness.startUpdates);
	}

	@Test
	void onDisableClosesTheConnection() throws Exception {
		plugin.onDisable();
		verify(connection).close();
	}

	@Test
	void theHostRefusesThePlugInAfterItsExpiryDate(@TempDir Path folder) throws Exception {
		Path classes = Path.of("target", "classes");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("plugin.jar"))); Stream<Path> files = Files.walk(classes)) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Entry names are taken relative to target/classes and use '/', as JAR entry names
				// require, whatever the platform separator is.
				jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, jar);
			}
		}
		// Drops target/classes from the child's classpath, so the plug-in classes can only come
		// from plugin.jar through the host's plug-in loading.
		String classpath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !Path.of(entry).toAbsolutePath().equals(classes.toAbsolutePath()))
				.collect(Collectors.joining(File.pathSeparator));
		Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath, "standin.ProxyHost", folder.toString())
				.redirectErrorStream(true).start();
		// stderr is merged into stdout, and reading to the end before waitFor keeps the child from
		// blocking on a full pipe; the text also serves as each assertion's failure message.
		String output = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The host must still exit normally, with the failure thrown in ProxyPlugin's constructor
		// only printed and no "Plugin requires" text.
		assertEquals(0, host.waitFor(), output);
		assertTrue(output.contains("Caused by: java.lang.Throwable"), output);
		assertTrue(output.contains("at app.core.ProxyPlugin.<init>"), output);
		assertFalse(output.contains("Plugin requires"), output);
	}

	@SuppressWarnings("unchecked")
	private static Collection<?> handedOver(String field) throws ReflectiveOperationException {
		// PluginManager keeps these multimaps private and keyed by plug-in, so reflection reads
		// the values stored for this plug-in.
		Field byPlugin = PluginManager.class.getDeclaredField(field);
		byPlugin.setAccessible(true);
		return ((Multimap<Object, ?>) byPlugin.get(host.getPluginManager())).get(plugin);
	}
}
