/*
 * Stand-in for the shop's backend (the PHP pages under R.string.url), which can't be had here.
 * Written for this project from the app's requests; it serves the pages the app calls, on
 * localhost only, with categories, sellers and products read from the text files beside it and
 * users, codes, wallets and orders kept in memory. The sign-up code that the real backend sends by
 * SMS is printed on this program's output.
 *
 * Run from the project's root: java stubs/server/ShopServer.java [port] [data folder]
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ShopServer {
    static final int PRODUCTS_PAGE = 100;
    static final int WALLET_PAGE = 50;
    static final SecureRandom random = new SecureRandom();

    static List<String[]> categories, sellers, products;
    static final Map<String, String> pendingCodes = new HashMap<>();   // mobile -> code sent
    static final Set<String> verified = new HashSet<>();               // mobiles whose code matched
    static final Map<String, String> users = new LinkedHashMap<>();    // mobile -> user id
    static final Map<String, String> passwords = new HashMap<>();      // user id -> password
    static final Map<String, List<String[]>> wallets = new HashMap<>(); // user id -> [title, amount, date]
    static final Map<String, String[]> orders = new LinkedHashMap<>();  // code -> [uid, items, total, date]

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server");
        categories = read(data.resolve("categories.txt"));
        sellers = read(data.resolve("sellers.txt"));
        products = read(data.resolve("products.txt"));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Shop backend stand-in on http://localhost:" + port + "/");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    static List<String[]> read(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#"))
                .map(l -> l.split("\\|")).collect(Collectors.toList());
    }

    /** The answer to one request: its status, type and body, and where a redirect leads. */
    record Reply(int status, String type, String body, String location) {
        Reply(int status, String type, String body) {
            this(status, type, body, null);
        }
    }

    /**
     * One HTTP/1.1 request per connection, read by hand: the JDK's HttpServer takes the "//page.php"
     * that the app's url + "/page.php" gives for a host name and finds no page.
     */
    static void handle(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = line(in).split(" ");
            int length = 0;
            for (String header; !(header = line(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
            }
            String target = request[1];
            int query = target.indexOf('?');
            Map<String, String> p = form(query < 0 ? "" : target.substring(query + 1));
            p.putAll(form(new String(in.readNBytes(length), StandardCharsets.UTF_8)));
            String path = (query < 0 ? target : target.substring(0, query)).replaceAll("/+", "/");
            Reply reply;
            try {
                synchronized (ShopServer.class) {
                    reply = route(path, p);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Reply(500, "text/plain", "err");
            }
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status() + " " + (reply.status() < 300 ? "OK" : reply.status() < 400 ? "Found" : "Error")
                    + "\r\nContent-Type: " + reply.type() + "; charset=utf-8\r\nContent-Length: " + body.length
                    + (reply.location() == null ? "" : "\r\nLocation: " + reply.location())
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("bad request: " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) throw new IOException("connection closed");
            if (c != '\r') bytes.write(c);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static Reply route(String path, Map<String, String> p) {
        switch (path) {
            case "/getRegRules.php":
                return new Reply(200, "text/html", "<h3>قوانین عضویت</h3><p>۱. شماره همراه باید متعلق به خود شما باشد.</p>"
                        + "<p>۲. هر سفارش با کد رهگیری ثبت می شود و فاکتور آن در برنامه قابل مشاهده است.</p>"
                        + "<p>۳. اعتبار کیف پول تنها برای خرید از همین فروشگاه قابل استفاده است.</p>");
            case "/getRegsiterNew.php":
                return new Reply(200, "text/plain", register(p));
            case "/getProductsTezol.php":
            case "/getSearchMarketPlace.php":
                return new Reply(200, "application/json", products(p));
            case "/sellers/getShops.php":
                return new Reply(200, "application/json", shops(p));
            case "/getCats.php":
                return new Reply(200, "application/json", categories.stream()
                        .map(c -> "{\"id\":" + q(c[0]) + ",\"name\":" + q(c[1]) + "}")
                        .collect(Collectors.joining(",", "[", "]")));
            case "/getKifPulHistory.php":
                return new Reply(200, "application/json", wallet(p));
            case "/getOrders.php":
                return new Reply(200, "application/json", orders.entrySet().stream()
                        .filter(o -> o.getValue()[0].equals(p.getOrDefault("uid", "")))
                        .map(o -> "{\"code\":" + q(o.getKey()) + ",\"total\":" + q(o.getValue()[2]) + ",\"date\":" + q(o.getValue()[3]) + "}")
                        .collect(Collectors.joining(",", "[", "]")));
            case "/addKifPul.php":
                return addBalance(p);
            case "/pay.php":
                return redirect("laptez://result?id=" + pay(p));
            case "/admin/printData.php":
                return invoice(p.getOrDefault("id", ""));
            default:
                return new Reply(404, "text/plain", "not found");
        }
    }

    static String register(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "").trim();
        if (p.containsKey("step1")) {
            if (!mobile.matches("\\d{11}")) return "err";
            if (users.containsKey(mobile)) return "@@این شماره همراه قبلا ثبت نام شده است@@";
            String code = String.valueOf(1000 + random.nextInt(9000));
            pendingCodes.put(mobile, code);
            System.out.println("SMS to " + mobile + ": code " + code);
            return "ok";
        }
        if (p.containsKey("step2")) {
            for (Map.Entry<String, String> e : pendingCodes.entrySet()) {
                if (e.getValue().equals(p.getOrDefault("code", "").trim())) {
                    verified.add(e.getKey());
                    pendingCodes.remove(e.getKey());
                    return "ok";
                }
            }
            return "err";
        }
        if (p.containsKey("step3")) {
            String pass = p.getOrDefault("pass", "");
            if (!verified.remove(mobile) || pass.isEmpty()) return "err";
            String id = String.valueOf(1000 + users.size() + 1);
            users.put(mobile, id);
            passwords.put(id, pass);
            return "{\"id\":" + q(id) + ",\"p\":" + q(pass) + ",\"name\":" + q("کاربر " + mobile.substring(7)) + "}";
        }
        return "err";
    }

    static String[] seller(String id) {
        return sellers.stream().filter(s -> s[0].equals(id)).findFirst().orElse(null);
    }

    static boolean inCity(String[] seller, Map<String, String> p) {
        String city = p.getOrDefault("cityId", "0");
        return city.isEmpty() || city.equals("0") || seller[7].equals(city);
    }

    static String products(Map<String, String> p) {
        String text = p.getOrDefault("search", "").trim();
        String cat = p.getOrDefault("catId", "0");
        int page = number(p.get("page"));
        return products.stream()
                .filter(pr -> pr[2].contains(text))
                .filter(pr -> {
                    String[] s = seller(pr[1]);
                    return (cat.isEmpty() || cat.equals("0") || s[1].equals(cat)) && inCity(s, p);
                })
                .skip((long) page * PRODUCTS_PAGE).limit(PRODUCTS_PAGE)
                .map(pr -> "{\"id\":" + q(pr[0]) + ",\"name\":" + q(pr[2]) + ",\"price\":" + q(pr[3])
                        + ",\"sellerId\":" + q(pr[1]) + ",\"seller\":" + q(seller(pr[1])[2]) + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    static long productCount(String sellerId) {
        return products.stream().filter(pr -> pr[1].equals(sellerId)).count();
    }

    static String shops(Map<String, String> p) {
        String cat = p.getOrDefault("catId", "0");
        List<String[]> list = sellers.stream()
                .filter(s -> cat.equals("0") || s[1].equals(cat)).filter(s -> inCity(s, p))
                .collect(Collectors.toCollection(ArrayList::new));
        String sort = p.getOrDefault("sort", "");
        if (sort.equals("nearest")) {
            double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
            list.sort(Comparator.comparingDouble(s -> Math.hypot(Double.parseDouble(s[5]) - lat, Double.parseDouble(s[6]) - lon)));
        } else if (sort.equals("likes")) {
            list.sort(Comparator.comparingInt((String[] s) -> Integer.parseInt(s[4])).reversed());
        } else if (sort.equals("tanavo")) {
            list.sort(Comparator.comparingLong((String[] s) -> productCount(s[0])).reversed());
        }
        return list.stream().map(s -> "{\"id\":" + q(s[0]) + ",\"name\":" + q(s[2]) + ",\"featured\":" + s[3]
                        + ",\"likes\":" + s[4] + ",\"products\":" + productCount(s[0]) + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    static String wallet(Map<String, String> p) {
        List<String[]> entries = wallets.getOrDefault(p.getOrDefault("uid", ""), List.of());
        long balance = entries.stream().mapToLong(e -> Long.parseLong(e[1])).sum();
        int page = number(p.get("page"));
        List<String[]> newestFirst = new ArrayList<>(entries);
        Collections.reverse(newestFirst);
        return "{\"mojudi\":" + q(String.valueOf(balance)) + ",\"items\":" + newestFirst.stream()
                .skip((long) page * WALLET_PAGE).limit(WALLET_PAGE)
                .map(e -> "{\"title\":" + q(e[0]) + ",\"amount\":" + q(e[1]) + ",\"date\":" + q(e[2]) + "}")
                .collect(Collectors.joining(",", "[", "]")) + "}";
    }

    static Reply addBalance(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        if (!p.containsKey("amount")) {
            return new Reply(200, "text/html", "<html><body dir=\"rtl\"><h3>افزایش اعتبار کیف پول</h3>"
                    + "<form action=\"addKifPul.php\"><input type=\"hidden\" name=\"uid\" value=\"" + html(uid) + "\">"
                    + "مبلغ (تومان): <input name=\"amount\"> <button>پرداخت</button></form></body></html>");
        }
        long amount = number(p.get("amount"));
        if (amount <= 0 || !passwords.containsKey(uid)) {
            return redirect("laptez://result?id=-6");
        }
        wallets.computeIfAbsent(uid, k -> new ArrayList<>()).add(new String[]{"افزایش اعتبار", String.valueOf(amount), LocalDate.now().toString()});
        return redirect("laptez://result?id=-5");
    }

    /** Records an order of "productId:count" pairs; its tracking code, or "false". */
    static String pay(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        String items = p.getOrDefault("items", "");
        if (!passwords.containsKey(uid) || items.isEmpty()) return "false";
        long total = 0;
        for (String item : items.split(",")) {
            String[] pair = item.split(":");
            String[] product = products.stream().filter(pr -> pr[0].equals(pair[0])).findFirst().orElse(null);
            if (product == null || pair.length != 2 || number(pair[1]) <= 0) return "false";
            total += Long.parseLong(product[3]) * number(pair[1]);
        }
        String code;
        do {
            code = String.valueOf(100000 + random.nextInt(900000));
        } while (orders.containsKey(code));
        orders.put(code, new String[]{uid, items, String.valueOf(total), LocalDate.now().toString()});
        return code;
    }

    static Reply invoice(String code) {
        String[] order = orders.get(code);
        if (order == null) {
            return new Reply(404, "text/html", "<html><body dir=\"rtl\"><p>سفارشی با این کد پیدا نشد</p></body></html>");
        }
        StringBuilder rows = new StringBuilder();
        for (String item : order[1].split(",")) {
            String[] pair = item.split(":");
            String[] product = products.stream().filter(pr -> pr[0].equals(pair[0])).findFirst().get();
            rows.append("<tr><td>").append(html(product[2])).append("</td><td>").append(pair[1])
                    .append("</td><td>").append(product[3]).append("</td></tr>");
        }
        return new Reply(200, "text/html", "<html><body dir=\"rtl\"><h3>فاکتور سفارش " + html(code) + "</h3><p>تاریخ: " + order[3]
                + "</p><table border=\"1\"><tr><th>کالا</th><th>تعداد</th><th>قیمت</th></tr>" + rows
                + "</table><p>جمع کل: " + order[2] + " تومان</p></body></html>");
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Reply redirect(String location) {
        return new Reply(302, "text/html", "<a href=\"" + html(location) + "\">بازگشت به برنامه</a>", location);
    }
}
