// Part of the stand-in server (see StandIn): the app's back end for offline maps. It answers from
// data.txt: the countries and cities whose map can be saved ([countries], [cities]), a city's bounds
// and zoom levels, and the clusters and hotspots inside the bounds asked for ([hotspots]).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The back end's offline maps under /api/offlinemaps/. */
final class OfflineMaps {

    private static final String PREFIX = "/api/offlinemaps/";

    /** The clusters split the bounds asked for into this many rows and as many columns. */
    private static final int GRID = 4;

    private OfflineMaps() {
    }

    static void register(HttpServer server, Data data) {
        server.createContext(PREFIX, exchange -> {
            try {
                answer(exchange, data);
            } catch (NumberFormatException | NullPointerException e) {
                error(exchange, 400, "Missing or malformed parameter");
            }
        });
    }

    private static void answer(HttpExchange exchange, Data data) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            error(exchange, 401, "Not signed in");
            return;
        }
        Map<String, String> query = Http.query(exchange);
        switch (exchange.getRequestURI().getPath().substring(PREFIX.length())) {
            case "countries":
                Http.json(exchange, 200, countries(data).toString());
                break;
            case "city":
                Map<String, String> city = data.find("cities", "id", String.valueOf(Integer.parseInt(query.get("cityId"))));
                if (city == null) {
                    error(exchange, 404, "No such city");
                } else {
                    Http.json(exchange, 200, city(city).toString());
                }
                break;
            case "clusters":
                Http.json(exchange, 200, clusters(inBounds(data, bounds(query)), bounds(query)).toString());
                break;
            case "hotspots":
                JsonArray hotspots = new JsonArray();
                inBounds(data, bounds(query)).forEach(row -> hotspots.add(hotspot(row)));
                Http.json(exchange, 200, hotspots.toString());
                break;
            default:
                error(exchange, 404, "Not found");
        }
    }

    /** Each country with its cities, as OfflineCountry and OfflineCity read them. */
    private static JsonArray countries(Data data) {
        JsonArray countries = new JsonArray();
        for (Map<String, String> row : data.rows("countries")) {
            JsonArray cities = new JsonArray();
            for (Map<String, String> cityRow : data.rows("cities")) {
                if (cityRow.get("countryId").equals(row.get("id"))) {
                    JsonObject city = new JsonObject();
                    city.addProperty("cityId", Integer.parseInt(cityRow.get("id")));
                    city.addProperty("cityName", cityRow.get("name"));
                    city.addProperty("stateName", cityRow.get("state"));
                    cities.add(city);
                }
            }
            JsonObject country = new JsonObject();
            country.addProperty("name", row.get("name"));
            country.add("cities", cities);
            countries.add(country);
        }
        return countries;
    }

    /** A city's bounds and zoom levels, as OfflineCityDetails reads them. */
    private static JsonObject city(Map<String, String> row) {
        JsonObject city = new JsonObject();
        city.addProperty("cityId", Integer.parseInt(row.get("id")));
        city.addProperty("city", row.get("name"));
        city.addProperty("northeastLat", Double.parseDouble(row.get("north")));
        city.addProperty("northeastLng", Double.parseDouble(row.get("east")));
        city.addProperty("southwestLat", Double.parseDouble(row.get("south")));
        city.addProperty("southwestLng", Double.parseDouble(row.get("west")));
        city.addProperty("minZoom", Float.parseFloat(row.get("minZoom")));
        city.addProperty("maxZoom", Float.parseFloat(row.get("maxZoom")));
        return city;
    }

    /** The bounds of the query: north, east, south and west from nelat, nelng, swlat and swlng. */
    private static double[] bounds(Map<String, String> query) {
        return new double[]{Double.parseDouble(query.get("nelat")), Double.parseDouble(query.get("nelng")),
                Double.parseDouble(query.get("swlat")), Double.parseDouble(query.get("swlng"))};
    }

    /** The hotspots inside the bounds. */
    private static List<Map<String, String>> inBounds(Data data, double[] bounds) {
        List<Map<String, String>> hotspots = new ArrayList<>();
        for (Map<String, String> row : data.rows("hotspots")) {
            double lat = Double.parseDouble(row.get("lat"));
            double lng = Double.parseDouble(row.get("lng"));
            if (lat <= bounds[0] && lng <= bounds[1] && lat >= bounds[2] && lng >= bounds[3]) {
                hotspots.add(row);
            }
        }
        return hotspots;
    }

    /**
     * The hotspots grouped by the cell of a GRID by GRID split of the bounds that each lies in; every
     * hotspot belongs to a cluster, as the offline-map dialogs count the hotspots by the clusters' sizes.
     */
    private static JsonObject clusters(List<Map<String, String>> hotspots, double[] bounds) {
        Map<Integer, List<Map<String, String>>> cells = new LinkedHashMap<>();
        for (Map<String, String> row : hotspots) {
            int r = cell(Double.parseDouble(row.get("lat")), bounds[2], bounds[0]);
            int c = cell(Double.parseDouble(row.get("lng")), bounds[3], bounds[1]);
            cells.computeIfAbsent(r * GRID + c, k -> new ArrayList<>()).add(row);
        }
        JsonArray clusters = new JsonArray();
        for (List<Map<String, String>> cell : cells.values()) {
            double lat = 0;
            double lng = 0;
            JsonArray members = new JsonArray();
            for (Map<String, String> row : cell) {
                lat += Double.parseDouble(row.get("lat")) / cell.size();
                lng += Double.parseDouble(row.get("lng")) / cell.size();
                members.add(hotspot(row));
            }
            JsonObject centroid = new JsonObject();
            centroid.addProperty("Latitude", lat);
            centroid.addProperty("Longitude", lng);
            JsonObject cluster = new JsonObject();
            cluster.add("Centroid", centroid);
            cluster.addProperty("Size", cell.size());
            cluster.add("Hotspots", members);
            clusters.add(cluster);
        }
        JsonObject response = new JsonObject();
        response.add("Clusters", clusters);
        response.add("Hotspots", new JsonArray());
        return response;
    }

    private static int cell(double value, double low, double high) {
        return high > low ? Math.min(GRID - 1, (int) ((value - low) / (high - low) * GRID)) : 0;
    }

    /** A hotspot as com.weldezo.model.Hotspot reads it, in the hotspot finder's form. */
    private static JsonElement hotspot(Map<String, String> row) {
        return new Gson().toJsonTree(Finder.hotspot(row, 0));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        Http.json(exchange, code, body.toString());
    }
}
