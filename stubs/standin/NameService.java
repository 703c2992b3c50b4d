package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small working replacement of the name lookup service that app.util.MojangUuidLookup calls, on
 * 127.0.0.1 at a free port. A GET of /users/profiles/minecraft/NAME answers {"name", "uuid"}, the UUID
 * made from the name by the offline-player rule; a GET of /user/profiles/UUID/names, for a UUID that it
 * made, answers an array whose last element holds that name. Anything else is 404.
 */
public class NameService implements AutoCloseable {
	private static final String namePath = "/users/profiles/minecraft/";
	private static final String historyPath = "/user/profiles/";
	private final Map<UUID, String> names = new ConcurrentHashMap<>();
	private final Gson gson = new Gson();
	private final HttpServer server;

	public NameService() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base address, for the property app.lookup.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		if (exchange.getRequestMethod().equals("GET")) {
			if (path.startsWith(namePath) && path.length() > namePath.length()) {
				String name = path.substring(namePath.length());
				UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
				names.put(uuid, name);
				body = gson.toJson(Map.of("name", name, "uuid", uuid.toString()));
			} else if (path.startsWith(historyPath) && path.endsWith("/names")) {
				UUID uuid = parse(path.substring(historyPath.length(), path.length() - "/names".length()));
				String name = uuid == null ? null : names.get(uuid);
				if (name != null) {
					body = gson.toJson(Collections.singletonList(Map.of("name", name)));
				}
			}
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static UUID parse(String text) {
		try {
			return UUID.fromString(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
