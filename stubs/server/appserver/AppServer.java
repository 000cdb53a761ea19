/*
 * Stand-in for the app server, which can't be had here: a small working replacement that serves
 * the endpoints the app calls. Users (data/users.properties), promo messages by app id
 * (data/promo.properties) and images (data/images) are read from the data folder; registered
 * devices, logins, the mailing list and Facebook users are kept in memory while it runs.
 * Run: java stubs/server/appserver/AppServer.java [port] [data folder]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AppServer implements HttpHandler {

	public final Map<String, String> devices = new HashMap<String, String>();
	public final Map<String, String> logins = new HashMap<String, String>();
	public final Set<String> mailingList = new LinkedHashSet<String>();
	public final Map<String, Integer> facebookUsers = new HashMap<String, Integer>();
	private final Properties users = new Properties();
	private final Properties promos = new Properties();
	private final File data;

	private AppServer(File data) throws IOException {
		this.data = data;
		users.load(new FileReader(new File(data, "users.properties")));
		promos.load(new FileReader(new File(data, "promo.properties")));
	}

	public static AppServer start(int port, File data) throws IOException {
		AppServer app = new AppServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", app);
		server.start();
		return app;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/server/data"));
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
		Map<String, String> form = parse(read(exchange.getRequestBody()));
		String device = form.get("device");
		File image = new File(data, exchange.getRequestURI().getPath());
		String json = null;
		byte[] body = null;
		if (path[0].equals("device")) {
			String id = String.valueOf(devices.size() + 1);
			devices.put(id, form.get("model"));
			json = "{\"id\":" + quote(id) + "}";
		} else if (path[0].equals("login")) {
			String user = form.get("user");
			String password = users.getProperty(user + ".password");
			boolean success = password != null && password.equals(form.get("password"));
			json = "{\"success\":" + success;
			if (success) {
				logins.put(device, user);
				json += ",\"user_profile\":{\"user\":" + quote(user) + ",\"name\":"
						+ quote(users.getProperty(user + ".name")) + "}";
			}
			json += "}";
		} else if (path[0].equals("logout")) {
			json = "{\"success\":" + (logins.remove(device) != null) + "}";
		} else if (path[0].equals("mailinglist")) {
			json = "{\"success\":" + mailingList.add(form.get("email")) + "}";
		} else if (path[0].equals("facebook")) {
			String token = form.get("token");
			if (!facebookUsers.containsKey(token))
				facebookUsers.put(token, facebookUsers.size() + 1);
			json = "{\"user_profile\":{\"id\":" + facebookUsers.get(token) + ",\"app_id\":"
					+ Integer.parseInt(path[1]) + "}}";
		} else if (path[0].equals("promo")) {
			json = "{\"message\":" + quote(promos.getProperty(path[1], "")) + "}";
		} else if (path[0].equals("images") && image.isFile()) {
			body = Files.readAllBytes(image.toPath());
		}
		if (json != null)
			body = json.getBytes("UTF-8");
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return values;
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
		return out.append('"').toString();
	}
}
