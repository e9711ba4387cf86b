/*
 * Stand-in for the app's back end (the real server can't be had): a small HTTP server on this
 * machine that answers every API path the app calls from its own state in memory and the seed data
 * (drivers, promo codes) in stubs/server/seed.json. Distances come from the "lat,lng" values
 * (haversine), fares from distance and vehicle kind. Its SMS gateway stand-in prints each OTP it
 * sends. It also plays the driver's side, which the app never calls:
 *   api/driver/ride/{ride otp}/{status 1..4}        moves a ride on (4 fixes its final price)
 *   api/driver/schedule/{id}/accept/{driver id}     accepts a scheduled ride
 * Start: BackendServer [--port 8080] [--version V] [--seed stubs/server/seed.json]; the version
 * defaults to the app's app_version.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    static class Phone {
        long number;
        int country_id = 91;
    }

    static class Vehicle {
        String type;
        String model;
        String number_plate;
        int id;
        int rating;
        int rides;
        boolean isCommercial;
        boolean isAC;
    }

    static class Driver {
        String id;
        String full_name;
        Phone phone;
        String license;
        Vehicle vehicle;
        String position;
    }

    static class Promo {
        String code;
        int discount;
        boolean expired;
        List<String> used_by = new ArrayList<>();
    }

    static class Seed {
        List<Driver> drivers;
        List<Promo> promocodes;
    }

    static class Ride {
        String otp, phone, from, to;
        Promo promo;
        Driver driver;
        int status;
        int price;
    }

    /** Drivers farther than this from the pickup are not offered. */
    static final double NEAR_KM = 10;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer http;
    private final String version;
    private final Seed seed;
    private final Map<String, String> otps = new LinkedHashMap<>();
    private final Map<String, String[]> lastSearch = new LinkedHashMap<>();
    private final Map<String, Ride> rides = new LinkedHashMap<>();
    private final Map<String, JsonObject> schedules = new LinkedHashMap<>();

    private BackendServer(int port, String version, String seedPath) throws IOException {
        this.version = version;
        this.seed = gson.fromJson(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8), Seed.class);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public static BackendServer start(int port, String version, String seedPath) throws IOException {
        BackendServer server = new BackendServer(port, version, seedPath);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String version = null, seedPath = "stubs/server/seed.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--version")) version = args[i + 1];
            else if (args[i].equals("--seed")) seedPath = args[i + 1];
        }
        if (version == null) {
            String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string name=\"app_version\">([^<]*)</string>").matcher(strings);
            version = m.find() ? m.group(1) : "";
        }
        BackendServer server = start(port, version, seedPath);
        System.out.println("Back-end stand-in on http://localhost:" + server.port() + "/ answering version " + version);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            answer = route(exchange.getRequestURI().getPath().substring(1).split("/"), exchange.getRequestURI().getQuery());
            if (answer == null) {
                code = 404;
                answer = "no such path";
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = String.valueOf(e.getMessage());
        }
        byte[] body = (code == 200 ? gson.toJson(answer) : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer for a path, or null when there is no such path. */
    private synchronized Object route(String[] p, String query) {
        if (p.length < 2 || !p[0].equals("api")) return null;
        String path = String.join("/", p).replaceAll("^api/", "");
        if (path.equals("android/version")) return version;
        if (path.equals("directions")) return directions(query);
        switch (p[1] + "/" + p.length) {
            case "sendOtp/3":
                return sendOtp(decode(p[2]));
            case "verifyOtp/4":
                return verifyOtp(p[2], p[3]);
            case "v3/5":
                return p[3].equals("drivers") ? drivers(p[2].equals("auto"), json(decode(p[4]))) : null;
            case "util/4":
                return p[2].equals("price_calculator") ? priceCalculator(json(decode(p[3]))) : null;
            case "applyPromocode/4":
                return applyPromocode(p[2], p[3]);
            case "updateRide/4":
                return updateRide(json(decode(p[2])), decode(p[3]));
            case "getExpectedPrice/5":
                return expectedPrice(p[2], p[3], p[4]);
            case "ride/6":
                if (p[2].equals("status") && p[3].equals("driver")) return rideStatus(decode(p[4]), decode(p[5]));
                if (p[2].equals("cancle") && p[3].equals("client")) return cancelRide(decode(p[4]), decode(p[5]));
                return null;
            case "ride/4":
                return p[2].equals("getPrice") ? finalPrice(decode(p[3])) : null;
            case "ride/5":
                return p[2].equals("rateDriver") ? rateDriver(decode(p[3]), decode(p[4])) : null;
            case "schedule/3":
                return saveSchedule(json(decode(p[2])));
            case "schedule/4":
                return setScheduleStatus(p[2], p[3]);
            case "schedule/6":
                return path.startsWith("schedule/client/get/status/") ? schedulesOf(p[5]) : null;
            case "driver/5":
                return p[2].equals("ride") ? driverMovesRide(p[3], Integer.parseInt(p[4])) : null;
            case "driver/6":
                return p[2].equals("schedule") && p[4].equals("accept") ? driverAccepts(p[3], p[5]) : null;
            default:
                return null;
        }
    }

    // ---- sign-up ----------------------------------------------------------------------------

    /** Only a 10-digit Indian mobile number (starting 6 to 9) can be sent an SMS. */
    private Map<String, Object> sendOtp(String phone) {
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean valid = phone.matches("[6-9]\\d{9}");
        if (valid) {
            String otp = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            otps.put(phone, otp);
            System.out.println("OTP for " + phone + ": " + otp);
        }
        answer.put("otp_status", valid);
        answer.put("phone_number", phone);
        return answer;
    }

    /** Codes are compared as numbers, since the app drops their leading zeros. */
    private Map<String, Object> verifyOtp(String phone, String otp) {
        String sent = otps.get(phone);
        boolean ok = sent != null && otp.matches("\\d{1,4}") && Integer.parseInt(otp) == Integer.parseInt(sent);
        if (ok) otps.remove(phone);
        return status(ok);
    }

    // ---- drivers, fares and promo codes -----------------------------------------------------

    private Map<String, Object> drivers(boolean auto, JsonObject ride) {
        String phone = ride.get("user").getAsString(), from = ride.get("from").getAsString(), to = ride.get("to").getAsString();
        lastSearch.put(phone, new String[]{from, to});
        int fare = fare(auto, km(from, to));
        List<JsonObject> list = new ArrayList<>();
        for (Driver d : seed.drivers) {
            if (isAuto(d) != auto || busy(d) || km(d.position, from) > NEAR_KM) continue;
            JsonObject driver = gson.toJsonTree(d).getAsJsonObject();
            driver.addProperty("approx", String.valueOf(fare));
            list.add(driver);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }

    /** With a type, the fare of that kind; without one, "auto/cab". */
    private Map<String, Object> priceCalculator(JsonObject request) {
        String from = request.get("r_from").getAsString(), to = request.get("r_to").getAsString();
        double km = km(from, to);
        String type = request.has("type") ? request.get("type").getAsString() : null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("distance", String.format(Locale.ROOT, "%.1f km", km));
        answer.put("price", type == null ? fare(true, km) + "/" + fare(false, km) : String.valueOf(fare(type.equals("auto"), km)));
        answer.put("r_from", from);
        answer.put("r_to", to);
        answer.put("type", type);
        return answer;
    }

    /**
     * The PromocodeStatus numbers: -1 error (unreadable, or not a user's phone), 0 expired, 1 used
     * by this phone, 2 available, 3 not available.
     */
    private int applyPromocode(String codeB64, String phoneB64) {
        String code, phone;
        try {
            code = decode(codeB64);
            phone = decode(phoneB64);
        } catch (RuntimeException e) {
            return -1;
        }
        Promo promo = promo(code);
        if (!phone.matches("\\d{10}")) return -1;
        if (promo == null) return 3;
        if (promo.expired) return 0;
        return promo.used_by.contains(phone) ? 1 : 2;
    }

    // ---- rides ------------------------------------------------------------------------------

    /** Books a driver for the user's last searched trip; otp "-1" refuses. */
    private Map<String, Object> updateRide(JsonObject request, String coupon) {
        String phone = request.get("user").getAsString();
        Driver driver = driverBy(request.get("driverId").getAsString(), null);
        String[] trip = lastSearch.get(phone);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (driver == null || busy(driver) || trip == null) {
            answer.put("otp", "-1");
            return answer;
        }
        Ride ride = new Ride();
        do ride.otp = String.format(Locale.ROOT, "%04d", random.nextInt(10000)); while (rides.containsKey(ride.otp));
        ride.phone = phone;
        ride.driver = driver;
        ride.from = trip[0];
        ride.to = trip[1];
        Promo promo = promo(coupon);
        if (promo != null && !promo.expired && !promo.used_by.contains(phone)) {
            ride.promo = promo;
            promo.used_by.add(phone);
        }
        ride.price = ridePrice(ride);
        rides.put(ride.otp, ride);
        answer.put("otp", ride.otp);
        answer.put("price", String.valueOf(ride.price));
        return answer;
    }

    private String expectedPrice(String from, String to, String plate) {
        Driver driver = driverBy(null, plate);
        if (driver == null) throw new IllegalArgumentException("unknown number plate " + plate);
        return String.valueOf(fare(isAuto(driver), km(from, to)));
    }

    private Map<String, Object> rideStatus(String phone, String otp) {
        Ride ride = ride(phone, otp);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", ride == null ? -1 : ride.status);
        if (ride != null) {
            answer.put("r_from", ride.from);
            answer.put("r_to", ride.to);
            answer.put("price", ride.price);
        }
        return answer;
    }

    private boolean cancelRide(String phone, String otp) {
        Ride ride = ride(phone, otp);
        if (ride == null || ride.status > 2) return false;
        ride.status = 3;
        return true;
    }

    /** The user's last ended ride. */
    private Map<String, Object> finalPrice(String phone) {
        Ride ended = null;
        for (Ride ride : rides.values()) if (ride.phone.equals(phone) && ride.status == 4) ended = ride;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("otp", ended == null ? "-1" : ended.otp);
        if (ended != null) answer.put("price", String.valueOf(ended.price));
        return answer;
    }

    /** Averages the rating (the first of "rating,rides") into the vehicle's. */
    private boolean rateDriver(String plate, String ratingAndRides) {
        Driver driver = driverBy(null, plate);
        if (driver == null) return false;
        float rating = Float.parseFloat(ratingAndRides.split(",")[0]);
        Vehicle v = driver.vehicle;
        v.rating = Math.round((v.rating * v.rides + rating) / (v.rides + 1));
        v.rides++;
        return true;
    }

    private boolean driverMovesRide(String otp, int status) {
        Ride ride = rides.get(otp);
        if (ride == null || status < 1 || status > 4 || ride.status >= 3) return false;
        ride.status = status;
        if (status == 4) ride.price = ridePrice(ride);
        return true;
    }

    // ---- scheduled rides --------------------------------------------------------------------

    private JsonObject saveSchedule(JsonObject schedule) {
        double km = km(schedule.get("r_from").getAsString(), schedule.get("r_to").getAsString());
        boolean auto = !schedule.has("type") || schedule.get("type").getAsString().equalsIgnoreCase("AUTO");
        String id = String.valueOf(schedules.size() + 1);
        schedule.addProperty("id", id);
        schedule.addProperty("_id", id);
        schedule.addProperty("distance", String.format(Locale.ROOT, "%.1f", km));
        schedule.addProperty("price", String.valueOf(fare(auto, km)));
        schedule.addProperty("status", "0");
        schedules.put(id, schedule);
        return schedule;
    }

    /** "1" confirms, "-1" cancels. */
    private Boolean setScheduleStatus(String status, String id) {
        if (!status.equals("1") && !status.equals("-1")) return null;
        JsonObject schedule = schedules.get(id);
        if (schedule == null) return false;
        schedule.addProperty("status", status);
        return true;
    }

    private Map<String, Object> schedulesOf(String phone) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : schedules.values())
            if (s.has("user_contact") && s.get("user_contact").getAsString().equals(phone)) list.add(s);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }

    private boolean driverAccepts(String id, String driverId) {
        JsonObject schedule = schedules.get(id);
        Driver driver = driverBy(driverId, null);
        if (schedule == null || driver == null || !schedule.get("status").getAsString().matches("0|1")) return false;
        schedule.addProperty("status", "2");
        schedule.addProperty("driver_contact", "91" + driver.phone.number);
        return true;
    }

    // ---- directions -------------------------------------------------------------------------

    /** A straight route of eleven points, as an encoded polyline in one step. */
    private Map<String, Object> directions(String query) {
        // Unlike the Google Directions API, which follows roads and gives each leg its distance,
        // duration and many steps, plus a top-level "status", this answer holds only the routes,
        // legs and steps nesting with one polyline. The "origin" and "destination" values must be
        // "lat,lng" pairs: Google also takes addresses and place IDs, but here those, or a missing
        // parameter, throw in latLng and come back as a 400 text reply. Every other query
        // parameter, a key included, is read into q and never used.
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        double[] a = latLng(q.get("origin")), b = latLng(q.get("destination"));
        StringBuilder points = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (int i = 0; i <= 10; i++) {
            long lat = Math.round((a[0] + (b[0] - a[0]) * i / 10) * 1e5), lng = Math.round((a[1] + (b[1] - a[1]) * i / 10) * 1e5);
            encode(lat - lastLat, points);
            encode(lng - lastLng, points);
            lastLat = lat;
            lastLng = lng;
        }
        Map<String, Object> polyline = new LinkedHashMap<>();
        polyline.put("points", points.toString());
        Map<String, Object> step = new LinkedHashMap<>(), leg = new LinkedHashMap<>(), route = new LinkedHashMap<>(), answer = new LinkedHashMap<>();
        step.put("polyline", polyline);
        leg.put("steps", Collections.singletonList(step));
        route.put("legs", Collections.singletonList(leg));
        answer.put("routes", Collections.singletonList(route));
        return answer;
    }

    /** One signed value of the encoded polyline format: zig-zag, then 5-bit chunks plus 63. */
    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static String decode(String b64) {
        return new String(Base64.getUrlDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    private static JsonObject json(String text) {
        JsonElement element = new JsonParser().parse(text);
        if (!element.isJsonObject()) throw new IllegalArgumentException("not a JSON object: " + text);
        return element.getAsJsonObject();
    }

    private static Map<String, Object> status(boolean ok) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", ok);
        return answer;
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Great-circle distance in km between two "lat,lng" points. */
    static double km(String from, String to) {
        double[] a = latLng(from), b = latLng(to);
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Rupees: an auto 25 plus 10 a km, a cab 50 plus 14 a km. */
    static int fare(boolean auto, double km) {
        return (int) Math.round(auto ? 25 + 10 * km : 50 + 14 * km);
    }

    private int ridePrice(Ride ride) {
        int fare = fare(isAuto(ride.driver), km(ride.from, ride.to));
        return ride.promo == null ? fare : fare * (100 - ride.promo.discount) / 100;
    }

    private static boolean isAuto(Driver d) {
        return "AUTO".equals(d.vehicle.type);
    }

    private boolean busy(Driver d) {
        for (Ride ride : rides.values()) if (ride.driver == d && ride.status <= 2) return true;
        return false;
    }

    private Driver driverBy(String id, String plate) {
        for (Driver d : seed.drivers)
            if (d.id.equals(id) || d.vehicle.number_plate.equals(plate)) return d;
        return null;
    }

    private Promo promo(String code) {
        for (Promo p : seed.promocodes) if (p.code.equalsIgnoreCase(code)) return p;
        return null;
    }

    private Ride ride(String phone, String otp) {
        Ride ride = rides.get(otp);
        return ride != null && ride.phone.equals(phone) ? ride : null;
    }
}
