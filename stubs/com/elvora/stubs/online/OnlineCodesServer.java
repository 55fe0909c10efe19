package com.elvora.stubs.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the online codes service (quickset/online, JOBS.md §B): an HTTP server on this
 * machine (JDK com.sun.net.httpserver) answering "POST /codes/&lt;Method&gt;" with a flat JSON
 * body, from its own data file (codes.txt beside this class, see OnlineCodesData):
 * <ul>
 * <li>GetBrands / GetBrandsLike: brands of the device types in a region (GetBrandsLike: names
 * starting with brandsStartWith, any case), sorted; page index from 1, page size 0 = all.</li>
 * <li>GetCodes: codesets of a brand, less codesToExclude; page index from 0.</li>
 * <li>ModelSearchEx: models matching a model name with a score of at least fuzzyThreshold (of the
 * brand, when given), best first, with their codesets and scores; page index from 0.</li>
 * <li>GetPicks: the codeset binary of a code, Base64.</li>
 * <li>AuthenticateUser: the maker's sign-in; this stand-in always refuses it (result 13, access
 * denied). The data methods only check that a ueiRc is present and not one the data file lists
 * as expired (result 10 when not).</li>
 * </ul>
 * Result codes as the client reads them: 0 ok, 10 no or expired auth code, 21 region not served, 30 invalid
 * parameter values, 40 fuzzy threshold too low. resultTotal counts all matches, the arrays hold the
 * requested page. Other paths and methods get HTTP 404 / 405 with an empty body.
 *
 * Listens on the loopback address, port DEFAULT_PORT, path /codes (the OnlineServiceUrl resource in
 * src/main/res/values/online.xml). Tests start it in-process with start(); the running server is
 * kept in the JVM's system properties, so every class loader (Robolectric sandboxes, plain JUnit)
 * shares it.
 */
public class OnlineCodesServer implements HttpHandler {

	public static final int DEFAULT_PORT = 18765;
	public static final String CONTEXT = "/codes";
	/** The data file, relative to the project directory (the working directory of the tests). */
	public static final String DEFAULT_DATA = "stubs/com/elvora/stubs/online/codes.txt";

	static final int RESULT_OK = 0;
	static final int RESULT_NO_AUTH = 10;
	static final int RESULT_ACCESS_DENIED = 13;
	static final int RESULT_REGION_UNAVAILABLE = 21;
	static final int RESULT_INVALID_PARAMETER = 30;
	static final int RESULT_THRESHOLD_TOO_LOW = 40;
	/** Lowest fuzzyThreshold a model search accepts. */
	static final int MIN_FUZZY_THRESHOLD = 20;

	private static final String RUNNING_KEY = "com.elvora.stubs.online.OnlineCodesServer.server";

	private final OnlineCodesData data;

	OnlineCodesServer(OnlineCodesData data) {
		this.data = data;
	}

	/** Starts the server on the loopback address, DEFAULT_PORT, with DEFAULT_DATA unless it runs already. */
	public static synchronized void start() throws IOException {
		if (System.getProperties().get(RUNNING_KEY) instanceof HttpServer)
			return;
		OnlineCodesData data = OnlineCodesData.load(new File(DEFAULT_DATA));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_PORT), 0);
		server.createContext(CONTEXT + "/", new OnlineCodesServer(data));
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "online-codes-server");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.start();
		System.getProperties().put(RUNNING_KEY, server);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestURI().getPath().substring(CONTEXT.length() + 1);
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, null);
				return;
			}
			JsonObject request = readBody(exchange.getRequestBody());
			JsonObject response;
			if (method.equals("AuthenticateUser"))
				response = authenticateUser();
			else if (method.equals("GetBrands"))
				response = getBrands(request, false);
			else if (method.equals("GetBrandsLike"))
				response = getBrands(request, true);
			else if (method.equals("GetCodes"))
				response = getCodes(request);
			else if (method.equals("ModelSearchEx"))
				response = modelSearch(request);
			else if (method.equals("GetPicks"))
				response = getPicks(request);
			else
				response = null;
			reply(exchange, response == null ? 404 : 200, response);
		} catch (IllegalStateException | com.google.gson.JsonParseException e) {
			// body not a JSON object
			reply(exchange, 400, null);
		} finally {
			exchange.close();
		}
	}

	private static JsonObject readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/** The maker's sign-in stays in force: always refused. */
	private JsonObject authenticateUser() {
		JsonObject response = new JsonObject();
		response.addProperty("AuthenticateUserResult", RESULT_ACCESS_DENIED);
		response.addProperty("ueiRc", "");
		return response;
	}

	private JsonObject getBrands(JsonObject request, boolean like) {
		String resultName = "GetBrandsResponseResult";
		int result = checkCommon(request);
		String prefix = like ? string(request, "brandsStartWith") : null;
		if (result == RESULT_OK && like && (prefix == null || prefix.length() == 0))
			result = RESULT_INVALID_PARAMETER;
		if (result != RESULT_OK)
			return failure(resultName, result);
		List<String> brands = data.brands(integer(request, "region"), types(request), prefix);
		JsonObject response = new JsonObject();
		response.addProperty(resultName, RESULT_OK);
		response.addProperty("resultTotal", brands.size());
		response.add("brands", strings(page(brands, integer(request, "resultPageIndex", 1) - 1, integer(request, "resultPageSize", 0))));
		return response;
	}

	private JsonObject getCodes(JsonObject request) {
		String resultName = "GetCodesResponseResult";
		int result = checkCommon(request);
		String brand = string(request, "brand");
		if (result == RESULT_OK && (brand == null || brand.length() == 0))
			result = RESULT_INVALID_PARAMETER;
		if (result != RESULT_OK)
			return failure(resultName, result);
		List<String> exclude = new ArrayList<String>();
		String excluded = string(request, "codesToExclude");
		if (excluded != null)
			for (String code : excluded.split(","))
				if (code.trim().length() > 0)
					exclude.add(code.trim());
		List<String> codes = data.codes(integer(request, "region"), types(request), brand, exclude);
		JsonObject response = new JsonObject();
		response.addProperty(resultName, RESULT_OK);
		response.addProperty("resultTotal", codes.size());
		response.add("codes", strings(page(codes, integer(request, "resultPageIndex", 0), integer(request, "resultPageSize", 0))));
		return response;
	}

	private JsonObject modelSearch(JsonObject request) {
		String resultName = "ModelSearchExResult";
		int result = checkCommon(request);
		String model = string(request, "model");
		Integer threshold = integer(request, "fuzzyThreshold");
		if (result == RESULT_OK && (model == null || model.length() == 0 || threshold == null || threshold > 100))
			result = RESULT_INVALID_PARAMETER;
		if (result == RESULT_OK && threshold < MIN_FUZZY_THRESHOLD)
			result = RESULT_THRESHOLD_TOO_LOW;
		if (result != RESULT_OK)
			return failure(resultName, result);
		List<OnlineCodesData.ModelMatch> matches = data.models(integer(request, "region"), types(request),
				string(request, "brand"), model, threshold);
		List<OnlineCodesData.ModelMatch> page = page(matches, integer(request, "resultPageIndex", 0), integer(request, "resultPageSize", 0));
		JsonArray models = new JsonArray();
		JsonArray codes = new JsonArray();
		JsonArray fuzzyValues = new JsonArray();
		for (OnlineCodesData.ModelMatch match : page) {
			models.add(match.model);
			codes.add(match.code);
			fuzzyValues.add(match.score);
		}
		JsonObject response = new JsonObject();
		response.addProperty(resultName, RESULT_OK);
		response.addProperty("resultTotal", matches.size());
		response.add("models", models);
		response.add("codes", codes);
		response.add("fuzzyValues", fuzzyValues);
		return response;
	}

	private JsonObject getPicks(JsonObject request) {
		String resultName = "GetPicksResult";
		if (!hasAuthCode(request))
			return failure(resultName, RESULT_NO_AUTH);
		String code = string(request, "code");
		String deviceType = string(request, "deviceType");
		String picks = code == null ? null : data.picks(code);
		if (picks == null || deviceType == null || !code.startsWith(deviceType))
			return failure(resultName, RESULT_INVALID_PARAMETER);
		JsonObject response = new JsonObject();
		response.addProperty(resultName, RESULT_OK);
		response.addProperty("picks", picks);
		return response;
	}

	/** Checks ueiRc, region and deviceTypes, which every list method needs. */
	private int checkCommon(JsonObject request) {
		if (!hasAuthCode(request))
			return RESULT_NO_AUTH;
		Integer region = integer(request, "region");
		if (region == null || types(request).isEmpty())
			return RESULT_INVALID_PARAMETER;
		if (!data.servesRegion(region))
			return RESULT_REGION_UNAVAILABLE;
		return RESULT_OK;
	}

	private boolean hasAuthCode(JsonObject request) {
		String ueiRc = string(request, "ueiRc");
		return ueiRc != null && ueiRc.length() > 0 && !data.isExpired(ueiRc);
	}

	/** Device type letters of the comma-separated deviceTypes (first letter of each entry). */
	private static List<Character> types(JsonObject request) {
		List<Character> types = new ArrayList<Character>();
		String value = string(request, "deviceTypes");
		if (value != null)
			for (String type : value.split(","))
				if (type.trim().length() > 0)
					types.add(Character.toUpperCase(type.trim().charAt(0)));
		return types;
	}

	private static JsonObject failure(String resultName, int result) {
		JsonObject response = new JsonObject();
		response.addProperty(resultName, result);
		response.addProperty("resultTotal", 0);
		return response;
	}

	private static <T> List<T> page(List<T> items, int index, int size) {
		if (size <= 0)
			return items;
		long from = Math.max(index, 0) * (long) size;
		if (from >= items.size())
			return Collections.emptyList();
		return items.subList((int) from, (int) Math.min(from + size, items.size()));
	}

	private static JsonArray strings(List<String> values) {
		JsonArray array = new JsonArray();
		for (String value : values)
			array.add(value);
		return array;
	}

	private static String string(JsonObject request, String name) {
		JsonElement element = request.get(name);
		if (element == null || !element.isJsonPrimitive())
			return null;
		return element.getAsString();
	}

	private static Integer integer(JsonObject request, String name) {
		JsonElement element = request.get(name);
		if (element == null || !element.isJsonPrimitive())
			return null;
		try {
			return element.getAsInt();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int integer(JsonObject request, String name, int absent) {
		Integer value = integer(request, name);
		return value == null ? absent : value;
	}
}
