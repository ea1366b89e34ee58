/*
 * Looks up the address of a latitude/longitude pair with one blocking HTTP GET and copies five
 * parts of the first match into this object's public fields. Any failure, from building the URL to
 * parsing the answer, is printed and swallowed, so callers see only fields that stayed as they
 * were.
 */
package pririZa;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dal.tables.OBDDeviceData;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

// The street address of a position, from Bing Maps' "Find a Location by Point" service.
// Its address is the system property bing.url, its key bing.key.
public class BingAddress {

    public String Location;
    public String City;
    public String State;
    public String Country;
    public String PostalCode;

    public void RetrieveFormatedAddressFromBing(String latitude, String longitude, OBDDeviceData data) {
        try {
            // With the default base, latitude 49.19 and longitude -122.85, this gives
            // .../Locations/49.19,-122.85?key= followed by the key; the base must end in a slash,
            // and the coordinates are inserted unescaped.
            String url = String.format("%1$s%2$s,%3$s?key=%4$s", System.getProperty("bing.url", "https://dev.virtualearth.net/REST/v1/Locations/"), latitude, longitude, System.getProperty("bing.key", ""));
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException(String.format("Bing Maps answered %1$s", response.statusCode()));
            }
            JsonArray resources = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("resourceSets").get(0).getAsJsonObject().getAsJsonArray("resources");
            // When there is no match, the method returns without touching the fields, so values
            // from an earlier lookup on the same object remain.
            if (resources.size() == 0) {
                return;
            }
            JsonObject address = resources.get(0).getAsJsonObject().getAsJsonObject("address");
            Location = GetValue(address, "formattedAddress");
            City = GetValue(address, "locality");
            State = GetValue(address, "adminDistrict");
            Country = GetValue(address, "countryRegion");
            PostalCode = GetValue(address, "postalCode");
        } catch (Exception ex) {
            System.out.println("Exception:" + ex);
        }
    }

    private static String GetValue(JsonObject address, String key) {
        JsonElement value = address.get(key);
        // A key that is missing from the address gives null for that field.
        return value == null ? null : value.getAsString();
    }
}
