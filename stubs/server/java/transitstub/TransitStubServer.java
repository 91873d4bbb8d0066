// Stand-in for the transit servers that the app calls: see README.
package transitstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the transit servers that the app's data/ classes call (they can't be reached
 * here): one HTTPS server on this machine that answers each URL those classes build, in the
 * format that their parsers read, computed from one data file (transit-data.txt) and a clock.
 *
 * Usage: TransitStubServer DATA_FILE KEYSTORE.p12 PORT CLOCK, where CLOCK is "now" or a fixed
 * local time such as 2026-12-17T23:50.
 */
public class TransitStubServer {
    /** How far ahead arrival times are given, in minutes. */
    private static final int BUS_WINDOW = 45, TRAIN_WINDOW = 30, MAX_ARRIVALS = 4;
    private static final DateTimeFormatter BUS_TIME = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm");
    private static final DateTimeFormatter TRAIN_TIME = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");

    static class Stop {
        String id, name;
        double lat, lon;
        int minutes;
    }

    static class Direction {
        String id, name;
        final List<Stop> stops = new ArrayList<>();
    }

    static class Route {
        String id, name;
        int type, first, last, headway;
        final List<Direction> directions = new ArrayList<>();
    }

    static class Alert {
        LocalDateTime start, end;
        List<String> services;
        String headline, description;
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<Alert> alerts = new ArrayList<>();
    private final Map<Integer, int[]> temperatures = new HashMap<>();
    private double radius = 0.5;
    private final LocalDateTime fixedClock;

    TransitStubServer(List<String> lines, LocalDateTime fixedClock) {
        this.fixedClock = fixedClock;
        Route route = null;
        Direction direction = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|");
            switch (f[0]) {
            case "radius":
                radius = Double.parseDouble(f[1]);
                break;
            case "route":
                route = new Route();
                route.id = f[1];
                route.name = f[2];
                route.type = Integer.parseInt(f[3]);
                route.first = minutesOfDay(f[4]);
                route.last = minutesOfDay(f[5]);
                route.headway = Integer.parseInt(f[6]);
                routes.add(route);
                break;
            case "dir":
                direction = new Direction();
                direction.id = f[1];
                direction.name = f[2];
                route.directions.add(direction);
                break;
            case "stop":
                Stop stop = new Stop();
                stop.id = f[1];
                stop.name = f[2];
                stop.lat = Double.parseDouble(f[3]);
                stop.lon = Double.parseDouble(f[4]);
                stop.minutes = Integer.parseInt(f[5]);
                direction.stops.add(stop);
                break;
            case "alert":
                Alert alert = new Alert();
                alert.start = LocalDateTime.parse(f[1]);
                alert.end = LocalDateTime.parse(f[2]);
                alert.services = Arrays.asList(f[3].split(","));
                alert.headline = f[4];
                alert.description = f[5];
                alerts.add(alert);
                break;
            case "temp":
                temperatures.put(Integer.parseInt(f[1]), new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[3])});
                break;
            default:
                throw new IllegalArgumentException("Unknown line in the data file: " + line);
            }
        }
    }

    private static int minutesOfDay(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    LocalDateTime now() {
        return fixedClock != null ? fixedClock : LocalDateTime.now().withNano(0);
    }

    /* ------------------------------ answers ------------------------------ */

    /** The answer to one request: its body, or null when the path is not one the app calls. */
    String answer(String path, Map<String, String> q) {
        // Unlike the real bus and train tracker APIs, which require an API key parameter and
        // reject requests without a valid one, this answer never reads a key and ignores every
        // parameter other than those read below.
        switch (path) {
        case "/data/routes.php":
            return routesJson();
        case "/data/stops.php":
            return q.containsKey("id") ? stopJson(q.get("id")) : stopsJson(q.get("route_id"), q.get("dir_id"));
        case "/data/directions.php":
            return directionsJson(q.get("route_id"));
        case "/data/dirstops.php":
            return dirStopsJson(q.get("route_id"));
        case "/data/getClosestRoutes.php":
            return closestRoutesJson(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
        case "/bustime/api/v1/getdirections":
            return busDirectionsXml(q.get("rt"));
        case "/bustime/api/v1/getstops":
            return busStopsXml(q.get("rt"), q.get("dir"));
        case "/bustime/api/v1/getpredictions":
            return busPredictionsXml(list(q.get("rt")), list(q.get("stpid")));
        case "/bustime/api/v2/getvehicles":
            return vehiclesXml(q.get("rt"));
        case "/api/1.0/ttarrivals.aspx":
            return trainArrivalsXml(list(q.get("rt")), list(q.get("stpid")));
        case "/api/1.0/alerts.aspx":
            return alertsXml();
        case "/bustime/map/getTimeAndTemp.jsp":
            return temperatureXml();
        default:
            return null;
        }
    }

    private static List<String> list(String csv) {
        return csv == null ? List.of() : Arrays.asList(csv.split(","));
    }

    private Route route(String id) {
        for (Route route : routes) {
            if (route.id.equals(id))
                return route;
        }
        return null;
    }

    private String routesJson() {
        StringBuilder sb = new StringBuilder("[");
        for (Route route : routes) {
            json(sb, "route_id", route.id, "route_long_name", route.name, "route_type", route.type);
        }
        return close(sb);
    }

    private String stopJson(String stopId) {
        StringBuilder sb = new StringBuilder("[");
        for (Route route : routes) {
            for (Direction direction : route.directions) {
                for (Stop stop : direction.stops) {
                    if (stop.id.equals(stopId) && sb.length() == 1)
                        json(sb, "stop_id", stop.id, "stop_name", stop.name, "stop_lat", stop.lat, "stop_lon", stop.lon);
                }
            }
        }
        return close(sb);
    }

    private String stopsJson(String routeId, String dirId) {
        StringBuilder sb = new StringBuilder("[");
        Route route = route(routeId);
        if (route != null) {
            for (Direction direction : route.directions) {
                if (!direction.id.equals(dirId) && !direction.name.equals(dirId))
                    continue;
                for (Stop stop : direction.stops)
                    json(sb, "stop_id", stop.id, "stop_name", stop.name, "stop_lat", stop.lat, "stop_lon", stop.lon);
            }
        }
        return close(sb);
    }

    private String directionsJson(String routeId) {
        StringBuilder sb = new StringBuilder("[");
        Route route = route(routeId);
        if (route != null) {
            for (Direction direction : route.directions)
                json(sb, "direction_id", direction.id, "direction", direction.name);
        }
        return close(sb);
    }

    /** Every stop of the route in both directions; this feed gives integer microdegrees. */
    private String dirStopsJson(String routeId) {
        StringBuilder sb = new StringBuilder("[");
        Route route = route(routeId);
        if (route != null) {
            for (Direction direction : route.directions) {
                for (Stop stop : direction.stops)
                    json(sb, "stop_id", stop.id, "stop_name", stop.name, "stop_lat", Math.round(stop.lat * 1e6),
                            "stop_lon", Math.round(stop.lon * 1e6), "stop_headsign", direction.name);
            }
        }
        return close(sb);
    }

    /** Each route's nearest stop in each direction within the radius, nearest first, in miles. */
    private String closestRoutesJson(double lat, double lon) {
        List<Object[]> rows = new ArrayList<>();
        for (Route route : routes) {
            for (Direction direction : route.directions) {
                Stop nearest = null;
                double nearestMiles = Double.MAX_VALUE;
                for (Stop stop : direction.stops) {
                    double miles = miles(lat, lon, stop.lat, stop.lon);
                    if (miles < nearestMiles) {
                        nearest = stop;
                        nearestMiles = miles;
                    }
                }
                if (nearest != null && nearestMiles <= radius)
                    rows.add(new Object[] {nearestMiles, route, direction, nearest});
            }
        }
        rows.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        StringBuilder sb = new StringBuilder("[");
        for (Object[] row : rows) {
            Route route = (Route) row[1];
            Stop stop = (Stop) row[3];
            json(sb, "route_id", route.id, "route_long_name", route.name, "route_type", route.type,
                    "stop_id", stop.id, "stop_name", stop.name, "stop_headsign", ((Direction) row[2]).name,
                    "dist", Math.round((Double) row[0] * 1000) / 1000.0);
        }
        return close(sb);
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    private String busDirectionsXml(String routeId) {
        StringBuilder sb = new StringBuilder("<bustime-response>");
        Route route = route(routeId);
        if (route != null) {
            for (Direction direction : route.directions)
                element(sb, "dir", direction.name);
        }
        return sb.append("</bustime-response>").toString();
    }

    /** This feed gives degrees. */
    private String busStopsXml(String routeId, String directionName) {
        StringBuilder sb = new StringBuilder("<bustime-response>");
        Route route = route(routeId);
        if (route != null) {
            for (Direction direction : route.directions) {
                if (!direction.name.equals(directionName))
                    continue;
                for (Stop stop : direction.stops) {
                    sb.append("<stop>");
                    element(sb, "stpid", stop.id);
                    element(sb, "stpnm", stop.name);
                    element(sb, "lat", String.valueOf(stop.lat));
                    element(sb, "lon", String.valueOf(stop.lon));
                    sb.append("</stop>");
                }
            }
        }
        return sb.append("</bustime-response>").toString();
    }

    /** Times that trips of the route reach the stop after now and within the window, soonest first. */
    List<LocalDateTime> arrivals(Route route, Stop stop, int window) {
        // The times come from a timetable: each trip leaves every headway minutes from first to
        // last and reaches the stop a fixed number of minutes later. The real feeds give live
        // predictions instead. For example, first 05:00 (300), headway 10 and a stop 7 minutes in
        // give 05:07, 05:17, and so on, of which at most four within the window are kept.
        LocalDateTime now = now().truncatedTo(ChronoUnit.MINUTES);
        List<LocalDateTime> times = new ArrayList<>();
        LocalDate today = now.toLocalDate();
        // Yesterday's late trips may still be running after midnight, and tomorrow's first ones
        // may come within the window.
        for (LocalDate day : new LocalDate[] {today.minusDays(1), today, today.plusDays(1)}) {
            for (int departure = route.first; departure <= route.last; departure += route.headway) {
                LocalDateTime time = day.atStartOfDay().plusMinutes(departure + stop.minutes);
                if (time.isAfter(now) && !time.isAfter(now.plusMinutes(window)) && times.size() < MAX_ARRIVALS)
                    times.add(time);
            }
        }
        return times;
    }

    /** Each (route, stop) pair asked for that the route serves, with its times or an error element. */
    private List<Object[]> servedStops(List<String> routeIds, List<String> stopIds) {
        List<Object[]> served = new ArrayList<>();
        for (String stopId : stopIds) {
            for (String routeId : routeIds) {
                Route route = route(routeId);
                if (route == null)
                    continue;
                for (Direction direction : route.directions) {
                    for (Stop stop : direction.stops) {
                        if (stop.id.equals(stopId))
                            served.add(new Object[] {route, direction, stop});
                    }
                }
            }
        }
        return served;
    }

    private String busPredictionsXml(List<String> routeIds, List<String> stopIds) {
        StringBuilder sb = new StringBuilder("<bustime-response>");
        String timestamp = BUS_TIME.format(now());
        for (Object[] served : servedStops(routeIds, stopIds)) {
            Route route = (Route) served[0];
            Direction direction = (Direction) served[1];
            Stop stop = (Stop) served[2];
            List<LocalDateTime> times = arrivals(route, stop, BUS_WINDOW);
            if (times.isEmpty()) {
                sb.append("<error>");
                element(sb, "rt", route.id);
                element(sb, "stpid", stop.id);
                element(sb, "msg", "No service scheduled");
                sb.append("</error>");
            }
            for (LocalDateTime time : times) {
                sb.append("<prd>");
                element(sb, "tmstmp", timestamp);
                // The real Bus Tracker marks each prediction A for an arrival or D for a
                // departure. Here every prediction is an arrival.
                element(sb, "typ", "A");
                element(sb, "stpnm", stop.name);
                element(sb, "stpid", stop.id);
                element(sb, "rt", route.id);
                element(sb, "rtdir", direction.name);
                element(sb, "prdtm", BUS_TIME.format(time));
                sb.append("</prd>");
            }
        }
        return sb.append("</bustime-response>").toString();
    }

    private String trainArrivalsXml(List<String> routeIds, List<String> stopIds) {
        StringBuilder sb = new StringBuilder("<ctatt>");
        String timestamp = TRAIN_TIME.format(now());
        element(sb, "tmst", timestamp);
        // The error code is always 0 here, while the real Train Tracker returns non-zero codes
        // with an error name for bad requests.
        element(sb, "errCd", "0");
        for (Object[] served : servedStops(routeIds, stopIds)) {
            Route route = (Route) served[0];
            Stop stop = (Stop) served[2];
            for (LocalDateTime time : arrivals(route, stop, TRAIN_WINDOW)) {
                sb.append("<eta>");
                element(sb, "stpId", stop.id);
                element(sb, "staNm", stop.name);
                element(sb, "rt", route.id);
                element(sb, "destNm", ((Direction) served[1]).name);
                element(sb, "prdt", timestamp);
                element(sb, "arrT", TRAIN_TIME.format(time));
                element(sb, "isApp", ChronoUnit.MINUTES.between(now(), time) <= 1 ? "1" : "0");
                // Never delayed: the real Train Tracker sets this flag to 1 for a delayed train,
                // but this stub always writes 0.
                element(sb, "isDly", "0");
                sb.append("</eta>");
            }
        }
        return sb.append("</ctatt>").toString();
    }

    /** Each trip of the route under way now, placed between the stops it is travelling between. */
    private String vehiclesXml(String routeId) {
        StringBuilder sb = new StringBuilder("<bustime-response>");
        Route route = route(routeId);
        LocalDateTime now = now();
        if (route != null) {
            int vehicleId = 1000;
            for (Direction direction : route.directions) {
                List<Stop> stops = direction.stops;
                for (LocalDate day : new LocalDate[] {now.toLocalDate().minusDays(1), now.toLocalDate()}) {
                    for (int departure = route.first; departure <= route.last; departure += route.headway) {
                        vehicleId++;
                        double elapsed = ChronoUnit.SECONDS.between(day.atStartOfDay().plusMinutes(departure), now) / 60.0;
                        if (elapsed < 0 || elapsed > stops.get(stops.size() - 1).minutes)
                            continue;
                        int i = 0;
                        while (i < stops.size() - 2 && stops.get(i + 1).minutes <= elapsed)
                            i++;
                        Stop from = stops.get(i), to = stops.get(i + 1);
                        // Positions are straight-line interpolations between the two stops on
                        // either side of the trip's elapsed minutes, not reported GPS fixes.
                        // Elapsed 12 between stops at minute 10 and minute 14 places the bus half
                        // way between them.
                        double part = (elapsed - from.minutes) / Math.max(1, to.minutes - from.minutes);
                        sb.append("<vehicle>");
                        element(sb, "id", String.valueOf(vehicleId));
                        element(sb, "rt", route.id);
                        element(sb, "dd", direction.name);
                        element(sb, "lat", String.format(Locale.US, "%.6f", from.lat + (to.lat - from.lat) * part));
                        element(sb, "lon", String.format(Locale.US, "%.6f", from.lon + (to.lon - from.lon) * part));
                        sb.append("</vehicle>");
                    }
                }
            }
        }
        return sb.append("</bustime-response>").toString();
    }

    private String alertsXml() {
        StringBuilder sb = new StringBuilder("<CTAAlerts>");
        LocalDateTime now = now();
        int id = 0;
        for (Alert alert : alerts) {
            id++;
            if (now.isBefore(alert.start) || !now.isBefore(alert.end))
                continue;
            sb.append("<Alert>");
            element(sb, "AlertId", String.valueOf(id));
            element(sb, "Headline", alert.headline);
            element(sb, "ShortDescription", alert.description);
            element(sb, "LongDescription", alert.description);
            sb.append("<ImpactedService>");
            for (String service : alert.services) {
                sb.append("<Service>");
                element(sb, "ServiceId", service);
                sb.append("</Service>");
            }
            sb.append("</ImpactedService></Alert>");
        }
        return sb.append("</CTAAlerts>").toString();
    }

    /** The month's low at 03:00 rising to its high at 15:00, along a cosine. */
    private String temperatureXml() {
        LocalDateTime now = now();
        int[] lowHigh = temperatures.getOrDefault(now.getMonthValue(), new int[] {50, 50});
        double hours = now.getHour() + now.getMinute() / 60.0;
        long temperature = Math.round(lowHigh[0]
                + (lowHigh[1] - lowHigh[0]) * (1 + Math.cos(2 * Math.PI * (hours - 15) / 24)) / 2);
        StringBuilder sb = new StringBuilder("<timeAndTemp>");
        element(sb, "tm", DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(now));
        element(sb, "tp", temperature + "°");
        return sb.append("</timeAndTemp>").toString();
    }

    /* ------------------------------ formats ------------------------------ */

    private static void element(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</").append(name).append('>');
    }

    /** Appends one JSON object of the given name and value pairs. */
    private static void json(StringBuilder sb, Object... pairs) {
        if (sb.length() > 1)
            sb.append(',');
        sb.append('{');
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0)
                sb.append(',');
            sb.append('"').append(pairs[i]).append("\":");
            Object value = pairs[i + 1];
            if (value instanceof String)
                sb.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            else
                sb.append(value);
        }
        sb.append('}');
    }

    private static String close(StringBuilder sb) {
        return sb.append(']').toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /* ------------------------------ server ------------------------------ */

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try {
            body = answer(path, query(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain"
                : body.startsWith("[") ? "application/json; charset=utf-8" : "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        LocalDateTime clock = "now".equals(args[3]) ? null : LocalDateTime.parse(args[3]);
        TransitStubServer stub = new TransitStubServer(lines, clock);

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Transit stub server on https://127.0.0.1:" + args[2] + ", clock " + args[3]);
    }
}
