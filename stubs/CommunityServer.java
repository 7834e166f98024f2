/*
 * STAND-IN, not the real community server: the game's server is not part of this project. This is
 * a plain imitation of the paths that ScreenManager and the community screens request, answering in
 * the XML that ScreenManager.parseXml reads, with its state in memory from a small seed (lost on
 * exit). Its refusal rules (an empty name, a password under 6 characters, an unknown id) are its
 * own.
 *
 * Run: java stubs/CommunityServer.java 8800
 *
 * Replies: <result code="0" ...> (non-zero code = refused) holding item (with field children),
 * friend or rank elements. Request bodies are name=value&... with URL-encoded UTF-8 values.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the community paths over HTTP on the port given as the first argument, with one
 * synchronized handler for every path, so requests run one at a time against the shared static
 * lists and status map. The handler merges query and body parameters, with body values replacing
 * query values of the same name, and rewrites any /op/games/<segment>/ prefix to /op/game/ before
 * answer picks a reply by exact path. The delete, ignore, accept, add, update and bind paths
 * change that shared state, so later list, board and entries replies reflect them. A path that
 * answer does not know gets HTTP 404 with a result whose code is 404.
 */
public class CommunityServer {
	record Person(String id, String name, String detail, String suffix) {
	}

	static final List<Person> friends = new ArrayList<>();
	static final List<Person> requests = new ArrayList<>();
	/** Friend requests the player sent (添加好友), listed by /op/friends/sent_list. */
	static final List<Person> sent = new ArrayList<>();
	/** Account setting id to status ("1" allowed or bound, "0" denied). */
	static final Map<String, String> status = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		String[] names = { "阿杰", "小美", "大伟", "晓东", "丽丽", "阿强", "小芳", "志明", "春娇", "老王", "小李", "阿紫" };
		for (int i = 0; i < names.length; i++) {
			friends.add(new Person(String.valueOf(i + 1), names[i], String.valueOf(1000 + 37 * i), "分"));
		}
		requests.add(new Person("21", "陈晨", "800", "分"));
		requests.add(new Person("22", "林林", "650", "分"));
		requests.add(new Person("23", "周周", "420", "分"));
		status.put("101", "1");
		status.put("102", "0");
		status.put("201", "0");
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", CommunityServer::handle);
		server.start();
		System.out.println("community server stand-in on port " + args[0]);
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = exchange.getRequestURI().getPath().replaceFirst("^/op/games/[^/]+/", "/op/game/");
		String reply = answer(path, params);
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + (reply == null ? result("404", "") : reply))
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(out);
		}
	}

	static String answer(String path, Map<String, String> params) {
		String id = params.getOrDefault("id", "");
		String name = params.getOrDefault("name", "");
		String password = params.getOrDefault("password", "");
		switch (path) {
		case "/op/friends/friend_list":
			return page(friends, params);
		case "/op/friends/request_list":
			return page(requests, params);
		case "/op/friends/sent_list":
			return page(sent, params);
		case "/op/friends/delete":
			return code(friends.removeIf(f -> f.id.equals(id)));
		case "/op/friends/ignore":
			return code(requests.removeIf(f -> f.id.equals(id)));
		case "/op/friends/accept":
			for (Person request : requests) {
				if (request.id.equals(id)) {
					requests.remove(request);
					friends.add(request);
					return code(true);
				}
			}
			return code(false);
		case "/op/friends/add":
			if (name.isEmpty() || friends.stream().anyMatch(f -> f.name.equals(name))) {
				return code(false);
			}
			sent.add(new Person(String.valueOf(100 + sent.size()), name, "0", "分"));
			return code(true);
		case "/op/messages/send":
			return code(!params.getOrDefault("text", "").isEmpty() && friends.stream().anyMatch(f -> f.id.equals(params.get("to"))));
		case "/op/game/rank/rank_list":
			return result("0", rank("1", "-1", "总排行", "") + rank("0", "1", "本周排行", "week")
					+ rank("11", "1", "最高分", "score") + rank("2", "-1", "好友排行", "")
					+ rank("21", "2", "好友积分", "friends"));
		case "/op/game/rank/board":
			if (!List.of("0", "11", "21").contains(id)) {
				return code(false);
			}
			// every board ranks the current friends by their score, best first, top five
			List<Person> board = new ArrayList<>(friends);
			board.sort((a, b) -> Integer.parseInt(b.detail) - Integer.parseInt(a.detail));
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < Math.min(5, board.size()); i++) {
				rows.append(rank(String.valueOf(i + 1), id, board.get(i).name, board.get(i).detail));
			}
			return result("0", rows.toString());
		case "/op/game/sharing/sharing_menu_list":
			return result("0", sharing("1", "分享到微博", "weibo") + sharing("2", "分享到空间", "qzone"));
		case "/op/game/settings/setting_list":
			return result("0", "<item id=\"1\" name=\"隐私设置\" url=\"/op/settings/entries?group=privacy\"/>"
					+ "<item id=\"2\" name=\"账号绑定\" url=\"/op/settings/entries?group=bind\"/>");
		case "/op/settings/entries":
			if ("privacy".equals(params.get("group"))) {
				return result("0", entry("101", "0", "允许好友查看我的成绩", "") + entry("102", "0", "接收陌生人的消息", ""));
			}
			return result("0", entry("201", "1", "绑定微博账号，分享成绩", " postUrl=\"/op/settings/bind\"")
					.replace("/>", ">" + fields("绑定", "weibo") + "<field type=\"config_id\" value=\"201\"/></item>"));
		case "/op/settings/update":
			if (!status.containsKey(id)) {
				return code(false);
			}
			status.put(id, params.get("status"));
			return code(true);
		case "/op/settings/bind":
			if (!accepted(name, password)) {
				return code(false);
			}
			status.put(params.get("config_id"), "1");
			return code(true);
		default:
			if (path.startsWith("/op/game/sharing/")) {
				return code(accepted(name, password));
			}
			return null;
		}
	}

	/** The stand-in's own rule for names and passwords. */
	static boolean accepted(String name, String password) {
		return !name.isEmpty() && password.length() >= 6;
	}

	static String page(List<Person> list, Map<String, String> params) {
		int size = Integer.parseInt(params.getOrDefault("size", "10"));
		int pageCount = Math.max(1, (list.size() + size - 1) / size);
		int page = Math.max(1, Math.min(pageCount, Integer.parseInt(params.getOrDefault("page", "1"))));
		StringBuilder rows = new StringBuilder();
		for (Person person : list.subList((page - 1) * size, Math.min(list.size(), page * size))) {
			rows.append("<friend id=\"" + person.id + "\" name=\"" + escape(person.name) + "\" detail=\"" + person.detail
					+ "\" detailSuffix=\"" + person.suffix + "\"/>");
		}
		return "<result code=\"0\" pageCount=\"" + pageCount + "\" currentPage=\"" + page + "\">" + rows + "</result>";
	}

	static String rank(String id, String parentId, String name, String value) {
		return "<rank id=\"" + id + "\" parentId=\"" + parentId + "\" name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	static String sharing(String id, String name, String site) {
		return "<item id=\"" + id + "\" name=\"" + name + "\" url=\"/op/games/@gameId@/sharing/" + site + "\">"
				+ fields("分享", site) + "</item>";
	}

	static String entry(String id, String type, String description, String more) {
		return "<item id=\"" + id + "\" type=\"" + type + "\" status=\"" + status.get(id) + "\" description=\""
				+ description + "\"" + more + "/>";
	}

	static String fields(String submit, String source) {
		return "<field type=\"name\" label=\"账号\"/><field type=\"password\" label=\"密码\"/>"
				+ "<field type=\"source\" value=\"" + source + "\"/><field type=\"submit\" label=\"" + submit
				+ "\"/><field type=\"button\" label=\"返回\"/>";
	}

	static String code(boolean ok) {
		return result(ok ? "0" : "1", "");
	}

	static String result(String code, String content) {
		return "<result code=\"" + code + "\">" + content + "</result>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** name=value&..., each value URL-decoded as the MIDlet's Util.encode wrote it. */
	static Map<String, String> params(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}
}
