// Stand-in for the game's update server: answers the version check, the download-URL query and the
// APK download on this machine. Run on its own: java stubs/updateserver/UpdateServer.java PORT VERSION APKFILE
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
	private final HttpServer mServer;
	public final String versionCheckURL;
	public final String downloadURLQueryURL;
	// parameters of the last download-URL query
	public volatile Map<String, String> lastQuery;

	// port 0 takes a free port
	public UpdateServer(int port, String version, Path apkFile) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
		String apkPath = "/DDT-" + version + ".apk";
		versionCheckURL = base + "/version";
		downloadURLQueryURL = base + "/android_update/returnlocation.php";

		mServer.createContext("/version", exchange -> send(exchange, version.getBytes(StandardCharsets.UTF_8)));
		mServer.createContext("/android_update/returnlocation.php", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			lastQuery = query;
			// no trailing newline: the app takes the answer only when it ends with ".apk"
			String answer = version.equals(query.get("version_id")) ? base + apkPath : "";
			send(exchange, answer.getBytes(StandardCharsets.UTF_8));
		});
		mServer.createContext(apkPath, exchange -> {
			if (Files.exists(apkFile)) {
				send(exchange, Files.readAllBytes(apkFile));
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		mServer.start();
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
		System.out.println("-Dddt.version_check_url=" + server.versionCheckURL);
		System.out.println("-Dddt.download_url_query_url=" + server.downloadURLQueryURL);
	}
}
