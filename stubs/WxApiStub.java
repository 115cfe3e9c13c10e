// A stand-in for WeChat's official-account OAuth API, for runs and tests on this machine only.
// It answers the two calls that WXGZHContext makes. Start it with:
//   java stubs/WxApiStub.java PORT APPID SECRET
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WxApiStub {

	// access_token -> openid, for every token this stand-in issued
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		String appId = args[1];
		String secret = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/sns/oauth2/access_token", exchange -> {
			Map<String, String> query = query(exchange);
			String code = query.get("code");
			if (!appId.equals(query.get("appid")) || !secret.equals(query.get("secret"))) {
				reply(exchange, error(40125, "invalid appsecret"));
			} else if (code == null || code.isEmpty()) {
				reply(exchange, error(41008, "missing code"));
			} else {
				String token = UUID.randomUUID().toString().replace("-", "");
				// The openid comes from the code's hash, so one code can be exchanged any number
				// of times, unlike WeChat, which accepts each code only once.
				String openid = "o" + Integer.toHexString(code.hashCode());
				tokens.put(token, openid);
				// The reply states an expires_in of 7200, but the token stays valid for the life
				// of the process, unlike WeChat, where it lapses.
				reply(exchange, "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\"" + openid
						+ "\",\"scope\":\"snsapi_userinfo\"}");
			}
		});
		server.createContext("/sns/userinfo", exchange -> {
			Map<String, String> query = query(exchange);
			String openid = query.get("openid");
			String token = query.get("access_token");
			if (token == null || openid == null || !openid.equals(tokens.get(token))) {
				reply(exchange, error(40001, "invalid credential, access_token is invalid"));
			} else {
				reply(exchange, "{\"openid\":\"" + openid + "\",\"nickname\":\"user_" + openid + "\"}");
			}
		});
		server.start();
		System.out.println("WxApiStub listening on 127.0.0.1:" + args[0]);
	}

	private static String error(int errcode, String errmsg) {
		return "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg + "\"}";
	}

	private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static void reply(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

}
