// Stand-in: the measurement server, the database server (browser/service/result/debug.php), the https
// tariff, app-info and coverage server, and the home router (fritz.box) that the app talks to, all on this
// machine's loopback interface. It replaces those remote servers and the router device for local runs.
package standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;

import javax.net.ssl.*;

/**
 * The servers the app reaches, all bound to "localhost": the measurement server on MEASUREMENT_PORT (UDP
 * echo; TCP status.info, GET and POST /data.img), the database server on DATABASE_PORT (plain HTTP), https
 * on HTTPS_PORT with ../server.p12 (get_tariff_db.php, app_info.php, coverage.php) and the router on
 * ROUTER_PORT (jason_boxinfo.xml) and ROUTER_UPNP_PORT (SOAP). The data directory holds app.properties,
 * router.properties and tariff_[type]_[version].db files. What it receives is kept for the accessors.
 */
public class StandInServer
{
    public static final int MEASUREMENT_PORT = 8081;
    public static final int DATABASE_PORT = 8080;
    public static final int HTTPS_PORT = 443;
    public static final int ROUTER_PORT = 80;
    public static final int ROUTER_UPNP_PORT = 49000;

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int REPORT_MS = 200;
    private static final byte[] OK = "HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    private static final String JSON_STRING = "\"((?:[^\"\\\\]++|\\\\.)*+)\"";
    private static final Pattern JSON_OBJECT = Pattern.compile("\\{(?:[^{}\"]++|" + JSON_STRING + ")*+\\}");
    private static final Pattern JSON_MEMBER = Pattern.compile(JSON_STRING + "\\s*:\\s*(?:" + JSON_STRING
            + "|([^,}\\s]+))");

    private final File dataDir;
    private final Properties app = new Properties();
    private final Properties router = new Properties();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final List<HttpServer> httpServers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> thread(r, "standin-http"));
    private ServerSocket measurementTcp;
    private DatagramSocket measurementUdp;
    private PrintStream out;

    private StandInServer(File dataDir)
    {
        this.dataDir = dataDir.getAbsoluteFile();
    }

    /** Binds every port and returns at once; the servers run on daemon threads. */
    public static StandInServer start(File dataDir) throws IOException
    {
        StandInServer server = new StandInServer(dataDir);
        server.open();
        return server;
    }

    /** Runs the stand-ins on stubs/standin/data (or the directory given) and prints each request. */
    public static void main(String[] args) throws Exception
    {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/standin/data"));
        server.out = System.out;
        server.open();
        System.out.println("stand-ins on localhost: measurement " + MEASUREMENT_PORT + " tcp+udp, database "
                + DATABASE_PORT + ", https " + HTTPS_PORT + ", router " + ROUTER_PORT + " and " + ROUTER_UPNP_PORT);
        Thread.currentThread().join();
    }

    private void open() throws IOException
    {
        try
        {
            load(app, "app.properties");
            load(router, "router.properties");
            InetAddress host = InetAddress.getByName("localhost");
            startMeasurement();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            serve(https, this::https, "/");
            serve(HttpServer.create(new InetSocketAddress(host, DATABASE_PORT), 50), this::database, "/");
            serve(HttpServer.create(new InetSocketAddress(host, ROUTER_PORT), 50), this::boxInfo,
                    "/jason_boxinfo.xml");
            serve(HttpServer.create(new InetSocketAddress(host, ROUTER_UPNP_PORT), 50), this::soap,
                    "/igdupnp/control/WANCommonIFC1", "/upnp/control/hosts");
        }
        catch (IOException | RuntimeException e)
        {
            stop();
            throw e;
        }
    }

    /** Closes every port and connection. */
    public void stop()
    {
        stopMeasurement();
        for (HttpServer s : httpServers) { s.stop(0); }
        httpServers.clear();
        pool.shutdownNow();
    }

    /** Closes only the measurement server (TCP and UDP on MEASUREMENT_PORT) and its open connections. */
    public void stopMeasurement()
    {
        close(measurementTcp);
        close(measurementUdp);
        for (Socket s : connections) { close(s); }
    }

    /** Opens the measurement server (TCP and UDP on MEASUREMENT_PORT), again after stopMeasurement. */
    public void startMeasurement() throws IOException
    {
        InetAddress host = InetAddress.getByName("localhost");
        measurementUdp = new DatagramSocket(new InetSocketAddress(host, MEASUREMENT_PORT));
        measurementTcp = new ServerSocket(MEASUREMENT_PORT, 50, host);
        thread(this::echo, "standin-udp").start();
        thread(this::accept, "standin-tcp").start();
    }

    // ---- what a run can read or change ----

    /**
     * What an endpoint received, one decoded map per request or coverage row: "browser.php", "service.php",
     * "result.php", "debug.php", "app_info.php", "get_tariff_db.php", "coverage.php" or "upnp".
     */
    public List<Map<String, String>> received(String endpoint)
    {
        return received.computeIfAbsent(endpoint, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public List<Map<String, String>> results()
    {
        return received("result.php");
    }

    public List<Map<String, String>> coverageRows()
    {
        return received("coverage.php");
    }

    /** One line per request received, in order. */
    public List<String> requests()
    {
        return requests;
    }

    /** Bytes the measurement server sent in GET /data.img streams. */
    public long bytesSent()
    {
        return bytesSent.get();
    }

    /** Bytes the measurement server received in POST /data.img bodies. */
    public long bytesReceived()
    {
        return bytesReceived.get();
    }

    /** Sets min_version_code and latest_version_code for app_info.php. */
    public void setVersions(int min, int latest)
    {
        app.setProperty("min_version_code", String.valueOf(min));
        app.setProperty("latest_version_code", String.valueOf(latest));
    }

    /** Sets another app_info.php setting: title, message, link or coverage_min_accuracy. */
    public void setAppInfo(String key, String value)
    {
        app.setProperty(key, value);
    }

    /** The highest tariff database version held for a type ("mobile", "fixed"), -1 when none. */
    public int tariffVersion(String type)
    {
        Pattern name = Pattern.compile("tariff_" + Pattern.quote(type) + "_(\\d+)\\.db");
        int best = -1;
        String[] files = dataDir.list();
        for (String f : files == null ? new String[0] : files)
        {
            Matcher m = name.matcher(f);
            best = m.matches() ? Math.max(best, Integer.parseInt(m.group(1))) : best;
        }
        return best;
    }

    // ---- measurement server ----

    private void echo()
    {
        byte[] buf = new byte[2048];
        try
        {
            while (true)
            {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                measurementUdp.receive(packet);
                measurementUdp.send(packet);
                note("measurement udp echo " + packet.getLength() + " bytes to " + packet.getSocketAddress());
            }
        }
        catch (IOException e) { /* socket closed: stop */ }
    }

    private void accept()
    {
        try
        {
            while (true)
            {
                Socket s = measurementTcp.accept();
                connections.add(s);
                thread(() -> measure(s), "standin-measurement").start();
            }
        }
        catch (IOException e) { /* socket closed: stop */ }
    }

    /** One measurement connection: reads the request head, then answers by method and path. */
    private void measure(Socket s)
    {
        try (s)
        {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream os = s.getOutputStream();
            String[] line = readHead(in).split("\r\n", 2)[0].split(" ");
            String request = line[0] + " " + (line.length > 1 ? line[1] : "");
            String client = s.getInetAddress().getHostAddress();
            note("measurement " + request + " from " + client);
            if (request.startsWith("GET ") && request.endsWith("/status.info"))
            {
                // the client takes its own address from Via
                write(os, "HTTP/1.1 200 OK\r\nVia: " + client + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
            }
            else if (request.equals("GET /data.img"))
            {
                byte[] block = new byte[64 * 1024];
                new Random().nextBytes(block);
                os.write(OK);
                os.flush();
                // endless: ends when the client closes
                while (true)
                {
                    os.write(block);
                    bytesSent.addAndGet(block.length);
                }
            }
            else if (request.equals("POST /data.img"))
            {
                upload(s, in, os);
            }
            else
            {
                write(os, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
            }
        }
        catch (IOException e) { /* the client closed or reset the connection */ }
        finally { connections.remove(s); }
    }

    private static String readHead(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0)
        {
            head.write(c);
            if (c == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
            {
                return head.toString(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IOException("closed within the request head");
    }

    /** Reads the body and every REPORT_MS answers "bytes since the last report,total;". */
    private void upload(Socket s, InputStream in, OutputStream os) throws IOException
    {
        os.write(OK);
        os.flush();
        s.setSoTimeout(REPORT_MS);
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        long delta = 0;
        long last = System.currentTimeMillis();
        for (int n = 0; n >= 0; )
        {
            try
            {
                n = in.read(buf);
                total += Math.max(n, 0);
                delta += Math.max(n, 0);
                bytesReceived.addAndGet(Math.max(n, 0));
            }
            catch (SocketTimeoutException e) { /* nothing arrived: report all the same */ }
            if (n >= 0 && System.currentTimeMillis() - last >= REPORT_MS)
            {
                write(os, delta + "," + total + ";");
                delta = 0;
                last = System.currentTimeMillis();
            }
        }
        note("measurement upload ended after " + total + " bytes");
    }

    // ---- database server (plain HTTP) ----

    private void database(HttpExchange ex) throws IOException
    {
        String name = endpoint(ex);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body(ex).split("&"))
        {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
            {
                form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        note("database " + ex.getRequestMethod() + " /" + name + " " + form.keySet());
        if (!List.of("browser.php", "service.php", "result.php", "debug.php").contains(name))
        {
            reply(ex, 404, "text/plain", "");
            return;
        }
        List<Map<String, String>> list = received(name);
        list.add(form);
        String reply = name + ": entry " + list.size() + ", " + form.size() + " fields\n";
        if (name.equals("browser.php"))
        {
            // the client keeps the last line: a description of the browser it named (or its User-Agent)
            String browser = form.getOrDefault("browser", "-");
            String described = browser.isEmpty() || browser.equals("-")
                    ? ex.getRequestHeaders().getFirst("User-Agent") : browser;
            reply += String.valueOf(described).replaceAll("[\r\n]+", " ") + "\n";
        }
        reply(ex, 200, "text/plain", reply);
    }

    private static String decode(String s)
    {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; /* not URL-encoded (debug.php logging): keep as sent */ }
    }

    // ---- https server: tariff database, app info, coverage ----

    private void https(HttpExchange ex) throws IOException
    {
        String name = endpoint(ex);
        List<Map<String, String>> objects = jsonObjects(body(ex));
        note("https " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + "/" + name + " "
                + objects.size() + " JSON object(s)");
        if (!List.of("get_tariff_db.php", "app_info.php", "coverage.php").contains(name))
        {
            reply(ex, 404, "text/plain", "");
            return;
        }
        if (name.equals("coverage.php"))
        {
            received(name).addAll(objects);
            reply(ex, 200, "application/json", "{\"stored\":" + objects.size() + "}");
            return;
        }
        if (objects.isEmpty())
        {
            throw new IllegalArgumentException(name + " expects a JSON object");
        }
        Map<String, String> request = objects.get(0);
        received(name).add(request);
        if (name.equals("get_tariff_db.php"))
        {
            String type = request.getOrDefault("type", "");
            int version = tariffVersion(type);
            if (version < 0)
            {
                reply(ex, 404, "text/plain", "no tariff database for type " + type + "\n");
                return;
            }
            File db = new File(dataDir, "tariff_" + type + "_" + version + ".db");
            reply(ex, 200, "application/octet-stream", Files.readAllBytes(db.toPath()));
        }
        else
        {
            long version = number(request.get("app_version"));
            reply(ex, 200, "application/json", "{\"update\":{"
                    + "\"required\":\"" + (version < setting("min_version_code", 0) ? 1 : 0) + "\","
                    + "\"optional\":\"" + (version < setting("latest_version_code", 0) ? 1 : 0) + "\","
                    + "\"title\":" + quote(app.getProperty("title", "")) + ","
                    + "\"message\":" + quote(app.getProperty("message", "")) + ","
                    + "\"link\":" + quote(app.getProperty("link", "")) + "},"
                    + "\"tariff_db_versions\":{\"mobile\":" + Math.max(0, tariffVersion("mobile"))
                    + ",\"fixed\":" + Math.max(0, tariffVersion("fixed")) + "},"
                    + "\"config\":{\"coverage_min_accuracy\":" + setting("coverage_min_accuracy", 50) + "},"
                    + "\"user\":" + number(request.get("user")) + "}");
        }
    }

    /** The flat JSON objects in a text (an object, or an array of them), each member's value as text. */
    private static List<Map<String, String>> jsonObjects(String text)
    {
        List<Map<String, String>> objects = new ArrayList<>();
        Matcher object = JSON_OBJECT.matcher(text);
        while (object.find())
        {
            Map<String, String> map = new LinkedHashMap<>();
            Matcher member = JSON_MEMBER.matcher(object.group());
            while (member.find())
            {
                String value = member.group(2) != null ? unescape(member.group(2)) : member.group(3);
                map.put(unescape(member.group(1)), "null".equals(value) && member.group(3) != null ? null : value);
            }
            objects.add(map);
        }
        return objects;
    }

    private static String unescape(String s)
    {
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find())
        {
            String e = m.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("r") ? "\r" : e.equals("t") ? "\t" : e;
            m.appendReplacement(b, Matcher.quoteReplacement(c));
        }
        return m.appendTail(b).toString();
    }

    private static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    private int setting(String key, int fallback)
    {
        return Integer.parseInt(app.getProperty(key, String.valueOf(fallback)).trim());
    }

    private static long number(String text)
    {
        return text == null ? 0 : (long) Double.parseDouble(text);
    }

    // ---- home router ----

    private void boxInfo(HttpExchange ex) throws IOException
    {
        body(ex);
        note("router " + ex.getRequestMethod() + " /jason_boxinfo.xml");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BoxInfo>");
        for (String key : List.of("Name", "OEM", "HW", "Version", "Lab", "Serial"))
        {
            xml.append(element(key, router.getProperty(key, "")));
        }
        reply(ex, 200, "text/xml; charset=utf-8", xml.append("</BoxInfo>").toString());
    }

    /** TR-064/UPnP actions, named by the SOAPAction header or else by the first Get... element of the body. */
    private void soap(HttpExchange ex) throws IOException
    {
        String body = body(ex);
        String header = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        int hash = header.indexOf('#');
        String service = hash < 0 ? "" : header.substring(0, hash);
        String action = hash < 0 ? "" : header.substring(hash + 1);
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?(Get\\w+)[\\s/>]").matcher(body);
        action = action.isEmpty() && m.find() ? m.group(1) : action;
        Matcher mac = Pattern.compile("<NewMACAddress>([^<]*)</NewMACAddress>").matcher(body);
        received("upnp").add(new LinkedHashMap<>(Map.of("action", action,
                "NewMACAddress", mac.find() ? mac.group(1) : "")));
        note("router POST " + ex.getRequestURI().getPath() + " " + action);
        String values;
        switch (action)
        {
            case "GetCommonLinkProperties":
                // A UPnP GetCommonLinkProperties answer also carries NewPhysicalLinkStatus; this
                // reply sends only the access type and the two bit rates, each taken from
                // router.properties with "" or "0" when the key is missing.
                values = element("NewWANAccessType", router.getProperty("wan_access_type", ""))
                        + element("NewLayer1UpstreamMaxBitRate", router.getProperty("upstream_max_bit_rate", "0"))
                        + element("NewLayer1DownstreamMaxBitRate", router.getProperty("downstream_max_bit_rate", "0"));
                break;
            // In the UPnP internet gateway device standard these byte counters are 32-bit unsigned
            // values that wrap around; here they come from longs that do not wrap, and they count
            // only the traffic of the measurement server, not all the traffic through a router.
            case "GetTotalBytesReceived":
                // what came in from outside: the bytes the measurement server sent
                values = element("NewTotalBytesReceived", String.valueOf(bytesSent.get()));
                break;
            case "GetTotalBytesSent":
                values = element("NewTotalBytesSent", String.valueOf(bytesReceived.get()));
                break;
            case "GetSpecificHostEntry":
                // A TR-064 Hosts service looks the host up by the MAC address asked for and
                // answers with more fields, such as NewIPAddress, NewHostName and NewActive; here
                // the MAC address is only recorded under "upnp" and does not change the reply.
                values = element("NewInterfaceType", router.getProperty("interface_type", ""));
                break;
            default:
                // A UPnP device answers an unknown action with HTTP 500 and a SOAP Fault envelope
                // holding a UPnPError code (401, Invalid Action); here the 500 carries only a line
                // of plain text.
                reply(ex, 500, "text/plain", "unknown action " + action + "\n");
                return;
        }
        String tag = service.isEmpty() ? action + "Response" : "u:" + action + "Response";
        reply(ex, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?><s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><" + tag
                + (service.isEmpty() ? "" : " xmlns:u=\"" + service + "\"") + ">" + values + "</" + tag
                + "></s:Body></s:Envelope>");
    }

    private static String element(String name, String value)
    {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    // ---- plumbing ----

    private void serve(HttpServer server, HttpHandler handler, String... paths)
    {
        for (String path : paths)
        {
            server.createContext(path, ex -> guard(ex, handler));
        }
        server.setExecutor(pool);
        server.start();
        httpServers.add(server);
    }

    /** Runs a handler; a request it cannot read gets 400, and the exchange is always closed. */
    private void guard(HttpExchange ex, HttpHandler handler)
    {
        try
        {
            handler.handle(ex);
        }
        catch (IOException | RuntimeException e)
        {
            note("bad request " + ex.getRequestURI() + ": " + e);
            try { reply(ex, 400, "text/plain", e + "\n"); }
            catch (IOException | RuntimeException ignored) { /* the reply had already begun */ }
        }
        finally
        {
            ex.close();
        }
    }

    private static String endpoint(HttpExchange ex)
    {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String body(HttpExchange ex) throws IOException
    {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException
    {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(body);
        }
    }

    private static void write(OutputStream os, String text) throws IOException
    {
        os.write(text.getBytes(StandardCharsets.ISO_8859_1));
        os.flush();
    }

    private SSLContext tls() throws IOException
    {
        try (InputStream in = new FileInputStream(new File(dataDir.getParentFile(), "server.p12")))
        {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            // the JDK's own TLS, whichever provider a test runtime puts first
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("cannot use server.p12", e);
        }
    }

    private void load(Properties properties, String file) throws IOException
    {
        File f = new File(dataDir, file);
        if (f.exists())
        {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))
            {
                properties.load(in);
            }
        }
    }

    private void note(String line)
    {
        requests.add(line);
        if (out != null) { out.println(line); }
    }

    private static Thread thread(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(Closeable c)
    {
        try { if (c != null) { c.close(); } }
        catch (IOException e) { /* already closed */ }
    }
}
