/*
 * Part of the stand-in for the app's content server: Google's Places nearby search and geocoding
 * (/maps/api/place/nearbysearch/json, /maps/api/geocode/json), answered in Google's response format from
 * the server's tables data/places.json (Places results) and data/addresses.json (geocoding results).
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.ContentServer.Request;
import stubs.server.ContentServer.Response;

final class MapsService {

    private static final int PAGE_SIZE = 3;
    private static final double EARTH_RADIUS_METRES = 6371000;

    private final List<Object> places;
    private final List<Object> addresses;

    @SuppressWarnings("unchecked")
    MapsService(Path placesFile, Path addressesFile) throws IOException {
        places = (List<Object>) Json.parse(new String(Files.readAllBytes(placesFile), StandardCharsets.UTF_8));
        addresses = (List<Object>) Json.parse(new String(Files.readAllBytes(addressesFile), StandardCharsets.UTF_8));
    }

    Response answer(String path, Request request) {
        // The key parameter is never read, so requests succeed without one, whereas Google's web
        // services refuse a request that lacks a valid key.
        if (path.equals("/maps/api/place/nearbysearch/json")) {
            return nearbySearch(request.param("location") + ";" + request.param("radius") + ";" + request.param("types"), request.param("pagetoken"));
        }
        if (path.equals("/maps/api/geocode/json")) {
            return geocode(request.param("address"));
        }
        return Response.status(404);
    }

    /**
     * The places within radius metres of location that have one of the types (any type when none is given),
     * nearest first, PAGE_SIZE to a page. A page token holds the search and the position of the next page.
     */
    private Response nearbySearch(String search, String pageToken) {
        int first = 0;
        try {
            // This page token is just the search and the next position in URL-safe Base64, and it
            // works at once; Google's tokens are opaque and become valid only after a short delay.
            if (!pageToken.isEmpty()) {
                String[] searchAndPosition = new String(Base64.getUrlDecoder().decode(pageToken), StandardCharsets.UTF_8).split("#");
                search = searchAndPosition[0];
                first = Integer.parseInt(searchAndPosition[1]);
            }
            String[] fields = search.split(";", -1);
            String[] location = fields[0].split(",");
            final double lat = Double.parseDouble(location[0]);
            final double lng = Double.parseDouble(location[1]);
            double radius = Double.parseDouble(fields[1]);
            List<String> types = fields[2].isEmpty() ? Collections.<String>emptyList() : Arrays.asList(fields[2].split("\\|"));

            List<Map<String, Object>> found = new ArrayList<>();
            for (Object place : places) {
                Map<String, Object> result = cast(place);
                if (distance(lat, lng, result) <= radius && (types.isEmpty() || !Collections.disjoint(types, (List<?>) result.get("types")))) {
                    found.add(result);
                }
            }
            Collections.sort(found, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return Double.compare(distance(lat, lng, a), distance(lat, lng, b));
                }
            });

            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
            if (first + PAGE_SIZE < found.size()) {
                String nextPage = search + "#" + (first + PAGE_SIZE);
                answer.put("next_page_token", Base64.getUrlEncoder().withoutPadding().encodeToString(nextPage.getBytes(StandardCharsets.UTF_8)));
            }
            answer.put("results", found.subList(Math.min(first, found.size()), Math.min(first + PAGE_SIZE, found.size())));
            return Response.json(answer);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", "INVALID_REQUEST");
            answer.put("results", Collections.emptyList());
            return Response.json(answer);
        }
    }

    /** The addresses whose formatted_address holds every word of the address asked for. */
    private Response geocode(String address) {
        List<String> words = words(address);
        List<Object> results = new ArrayList<>();
        for (Object entry : addresses) {
            // Only entries already in the table whose formatted_address holds every word can
            // match. An empty address gives ZERO_RESULTS here, where Google answers
            // INVALID_REQUEST.
            if (!words.isEmpty() && words((String) cast(entry).get("formatted_address")).containsAll(words)) {
                results.add(entry);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        answer.put("results", results);
        return Response.json(answer);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")));
        words.remove("");
        return words;
    }

    /** Haversine distance in metres from (lat, lng) to a result's geometry.location. */
    private static double distance(double lat, double lng, Map<String, Object> result) {
        Map<String, Object> location = cast(cast(result.get("geometry")).get("location"));
        double placeLat = ((Number) location.get("lat")).doubleValue();
        double placeLng = ((Number) location.get("lng")).doubleValue();
        double dLat = Math.toRadians(placeLat - lat);
        double dLng = Math.toRadians(placeLng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(placeLat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object jsonObject) {
        return (Map<String, Object>) jsonObject;
    }
}
