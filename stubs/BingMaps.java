// Stand-in for Bing Maps' Locations service ("Find a Location by Point"), which can't be reached here.
// Run: java stubs/BingMaps.java 8089, then point the decoder at it with -Dbing.url=http://localhost:8089/REST/v1/Locations/
// GET /REST/v1/Locations/{lat},{lon} answers with the nearest of the places below within 50 km, or with no resource.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the Locations path on the port given as the first argument, answering each point with a
 * Bing-shaped JSON body built from the table below by haversine distance. The key query parameter
 * is ignored here, whereas Bing Maps rejects requests without a valid key with status 401, so a
 * wrong bing.key still gets answers from this stub.
 */
public class BingMaps {

    // formatted address, locality, admin district, country, postal code, latitude, longitude
    static final String[][] Places = {
            {"Surrey, BC V3T, Canada", "Surrey", "BC", "Canada", "V3T", "49.1913", "-122.8490"},
            {"Vancouver, BC V6B, Canada", "Vancouver", "BC", "Canada", "V6B", "49.2827", "-123.1207"},
            {"Seattle, WA 98104, United States", "Seattle", "WA", "United States", "98104", "47.6062", "-122.3321"},
            {"Portland, OR 97204, United States", "Portland", "OR", "United States", "97204", "45.5152", "-122.6784"},
            {"The Dalles, OR 97058, United States", "The Dalles", "OR", "United States", "97058", "45.5946", "-121.1787"},
    };

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/REST/v1/Locations/", BingMaps::Locations);
        server.start();
        System.out.println("Bing Maps stand-in on port " + args[0]);
    }

    static void Locations(HttpExchange exchange) throws IOException {
        String[] point = exchange.getRequestURI().getPath().substring("/REST/v1/Locations/".length()).split(",");
        double lat, lon;
        try {
            lat = Double.parseDouble(point[0]);
            lon = Double.parseDouble(point[1]);
        } catch (RuntimeException ex) {
            Answer(exchange, 400, "{\"statusCode\":400,\"errorDetails\":[\"The point is not a latitude,longitude pair.\"]}");
            return;
        }
        String[] nearest = null;
        double nearestKm = 50;
        for (String[] place : Places) {
            double km = Kilometers(lat, lon, Double.parseDouble(place[5]), Double.parseDouble(place[6]));
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        String resources = nearest == null ? "" : String.format(
                "{\"name\":\"%1$s\",\"point\":{\"type\":\"Point\",\"coordinates\":[%6$s,%7$s]},\"address\":{\"formattedAddress\":\"%1$s\",\"locality\":\"%2$s\",\"adminDistrict\":\"%3$s\",\"countryRegion\":\"%4$s\",\"postalCode\":\"%5$s\"}}",
                (Object[]) nearest);
        Answer(exchange, 200, String.format("{\"statusCode\":200,\"resourceSets\":[{\"estimatedTotal\":%1$s,\"resources\":[%2$s]}]}", nearest == null ? 0 : 1, resources));
    }

    // great-circle distance (haversine) on a 6371 km sphere
    static double Kilometers(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    static void Answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
