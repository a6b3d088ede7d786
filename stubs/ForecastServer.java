/*
 * Stand-in for the forecast server at http://forecast.example/, which can't be had here. The MIDlet
 * keeps its URL and reaches this server as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so requests arrive as "GET http://forecast.example/...". It answers from
 * the files in its data folder:
 *   towns.txt     "name|code" lines (UTF-8), for town.php?t=NAME (NAME URL-encoded in Windows-1251)
 *   CODE.txt      one 26-character forecast entry a line, line i being period i (of six hours)
 *                 counted from today's first period, for mob<version>/CODE/<days>.txt
 *   version.txt   the newest version of the MIDlet; an older one in the path gets the flag "X"
 *
 * Run: java stubs/ForecastServer.java [port, default 8089] [data folder, default stubs/data]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForecastServer {
    private static final Charset WINDOWS_1251 = Charset.forName("windows-1251");
    private static final Pattern FORECAST = Pattern.compile("/mob([0-9.]+)/(\\w+)/([1-3])\\.txt");
    private static final int MAX_ENTRIES = 10;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Forecast server stand-in on 127.0.0.1:" + port + ", data in " + data.toAbsolutePath());
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.equals("/town.php")) {
            send(exchange, 200, townCode(data, parameter(exchange.getRequestURI().getRawQuery(), "t")) + "\n");
            return;
        }
        Matcher forecast = FORECAST.matcher(path);
        Path entries = forecast.matches() ? data.resolve(forecast.group(2) + ".txt") : null;
        if (entries == null || !Files.isRegularFile(entries)) {
            send(exchange, 404, "Not found\n");
            return;
        }
        String newest = Files.readAllLines(data.resolve("version.txt")).get(0).trim();
        String flag = compareVersions(forecast.group(1), newest) < 0 ? "X" : "0";
        send(exchange, 200, forecast(Files.readAllLines(entries), Integer.parseInt(forecast.group(3)),
                LocalDateTime.now()) + flag);
    }

    private static String parameter(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), WINDOWS_1251.name());
        return "";
    }

    private static String townCode(Path data, String name) throws IOException {
        for (String line : Files.readAllLines(data.resolve("towns.txt"), StandardCharsets.UTF_8)) {
            String[] town = line.split("\\|");
            if (town.length == 2 && town[0].equalsIgnoreCase(name.trim()))
                return town[1];
        }
        return "00000";
    }

    /** Today's date, the current period, then the entries from that period to the end of the days. */
    private static String forecast(List<String> entries, int days, LocalDateTime now) {
        int period = now.getHour() / 6;
        StringBuilder text = new StringBuilder(now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        text.append(period);
        int end = Math.min(Math.min(days * 4, entries.size()), period + MAX_ENTRIES);
        for (int i = period; i < end; i++)
            text.append(entries.get(i));
        return text.toString();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (difference != 0)
                return difference;
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(WINDOWS_1251);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1251");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
