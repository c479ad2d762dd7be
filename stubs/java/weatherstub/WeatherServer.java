/*
 * Stand-in for the four web services that the app's WeatherHelper asks, none of which can be had
 * here: the place-name lookup (where.yahooapis.com/geocode), the forecast feed
 * (weather.yahooapis.com/forecastrss) and the two time-zone lookups (ws.geonames.org/timezone, then
 * api.askgeo.com/.../query.xml). One HTTP server answers all four paths from the places in
 * stubs/places.csv, in the XML shapes that WeatherHelper's parsers read, with temperatures in
 * Fahrenheit. stubs/hosts sends the four host names to this machine.
 */
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
	private static final int NAME = 0, POSTAL = 1, WOEID = 2, COUNTRY = 3, LAT = 4, LONG = 5, TIMEZONE = 6,
			CONDITIONS = 7, TEMP = 8, HUMIDITY = 9, PRESSURE = 10, SUNRISE = 11, SUNSET = 12, TODAY = 13, TOMORROW = 16;

	private final HttpServer server;
	private final List<String[]> places = new ArrayList<String[]>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Serves the places of stubs/places.csv on 127.0.0.1:80, where stubs/hosts sends the services' names. */
	public static WeatherServer start() throws IOException {
		return new WeatherServer(new File("stubs/places.csv"), 80);
	}

	public WeatherServer(File placesFile, int port) throws IOException {
		for (String line : Files.readAllLines(placesFile.toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0) {
				places.add(line.split(";"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The paths and queries asked so far, oldest first. */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path + "?" + exchange.getRequestURI().getRawQuery());
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		if (path.equals("/geocode")) {
			body = geocode(query.get("q"));
		} else if (path.equals("/forecastrss")) {
			String[] place = byWoeid(query.get("w"));
			body = place == null ? "Unknown woeid" : forecast(place);
			status = place == null ? 404 : 200;
		} else if (path.equals("/timezone")) {
			// Both time-zone paths answer with the zone of the listed place nearest by squared
			// degree difference, unlike geonames and the other service, which give the zone the
			// point lies in. A point near a zone border may therefore get a neighbour's zone here.
			String[] place = nearest(query.get("lat"), query.get("lng"));
			body = place == null ? "<geonames><status message=\"invalid lat/lng\" value=\"14\"/></geonames>"
					: "<geonames><timezone><timezoneId>" + place[TIMEZONE] + "</timezoneId></timezone></geonames>";
		} else if (path.endsWith("/query.xml")) {
			String[] point = String.valueOf(query.get("points")).split(",");
			String[] place = point.length == 2 ? nearest(point[0], point[1]) : null;
			body = "<response><data>" + (place == null ? "" : "<result timeZone=\"" + place[TIMEZONE] + "\"/>") + "</data></response>";
		} else {
			status = 404;
			body = "Not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/** Looks a place up by name or postal code, or both as "name postal"; no match gives no woeid. */
	private String geocode(String q) {
		String asked = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
		for (String[] place : places) {
			String name = place[NAME].toLowerCase(Locale.ROOT);
			String postal = place[POSTAL].toLowerCase(Locale.ROOT);
			if (asked.length() > 0 && (asked.equals(name) || asked.equals(postal) || asked.startsWith(name + " ")
					|| asked.endsWith(" " + postal))) {
				return "<ResultSet version=\"1.0\"><Error>0</Error><Found>1</Found><Result><city>" + place[NAME]
						+ "</city><country>" + place[COUNTRY] + "</country><woeid>" + place[WOEID] + "</woeid></Result></ResultSet>";
			}
		}
		return "<ResultSet version=\"1.0\"><Error>0</Error><Found>0</Found></ResultSet>";
	}

	private String[] byWoeid(String woeid) {
		for (String[] place : places) {
			if (place[WOEID].equals(woeid)) {
				return place;
			}
		}
		return null;
	}

	/** The place closest to a latitude and longitude, or null when they are not numbers. */
	private String[] nearest(String lat, String lng) {
		try {
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
			String[] best = null;
			double bestDistance = Double.MAX_VALUE;
			for (String[] place : places) {
				double dLat = Double.parseDouble(place[LAT]) - la;
				double dLong = Math.abs(Double.parseDouble(place[LONG]) - lo);
				dLong = Math.min(dLong, 360 - dLong);
				double distance = dLat * dLat + dLong * dLong;
				if (distance < bestDistance) {
					bestDistance = distance;
					best = place;
				}
			}
			return best;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The RSS feed: current conditions, then today's forecast, then tomorrow's. */
	private static String forecast(String[] p) {
		SimpleDateFormat day = new SimpleDateFormat("EEE", Locale.US);
		Calendar date = Calendar.getInstance();
		String today = day.format(date.getTime());
		date.add(Calendar.DAY_OF_MONTH, 1);
		String tomorrow = day.format(date.getTime());
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\""
				+ " xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\">\n<channel>\n"
				+ "<title>Weather - " + p[NAME] + ", " + p[COUNTRY] + "</title>\n"
				+ "<yweather:location city=\"" + p[NAME] + "\" region=\"\" country=\"" + p[COUNTRY] + "\"/>\n"
				+ "<yweather:units temperature=\"F\"/>\n"
				+ "<yweather:atmosphere humidity=\"" + p[HUMIDITY] + "\" pressure=\"" + p[PRESSURE] + "\"/>\n"
				+ "<yweather:astronomy sunrise=\"" + p[SUNRISE] + "\" sunset=\"" + p[SUNSET] + "\"/>\n"
				+ "<item>\n<geo:lat>" + p[LAT] + "</geo:lat>\n<geo:long>" + p[LONG] + "</geo:long>\n"
				+ "<yweather:condition text=\"" + p[CONDITIONS] + "\" temp=\"" + p[TEMP] + "\"/>\n"
				+ forecastDay(today, p, TODAY) + forecastDay(tomorrow, p, TOMORROW)
				+ "</item>\n</channel>\n</rss>\n";
	}

	/**
	 * The forecast and condition elements here have no date or code attribute, though Yahoo's feed
	 * gave both.
	 */
	private static String forecastDay(String day, String[] p, int first) {
		return "<yweather:forecast day=\"" + day + "\" low=\"" + p[first] + "\" high=\"" + p[first + 1] + "\" text=\""
				+ p[first + 2] + "\"/>\n";
	}
}
