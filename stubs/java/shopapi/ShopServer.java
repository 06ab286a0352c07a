/*
 * Stand-in for the shop's HTTP API (api.shop.example, api.store.example) and picture hosts
 * (img.shop.example, media.store.example), which can't be had here. It listens on 127.0.0.1 and
 * becomes this JVM's HTTP proxy (http.proxyHost / http.proxyPort), so the app's own URLs reach it
 * unchanged. Every answer is computed from a JSON data file: filtered by the query's ids, state and
 * phone, paged by PageIndex/PageSize. Path and parameter names match case-insensitively.
 */
package shopapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShopServer {

	private static final File PICTURES = new File("stubs/pictures");

	private final JSONObject data;
	private final HttpServer server;

	/** Reads the data file (collections orders, customers, products, categories) and starts serving. */
	public ShopServer(String dataFile) throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath().toLowerCase(Locale.ROOT);
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = new byte[0];
		if (path.startsWith("/api/")) {
			JSONObject answer = answer(name, query(uri.getRawQuery()));
			if (answer != null) {
				body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} else if (new File(PICTURES, name).isFile()) {
			body = Files.readAllBytes(new File(PICTURES, name).toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		}
		exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject answer(String name, Map<String, String> q) {
		switch (name) {
		case "getorderbystate":
			return page(find("orders", q, "shopid", "userid", "state"), q);
		case "getallorderbyuserid":
			return page(find("orders", q, "shopid", "userid"), q);
		case "getorderdetail":
			return one(find("orders", q, "orderno"));
		case "getsearchcustomer":
			return page(find("customers", q, "shopid", "telephone"), q);
		case "showproductlist":
			return page(find("products", q, "shopid"), q);
		case "getproductinfo":
			List<JSONObject> infos = new ArrayList<JSONObject>();
			for (JSONObject product : find("products", q, "productid")) {
				JSONObject info = (JSONObject) product.clone();
				Map<String, String> group = Collections.singletonMap("productcategoryid", String.valueOf(field(product, "productcategoryid")));
				for (JSONObject category : find("categories", group, "productcategoryid")) {
					info.put("ProductCategoryName", field(category, "categoryname"));
				}
				infos.add(info);
			}
			return one(infos);
		case "getproductcategory":
			return page(find("categories", q, "shopid"), q);
		case "editproductcategory":
			List<JSONObject> product = find("products", q, "productid");
			List<JSONObject> category = find("categories", q, "productcategoryid");
			if (product.isEmpty() || category.isEmpty()) {
				return one(Collections.<JSONObject>emptyList());
			}
			product.get(0).put("ProductCategoryId", field(category.get(0), "productcategoryid"));
			return one(product);
		default:
			return null;
		}
	}

	/** The items of a collection whose fields equal each of the given query parameters that the query holds. */
	private List<JSONObject> find(String collection, Map<String, String> q, String... keys) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : data.getJSONArray(collection)) {
			JSONObject item = (JSONObject) o;
			boolean match = true;
			for (String key : keys) {
				String wanted = q.get(key);
				Object value = field(item, key.equals("state") ? "trasferstate" : key);
				match &= wanted == null || wanted.equals(String.valueOf(value));
			}
			if (match) {
				found.add(item);
			}
		}
		return found;
	}

	private static Object field(JSONObject item, String name) {
		for (Map.Entry<String, Object> entry : item.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static JSONObject page(List<JSONObject> items, Map<String, String> q) {
		int size = Integer.parseInt(q.getOrDefault("pagesize", String.valueOf(Math.max(1, items.size()))));
		int from = (Integer.parseInt(q.getOrDefault("pageindex", "1")) - 1) * size;
		List<JSONObject> page = items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()));
		JSONObject answer = new JSONObject();
		answer.put("Status", page.isEmpty() ? 300 : 200);
		answer.put("Result", page);
		return answer;
	}

	private static JSONObject one(List<JSONObject> items) {
		JSONObject answer = new JSONObject();
		answer.put("Status", items.isEmpty() ? 300 : 200);
		if (!items.isEmpty()) {
			answer.put("Result", items.get(0));
		}
		return answer;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0].toLowerCase(Locale.ROOT), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return q;
	}
}
