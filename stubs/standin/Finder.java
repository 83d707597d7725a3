// Part of the stand-in server (see StandIn): the hotspot finder.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The hotspot finder under /hotspot-finder/, answering from the hotspots of data.txt in the JSON
 * shapes of com.weldezo's Hotspot, Cluster and ClusterResponse. Distances are in miles.
 */
final class Finder {

    private static final Gson GSON = new Gson();
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final double EARTH_RADIUS_MILES = 3958.8;
    /** The site types that the filters "restaurant", "hotel" and "airport" name; the rest are "misc". */
    private static final List<String> NAMED_TYPES = Arrays.asList("restaurant", "hotel", "airport");

    private Finder() {
    }

    static void register(HttpServer server, Data data) {
        server.createContext("/hotspot-finder/getwithingeohashcluster", exchange -> clusters(exchange, data));
        server.createContext("/hotspot-finder/v4/getnearbyhotspots", exchange -> nearby(exchange, data));
    }

    /**
     * The hotspots inside nelat/nelng/swlat/swlng whose type the sitetype filter names (a list
     * such as "restaurant,airport"; empty for all), grouped by geohash cells about an eighth of
     * the area wide: a cell of two or more is a cluster at their centre, a single one a hotspot.
     */
    private static void clusters(HttpExchange exchange, Data data) throws IOException {
        Map<String, String> query = Http.query(exchange);
        double neLat = Double.parseDouble(query.get("nelat"));
        double neLng = Double.parseDouble(query.get("nelng"));
        double swLat = Double.parseDouble(query.get("swlat"));
        double swLng = Double.parseDouble(query.get("swlng"));
        List<String> filter = new ArrayList<>();
        for (String type : query.getOrDefault("sitetype", "").toLowerCase(Locale.ROOT).split(",")) {
            if (!type.trim().isEmpty()) {
                filter.add(type.trim());
            }
        }
        int precision = precision(Math.max(neLat - swLat, (neLng - swLng) / 2));
        Map<String, List<Map<String, String>>> cells = new LinkedHashMap<>();
        for (Map<String, String> row : data.rows("hotspots")) {
            double lat = Double.parseDouble(row.get("lat"));
            double lng = Double.parseDouble(row.get("lng"));
            String type = row.get("siteType").toLowerCase(Locale.ROOT);
            boolean shown = filter.isEmpty() || filter.contains(NAMED_TYPES.contains(type) ? type : "misc");
            if (shown && lat >= swLat && lat <= neLat && lng >= swLng && lng <= neLng) {
                cells.computeIfAbsent(geohash(lat, lng, precision), cell -> new ArrayList<>()).add(row);
            }
        }
        List<Map<String, Object>> clusters = new ArrayList<>();
        List<Map<String, Object>> single = new ArrayList<>();
        for (List<Map<String, String>> rows : cells.values()) {
            List<Map<String, Object>> hotspots = new ArrayList<>();
            double lat = 0;
            double lng = 0;
            for (Map<String, String> row : rows) {
                hotspots.add(hotspot(row, 0));
                lat += Double.parseDouble(row.get("lat")) / rows.size();
                lng += Double.parseDouble(row.get("lng")) / rows.size();
            }
            if (rows.size() == 1) {
                single.addAll(hotspots);
            } else {
                Map<String, Object> centroid = new LinkedHashMap<>();
                centroid.put("Latitude", lat);
                centroid.put("Longitude", lng);
                Map<String, Object> cluster = new LinkedHashMap<>();
                cluster.put("Centroid", centroid);
                cluster.put("Size", rows.size());
                cluster.put("Hotspots", hotspots);
                clusters.add(cluster);
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Clusters", clusters);
        response.put("Hotspots", single);
        Http.json(exchange, 200, GSON.toJson(response));
    }

    /** The hotspots within `miles` of lat/lng, nearest first, at most `limit` of them. */
    private static void nearby(HttpExchange exchange, Data data) throws IOException {
        Map<String, String> query = Http.query(exchange);
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        double miles = Double.parseDouble(query.get("miles"));
        int limit = Integer.parseInt(query.get("limit"));
        List<Map<String, Object>> hotspots = new ArrayList<>();
        for (Map<String, String> row : data.rows("hotspots")) {
            double distance = miles(lat, lng, Double.parseDouble(row.get("lat")), Double.parseDouble(row.get("lng")));
            if (distance <= miles) {
                hotspots.add(hotspot(row, distance));
            }
        }
        hotspots.sort(Comparator.comparingDouble(h -> (Double) h.get("Distance")));
        Http.json(exchange, 200, GSON.toJson(hotspots.subList(0, Math.min(Math.max(limit, 0), hotspots.size()))));
    }

    /** A hotspot as com.weldezo.model.Hotspot reads it. */
    static Map<String, Object> hotspot(Map<String, String> row, double distance) {
        Map<String, Object> hotspot = new LinkedHashMap<>();
        hotspot.put("SSID", row.get("ssid"));
        hotspot.put("SiteType", row.get("siteType"));
        hotspot.put("SiteName", row.get("siteName"));
        hotspot.put("Latitude", Double.parseDouble(row.get("lat")));
        hotspot.put("Longitude", Double.parseDouble(row.get("lng")));
        hotspot.put("SiteAddress", row.get("address"));
        hotspot.put("City", row.get("city"));
        hotspot.put("State", row.get("state"));
        hotspot.put("Country", row.get("country"));
        hotspot.put("Distance", distance);
        return hotspot;
    }

    /** Great-circle distance in miles. */
    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    /** The longest geohash whose cells are still an eighth of the span (in degrees of latitude) high. */
    private static int precision(double span) {
        int precision = 1;
        while (precision < 12 && 180 / Math.pow(2, 5 * (precision + 1) / 2) >= span / 8) {
            precision++;
        }
        return precision;
    }

    private static String geohash(double lat, double lng, int precision) {
        double[] latRange = {-90, 90};
        double[] lngRange = {-180, 180};
        StringBuilder hash = new StringBuilder();
        int bits = 0;
        int value = 0;
        boolean even = true;
        while (hash.length() < precision) {
            double[] range = even ? lngRange : latRange;
            double mid = (range[0] + range[1]) / 2;
            double coordinate = even ? lng : lat;
            value <<= 1;
            if (coordinate >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return hash.toString();
    }
}
