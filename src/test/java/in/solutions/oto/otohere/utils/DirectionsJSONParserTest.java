/*
 * Checks that DirectionsJSONParser turns directions JSON with one route into one list of points.
 * Each point is a map holding "lat" and "lng" as strings.
 */
package in.solutions.oto.otohere.utils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class DirectionsJSONParserTest {

    @Test
    public void stepsOfALegAreDecodedIntoOnePath() throws Exception {
        // The encoded polyline format's own example: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453),
        // split over two steps; the second step starts again from zero.
        JSONObject directions = new JSONObject("{\"routes\":[{\"legs\":[{\"steps\":["
                + "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}},"
                + "{\"polyline\":{\"points\":\"_t~fGfzxbW\"}}]}]}]}");
        // parse returns one list per route, and the points of every step in a leg are appended to
        // that same list.
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(directions);
        assertEquals(1, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        // Three points: two from the first step and one from the second. The loop below would
        // catch a decoder that carried offsets from one step into the next.
        assertEquals(expected.length, path.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], Double.parseDouble(path.get(i).get("lat")), 1e-9);
            assertEquals(expected[i][1], Double.parseDouble(path.get(i).get("lng")), 1e-9);
        }
    }
}
