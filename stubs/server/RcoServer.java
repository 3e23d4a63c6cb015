/*
 * RcoServer: a STAND-IN for the rcoMobile app's real SOAP 1.1 server, written for this project.
 * It is not the real service and holds no code from it; it was written from the app's client code.
 * Plain JDK only: HttpServer, DOM parser, java.util.zip, java.util.Base64. Java 8 syntax, everything in
 * this one file.
 *
 *   java stubs/server/RcoServer.java 8085 stubs/server/rcoserver-data.xml
 *
 * Endpoint: http://<host>:<port>/rcomobileservice/service.asmx (GET answers 200 with a help page;
 * POST takes SOAP 1.1, namespace http://tempuri.org/). Tests: RcoServer.start(0, dataFile), then
 * getPort()/getAddress(), the read accessors below, and stop(). State lives in memory only; the
 * data file is read once at start ("now-60m"-style times are resolved then).
 */
package rcoserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;
import org.xml.sax.*;
import org.xml.sax.helpers.DefaultHandler;

public class RcoServer {
    public static final String PATH = "/rcomobileservice/service.asmx";
    public static final String NS = "http://tempuri.org/";
    public static final String[] OPERATIONS = {"Login", "LicenceAgreement", "DriverLicenceAgreement",
        "GetRCOMobileLatestVersionNumber", "OrdersToMobile", "OrdersFromMobileAndBack", "ConfirmationFromMobile",
        "OrderTransfer", "NextOrderDriver", "OrderImagesAsStringFromMobile"};
    /** The 42 fields of an order's v attribute in the orders XML, in wire order (protocol §4.2). */
    public static final String[] FIELDS = {"OrderNo", "Service", "OrderStatus", "NotificationStatus",
        "PickupCompanyName", "PickupContact", "PickupStreet", "PickupCity", "PickupClose",
        "DeliveryCompanyName", "DeliveryContact", "DeliveryStreet", "DeliveryCity", "DeliveryClose",
        "PickupTime", "DeliveryTime", "Instructions", "WaybillNumber", "CODAmount", "Reference",
        "AccountNumber", "AccountName", "CustomScan", "SortOrder", "ReceivedFromEnsenda", "LocationBarcode",
        "LBCScannedTime", "PUAddressCode", "DELAddressCode", "PickedupTime", "IsIdexxDeliveryLocationOrder",
        "ClientPackageTypeOptionID", "PickupPhone", "DeliveryPhone", "ScheduledOrderNo", "NoPkgReasonId",
        "NoPkgAddInfo", "CaputureImgStatus", "ReqOnZeroPkg", "StartTime", "EndTime", "Extra"};
    /** Driver attributes giving login values 1..15 (14 is the server time), with their defaults. */
    static final String[] LOGIN_KEYS = {null, "allowTransfer", "allowReject", "allowWaiting", "requireWaybill",
        "allowPackageAdd", "clientId", "gpsInterval", "gpsDistance", "gpsDirection", "transmitInterval",
        "scanOnPickup", "scanOnDelivery", "secondaryScanDisplay", null, "scanPackages"};
    static final String[] LOGIN_DEFAULTS = {null, "true", "true", "false", "false", "true", "1", "60", "100", "30",
        "120", "true", "true", "false", null, "true"};
    static final Pattern REL_TIME = Pattern.compile("now(?:([+-])(\\d+)([smhd]))?");

    // ---- data (guarded by this) ----
    final Map<String, Driver> drivers = new LinkedHashMap<String, Driver>();
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    final List<String[]> packageTypes = new ArrayList<String[]>();      // id, description, w, h, l, weight, sort
    final List<String[]> clientPackageTypes = new ArrayList<String[]>(); // account, type id
    final List<String[]> cutoffReasons = new ArrayList<String[]>();      // id, text, info flag
    final List<String[]> mismatchReasons = new ArrayList<String[]>();
    final List<String[]> noPackageReasons = new ArrayList<String[]>();
    int agreementVersion;
    String agreementText = "";
    int versionCode = 1;
    String versionName = "1.0";
    final List<Image> images = new ArrayList<Image>();
    final List<AgreementSignature> signatures = new ArrayList<AgreementSignature>();
    final Map<String, List<String[]>> snapshots = new LinkedHashMap<String, List<String[]>>();
    final List<String> callLog = new ArrayList<String>();
    final Set<String> applied = new HashSet<String>();   // upload rows already applied (idempotency)
    volatile boolean verbose;
    private HttpServer http;
    private ExecutorService pool;

    // ================================================================ model

    public static class Driver {
        String number, pin, name, mode = "", deviceId = "";
        int signedVersion;
        final Map<String, String> settings = new LinkedHashMap<String, String>();
        public String getNumber() { return number; }
        public String getPin() { return pin; }
        public String getName() { return name; }
        public int getSignedAgreementVersion() { return signedVersion; }
        /** DeviceID of the last OrdersFromMobileAndBack call. */
        public String getDeviceId() { return deviceId; }
        /** A login setting by attribute name, e.g. "allowTransfer", "scanPackages". */
        public String getSetting(String key) {
            String v = settings.get(key);
            int i = Arrays.asList(LOGIN_KEYS).indexOf(key);
            return v != null ? v : i > 0 ? LOGIN_DEFAULTS[i] : null;
        }
    }

    public static class Pkg {
        String id, typeId, typeName, weight, length, width, height, pieceNo, barcode = "";
        String exception = "0", condition = "0", updated = "", status = "";
        boolean scanned, manual;
        public String getPackageId() { return id; }
        public String getTypeId() { return typeId; }
        public String getTypeName() { return typeName; }
        public String getPieceNo() { return pieceNo; }
        public String getBarcode() { return barcode; }
        public String getWeight() { return weight; }
        public String getLength() { return length; }   public String getWidth() { return width; }   public String getHeight() { return height; }
        public boolean isScanned() { return scanned; }
        /** Exception: 0 none, 1 overage, 2 shortage, 3 refused. Condition: 0 normal, 1 damaged. */
        public String getException() { return exception; }
        public String getCondition() { return condition; }
        /** Last package status the app reported (4 picked up, 5 delivered, 0 deleted), "" if none. */
        public String getStatus() { return status; }
        public String getUpdatedTime() { return updated; }
        /** True for a package the driver added on the device. */
        public boolean isManual() { return manual; }
        String wire() {
            String s = id + "|" + typeId + "|" + typeName + "|" + weight + "|" + length + "|" + width + "|" + height + "|" + pieceNo;
            return clean(barcode).isEmpty() ? s : s + "|" + barcode;
        }
    }

    public static class Order {
        final String[] f = new String[FIELDS.length];
        String driver = "", next = "", pod = "", signature = "", deliveredTime = "", rejectedBy = "";
        String cutoffReasonId = "0", cutoffReason = "", mismatchReasonId = "0", mismatchInfo = "", finalCount = "0";
        String latitude = "", longitude = "";
        boolean confirmed;
        final List<Pkg> packages = new ArrayList<Pkg>();
        final List<Pkg> deleted = new ArrayList<Pkg>();
        final List<String> history = new ArrayList<String>();
        public String getOrderNo() { return f[0]; }
        /** 1 unaccepted, 2 accepted, 4 picked up, 5 delivered, 8 rejected. */
        public int getStatus() { return Integer.parseInt(f[2].trim()); }
        /** Driver number, "" when unassigned (e.g. after a reject). */
        public String getDriver() { return driver; }
        /** True once ConfirmationFromMobile listed it (reset when the server changes it). */
        public boolean isConfirmed() { return confirmed; }
        /** Any of the 42 fields by its FIELDS name, e.g. get("LocationBarcode"). */
        public String get(String field) { return f[Arrays.asList(FIELDS).indexOf(field)]; }
        public List<Pkg> getPackages() { return new ArrayList<Pkg>(packages); }
        /** Packages the driver deleted (package status 0). */
        public List<Pkg> getDeletedPackages() { return new ArrayList<Pkg>(deleted); }
        public Pkg getPackage(String typeId, String pieceNo) { return find(packages, typeId, pieceNo); }
        /** Receiver name sent as POD with the delivery. */
        public String getPod() { return pod; }
        public String getReceiverName() { return pod; }
        /** Signature text sent with the delivery (as the app sent it). */
        public String getSignature() { return signature; }
        public String getDeliveredTime() { return deliveredTime; }
        public String getPickedUpTime() { return f[29]; }
        public String getRejectedBy() { return rejectedBy; }
        /** Delivery-cutoff reason (ReasonID of the status-5 row) and its text. */
        public String getCutoffReasonId() { return cutoffReasonId; }   public String getCutoffReason() { return cutoffReason; }
        /** Package-count mismatch reason, its text and the final package count. */
        public String getMismatchReasonId() { return mismatchReasonId; }   public String getMismatchInfo() { return mismatchInfo; }
        public String getFinalCount() { return finalCount; }
        /** No-package reason (fields 35/36, sent back to the app). */
        public String getNoPkgReasonId() { return f[35]; }   public String getNoPkgAddInfo() { return f[36]; }
        /** Location barcode and its scan time (fields 25/26). */
        public String getLocationBarcode() { return f[25]; }   public String getLocationBarcodeTime() { return f[26]; }
        /** Where the last status was recorded. */
        public String getLatitude() { return latitude; }   public String getLongitude() { return longitude; }
        /** "status|date|driver" entries in the order they were applied. */
        public List<String> getHistory() { return new ArrayList<String>(history); }
        String wire() {
            String[] w = new String[f.length];
            for (int i = 0; i < f.length; i++) w[i] = clean(f[i]).replace("?", "");
            if (w[29].isEmpty()) w[29] = "null";
            if (w[41].isEmpty()) w[41] = "0";
            return String.join("|", w);
        }
    }

    public static class Image {
        String orderNo, statusId, created, driver, deviceId;
        byte[] bytes;
        public String getOrderNo() { return orderNo; }
        public String getStatusId() { return statusId; }
        public String getCreatedTime() { return created; }
        public String getDriver() { return driver; }
        public String getDeviceId() { return deviceId; }
        public byte[] getBytes() { return bytes.clone(); }
    }

    /** A signed licence agreement as DriverLicenceAgreement received it. */
    public static class AgreementSignature {
        String driver, date, id, xml;
        int version, width, height;
        final List<int[]> strokes = new ArrayList<int[]>();
        public String getDriver() { return driver; }
        public String getDate() { return date; }
        public int getVersion() { return version; }
        /** SignatureData's SignatureId, normally "signature". */
        public String getSignatureId() { return id; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        /** One int[] per stroke: x0,y0,x1,y1,... */
        public List<int[]> getStrokes() { return new ArrayList<int[]>(strokes); }
        public int getPointCount() { int n = 0; for (int[] s : strokes) n += s.length / 2; return n; }
        /** The inflated XML the app sent. */
        public String getXml() { return xml; }
    }

    // ================================================================ start / stop

    public static RcoServer start(int port, Path dataFile) throws IOException {
        RcoServer s = new RcoServer();
        try { s.load(dataFile); } catch (Exception e) { throw new IOException("cannot load " + dataFile + ": " + e, e); }
        s.http = HttpServer.create(new InetSocketAddress(port), 0);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "RcoServer"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int getPort() { return http.getAddress().getPort(); }
    /** host:port as the app's CCServerURL preference takes it. */
    public String getAddress() { return "localhost:" + getPort(); }
    public String getEndpoint() { return "http://localhost:" + getPort() + PATH; }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/rcoserver-data.xml");
        RcoServer s = start(port, data);
        s.verbose = true;
        System.out.println("RcoServer (stand-in) on http://0.0.0.0:" + s.getPort() + PATH + " with " + data
            + ": " + s.drivers.size() + " drivers, " + s.orders.size() + " orders");
        Thread.currentThread().join();
    }

    // ================================================================ read accessors for tests

    public synchronized Driver getDriver(String number) { return drivers.get(trim(number)); }
    public synchronized List<Driver> getDrivers() { return new ArrayList<Driver>(drivers.values()); }
    public synchronized Order getOrder(String orderNo) { return orders.get(trim(orderNo)); }
    /** Every order now assigned to this driver, whatever its status. */
    public synchronized List<Order> getOrders(String driver) {
        List<Order> r = new ArrayList<Order>();
        for (Order o : orders.values()) if (o.driver.equals(trim(driver))) r.add(o);
        return r;
    }
    public synchronized int countOrders(String driver, int status) {
        int n = 0;
        for (Order o : getOrders(driver)) if (o.getStatus() == status) n++;
        return n;
    }
    public synchronized List<Image> getImages(String orderNo) {
        List<Image> r = new ArrayList<Image>();
        for (Image i : images) if (i.orderNo.equals(trim(orderNo))) r.add(i);
        return r;
    }
    public synchronized List<AgreementSignature> getAgreementSignatures(String driver) {
        List<AgreementSignature> r = new ArrayList<AgreementSignature>();
        for (AgreementSignature a : signatures) if (a.driver.equals(trim(driver))) r.add(a);
        return r;
    }
    /** GPS snapshots as uploaded: timestamp, latitude, longitude, speed, direction, satellites, distance, HDOP. */
    public synchronized List<String[]> getSnapshots(String driver) {
        List<String[]> l = snapshots.get(trim(driver));
        return l == null ? new ArrayList<String[]>() : new ArrayList<String[]>(l);
    }
    /** "Operation driver" for every SOAP call received, oldest first. */
    public synchronized List<String> getCallLog() { return new ArrayList<String>(callLog); }
    public synchronized int countCalls(String operation) {
        int n = 0;
        for (String c : callLog) n += c.startsWith(operation + " ") ? 1 : 0;
        return n;
    }
    public synchronized int getCurrentAgreementVersion() { return agreementVersion; }
    public synchronized String getAgreementText() { return agreementText; }
    public synchronized String getLatestVersion() { return versionCode + "|" + versionName; }
    public synchronized List<String> getPackageTypeIds() {
        List<String> r = new ArrayList<String>();
        for (String[] t : packageTypes) r.add(t[0]);
        return r;
    }

    // ---- changes a test may make (the real server's back office would) ----

    /** Gives an order to a driver as new work: status 1 (4 stays 4), not yet confirmed. */
    public synchronized void assignOrder(String orderNo, String driver) {
        Order o = orders.get(trim(orderNo));
        if (o.getStatus() != 4) o.f[2] = "1";
        o.driver = trim(driver);
        o.confirmed = false;
        o.history.add(o.f[2] + "|assigned|" + o.driver);
    }
    public synchronized void setOrderStatus(String orderNo, int status) {
        Order o = orders.get(trim(orderNo));
        o.f[2] = String.valueOf(status);
        o.confirmed = false;
    }
    /** Sets one of an order's 42 fields by its FIELDS name, e.g. a blank "PickupTime". */
    public synchronized void setOrderField(String orderNo, String field, String value) {
        orders.get(trim(orderNo)).f[Arrays.asList(FIELDS).indexOf(field)] = value;
    }
    public synchronized void setAgreementText(String text) { agreementText = text; }
    public synchronized void setLatestVersion(int code, String name) { versionCode = code; versionName = name; }
    public synchronized void setCurrentAgreementVersion(int v) { agreementVersion = v; }
    public synchronized void setSignedAgreementVersion(String driver, int v) { drivers.get(trim(driver)).signedVersion = v; }
    /** A driver's login setting by attribute name (LOGIN_KEYS), e.g. "transmitInterval" in seconds. */
    public synchronized void setDriverSetting(String driver, String key, String value) { drivers.get(trim(driver)).settings.put(key, value); }

    // ================================================================ data file

    void load(Path file) throws Exception {
        Element root = parse(Files.readAllBytes(file)).getDocumentElement();
        Element v = first(root, "appVersion");
        if (v != null) { versionCode = Integer.parseInt(v.getAttribute("code").trim()); versionName = v.getAttribute("name"); }
        Element ag = first(root, "agreement");
        agreementVersion = Integer.parseInt(ag.getAttribute("version").trim());
        agreementText = ag.getTextContent().trim();
        for (Element t : kids(first(root, "packageTypes"), "type")) {
            String id = t.getAttribute("id");
            packageTypes.add(new String[] {id, t.getAttribute("description"), t.getAttribute("width"), t.getAttribute("height"),
                t.getAttribute("length"), t.getAttribute("weight"), t.hasAttribute("sort") ? t.getAttribute("sort") : id});
        }
        for (Element t : kids(first(root, "clientPackageTypes"), "cpt"))
            clientPackageTypes.add(new String[] {t.getAttribute("account"), t.getAttribute("type")});
        readReasons(first(root, "cutoffReasons"), cutoffReasons);
        readReasons(first(root, "mismatchReasons"), mismatchReasons);
        readReasons(first(root, "noPackageReasons"), noPackageReasons);
        for (Element e : kids(first(root, "drivers"), "driver")) {
            Driver d = new Driver();
            d.number = e.getAttribute("number").trim();
            d.pin = e.getAttribute("pin").trim();
            d.name = e.getAttribute("name");
            d.mode = e.getAttribute("mode");
            d.signedVersion = Integer.parseInt(e.getAttribute("agreementVersion").trim());
            d.settings.putAll(attributes(e));
            drivers.put(d.number, d);
        }
        Map<String, String> defaults = attributes(first(root, "orderDefaults"));
        for (Element e : kids(first(root, "orders"), "order")) {
            Order o = new Order();
            for (int i = 0; i < FIELDS.length; i++) {
                String val = e.hasAttribute(FIELDS[i]) ? e.getAttribute(FIELDS[i]) : defaults.get(FIELDS[i]);
                o.f[i] = resolveTime(val == null ? "" : val, i == 39 || i == 40);
            }
            o.driver = e.getAttribute("driver").trim();
            o.next = e.getAttribute("next").trim();
            o.confirmed = "true".equalsIgnoreCase(e.getAttribute("confirmed"));
            for (Element pe : kids(e, "package")) {
                Pkg p = new Pkg();
                p.id = pe.getAttribute("PackageID");
                p.typeId = pe.getAttribute("PackageTypeID");
                String[] t = packageType(p.typeId);
                p.typeName = attrOr(pe, "PackageTypeName", t[1]);
                p.weight = attrOr(pe, "Weight", t[5]);
                p.length = attrOr(pe, "Length", t[4]);
                p.width = attrOr(pe, "Width", t[2]);
                p.height = attrOr(pe, "Height", t[3]);
                p.pieceNo = pe.getAttribute("PieceNo");
                p.barcode = pe.getAttribute("Barcode");
                o.packages.add(p);
            }
            orders.put(o.f[0].trim(), o);
        }
    }

    static void readReasons(Element list, List<String[]> into) {
        for (Element r : kids(list, "reason")) into.add(new String[] {r.getAttribute("id"), r.getAttribute("text"), r.getAttribute("info")});
    }

    /** "now", "now-60m", "now+2h", "now-1d", "now+30s" become local times; other values pass unchanged. */
    static String resolveTime(String v, boolean millis) {
        Matcher m = REL_TIME.matcher(v.trim());
        if (!m.matches()) return v;
        long t = System.currentTimeMillis();
        if (m.group(1) != null) {
            long unit = "s".equals(m.group(3)) ? 1000L : "m".equals(m.group(3)) ? 60000L : "h".equals(m.group(3)) ? 3600000L : 86400000L;
            t += ("-".equals(m.group(1)) ? -1 : 1) * Long.parseLong(m.group(2)) * unit;
        }
        return new SimpleDateFormat(millis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    // ================================================================ HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            boolean ours = ex.getRequestURI().getPath().equalsIgnoreCase(PATH);
            if (!ours) {
                send(ex, 404, "text/plain", "Not found (the service is at " + PATH + ")");
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                StringBuilder sb = new StringBuilder("<html><head><title>Service</title></head><body>"
                    + "<h1>Service (rcoMobile server stand-in)</h1><p>SOAP 1.1 operations, namespace " + NS + ":</p><ul>");
                for (String op : OPERATIONS) sb.append("<li>").append(op).append("</li>");
                send(ex, 200, "text/html; charset=utf-8", sb.append("</ul></body></html>").toString());
            } else if ("POST".equals(method)) {
                byte[] body = readAll(ex.getRequestBody());
                String reply;
                int code = 200;
                try {
                    reply = dispatch(body, ex.getRequestHeaders().getFirst("SOAPAction"));
                } catch (Exception e) {
                    code = 500;
                    // Every failure, including a request that does not parse, gives faultcode
                    // soap:Client with status 500. An ASMX service instead reports an exception
                    // thrown inside a web method as soap:Server.
                    reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                        + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
                    if (verbose) System.out.println("FAULT " + e);
                }
                send(ex, code, "text/xml; charset=utf-8", reply);
            } else {
                send(ex, 405, "text/plain", "Method not allowed");
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(code, -1); return; }
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    String dispatch(byte[] body, String soapAction) throws Exception {
        Element env = parse(body).getDocumentElement();
        Element bodyEl = null;
        for (Element e : children(env)) if ("Body".equals(local(e))) bodyEl = e;
        List<Element> ops = bodyEl == null ? Collections.<Element>emptyList() : children(bodyEl);
        if (ops.isEmpty()) throw new IllegalArgumentException("No operation element in the SOAP Body");
        // The operation is taken from the Body's first element, and the SOAPAction header only
        // feeds the error text below. An ASMX service routes SOAP 1.1 calls by SOAPAction by
        // default.
        String op = local(ops.get(0));
        Map<String, String> p = new HashMap<String, String>();
        for (Element e : children(ops.get(0))) p.put(local(e), e.getTextContent());
        String who = trim(p.containsKey("DriverNumber") ? p.get("DriverNumber") : p.get("CurrentDriverNumber"));
        String text;
        String[] three = null;
        synchronized (this) {
            callLog.add(op + " " + who);
            if ("Login".equals(op)) text = login(p);
            else if ("LicenceAgreement".equals(op)) text = b64zlib(agreementText);
            else if ("DriverLicenceAgreement".equals(op)) text = signAgreement(p);
            else if ("GetRCOMobileLatestVersionNumber".equals(op)) text = versionCode + "|" + versionName;
            else if ("OrdersToMobile".equals(op)) text = ordersToMobile(p);
            else if ("OrdersFromMobileAndBack".equals(op)) { three = sync(p); text = three[0] + " / " + three[2]; }
            else if ("ConfirmationFromMobile".equals(op)) text = confirm(p);
            else if ("OrderTransfer".equals(op)) text = transfer(p);
            else if ("NextOrderDriver".equals(op)) text = nextDriver(p);
            else if ("OrderImagesAsStringFromMobile".equals(op)) text = images(p);
            else throw new IllegalArgumentException("Server did not recognize the value of HTTP Header SOAPAction: "
                + (soapAction == null ? op : soapAction) + ".");
        }
        if (verbose) System.out.println(op + " " + who + " -> " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
        return three != null ? envelope(op, strings(three)) : single(op, text);
    }

    static String envelope(String op, String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><"
            + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + inner + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>";
    }

    /** One text result; never empty (an empty element would reach the app as "anyType{}"). */
    static String single(String op, String text) { return envelope(op, esc(text.isEmpty() ? "-" : text)); }

    static String strings(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) sb.append("<string>").append(esc(v.isEmpty() ? "-" : v)).append("</string>");
        return sb.toString();
    }

    // ================================================================ operations (called holding the lock)

    Driver auth(String number, String pin) {
        Driver d = drivers.get(trim(number));
        return d != null && d.pin.equals(trim(pin)) ? d : null;
    }

    String login(Map<String, String> p) {
        Driver d = auth(p.get("DriverNumber"), p.get("PIN"));
        if (d == null) return "<e>Invalid Driver Number or PIN</e>";
        List<String> v = new ArrayList<String>();
        v.add(d.name + (d.mode.isEmpty() ? "" : "~" + d.mode));
        for (int i = 1; i <= 15; i++)
            v.add(i == 14 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : d.getSetting(LOGIN_KEYS[i]));
        v.add(joinList(packageTypes));
        v.add(joinList(cutoffReasons));
        v.add(joinList(mismatchReasons));
        v.add(joinList(clientPackageTypes));
        v.add(String.valueOf(d.signedVersion));
        v.add(String.valueOf(agreementVersion));
        v.add(joinList(noPackageReasons));
        List<String> c = new ArrayList<String>();
        for (String s : v) c.add(clean(s));
        return "<login><l v=\"" + esc(String.join("|", c)) + "\"/></login>";
    }

    static String joinList(List<String[]> list) {
        List<String> entries = new ArrayList<String>();
        for (String[] e : list) entries.add(String.join("~", e));
        return String.join(";", entries);
    }

    String ordersToMobile(Map<String, String> p) throws IOException {
        Driver d = auth(p.get("DriverNumber"), p.get("PIN"));
        if (d == null) return "ERROR: Invalid PIN";   // not Base64+zlib, so the app's inflate fails -> "ERROR"
        return b64zlib(ordersXml(d, !"false".equalsIgnoreCase(trim(p.get("FullSync")))));
    }

    /** Orders XML for a driver: all active orders (1, 2, 4) on a full sync, else only unconfirmed ones. */
    String ordersXml(Driver d, boolean full) {
        List<Order> list = new ArrayList<Order>();
        for (Order o : orders.values()) {
            int st = o.getStatus();
            if (o.driver.equals(d.number) && (st == 1 || st == 2 || st == 4) && (full || !o.confirmed)) list.add(o);
        }
        Collections.sort(list, (a, b) -> {
            int c = Long.compare(num(a.f[23]), num(b.f[23]));
            return c != 0 ? c : Long.compare(num(a.f[0]), num(b.f[0]));
        });
        StringBuilder sb = new StringBuilder("<orderlist>");
        for (Order o : list) {
            sb.append("<o v=\"").append(esc(o.wire())).append("\">");
            for (Pkg k : o.packages) sb.append("<p v=\"").append(esc(k.wire())).append("\"/>");
            sb.append("</o>");
        }
        return sb.append("</orderlist>").toString();
    }

    String[] sync(Map<String, String> p) throws IOException {
        Driver d = auth(p.get("DriverNumber"), p.get("PIN"));
        if (d == null) return new String[] {"false", "-", "Invalid PIN"};
        Document doc;
        try {
            doc = parse(inflate(p.get("XML")).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new String[] {"false", "-", "Could not read the status XML: " + e.getMessage()};
        }
        if (p.get("DeviceID") != null && !p.get("DeviceID").trim().isEmpty()) d.deviceId = p.get("DeviceID").trim();
        String summary = applyUpload(d, doc.getDocumentElement());
        boolean full = "true".equalsIgnoreCase(trim(p.get("FullSync")));
        return new String[] {"true", b64zlib(ordersXml(d, full)), "OK " + summary};
    }

    /** Applies an uploaded status XML (protocol §4.3). Rows already applied are skipped. */
    String applyUpload(Driver d, Element trns) {
        int os = 0, ms = 0, lbc = 0, npr = 0, s = 0, ignored = 0;
        for (String v : values(trns, "os", "v")) {
            if (!applied.add(d.number + "|os|" + v)) continue;
            String[] f = v.split("\\|", -1);
            Order o = f.length >= 14 ? orders.get(f[0].trim()) : null;
            if (o == null || !o.driver.equals(d.number)) { ignored++; continue; }
            os++;
            int st = (int) num(f[1]), cur = o.getStatus();
            String date = f[2], reasonId = f[9].trim(), other = "null".equals(f[10]) ? "" : f[10];
            if (!f[7].isEmpty()) { o.latitude = f[7]; o.longitude = f[8]; }
            if (st == 8 && rank(cur) < rank(5)) {
                o.f[2] = "8";
                o.rejectedBy = d.number;
                o.driver = "";
            } else if ((st == 2 || st == 4 || st == 5) && rank(st) > rank(cur)) {
                o.f[2] = String.valueOf(st);
                if (st == 4) o.f[29] = date;
                if (st == 5) {
                    o.pod = f[4];
                    o.signature = f[5];
                    o.deliveredTime = date;
                }
            }
            if (num(reasonId) > 0) {
                if (st == 5) { o.cutoffReasonId = reasonId; o.cutoffReason = other; }
                else if (st != 8) { o.f[35] = reasonId; o.f[36] = other; }
            }
            if (num(f[11]) > 0) { o.mismatchReasonId = f[11].trim(); o.mismatchInfo = f[12]; o.finalCount = f[13].trim(); }
            o.history.add(st + "|" + date + "|" + d.number);
        }
        for (String v : values(trns, "ms", "v")) {
            if (!applied.add(d.number + "|ms|" + v)) continue;
            String[] f = v.split("\\|", -1);
            Order o = f.length >= 13 ? orders.get(f[10].trim()) : null;
            if (o == null || !o.driver.equals(d.number)) { ignored++; continue; }
            ms++;
            String piece = f[0].trim(), type = f[5].trim(), status = f[11].trim();
            Pkg k = find(o.packages, type, piece);
            if ("0".equals(status)) {
                if (k != null) { o.packages.remove(k); o.deleted.add(k); k.status = "0"; k.updated = f[12]; }
                continue;
            }
            if (k == null) {
                k = new Pkg();
                k.id = uniquePackageId(o.f[0].trim() + type + piece);
                k.typeId = type;
                k.pieceNo = piece;
                k.typeName = packageType(type)[1];
                k.weight = k.length = k.width = k.height = "0";
                k.manual = true;
                o.packages.add(k);
            }
            k.scanned = k.scanned || "1".equals(f[1].trim());
            k.exception = f[2];
            k.condition = f[3];
            if (!f[4].isEmpty()) k.barcode = f[4];
            if (!f[6].isEmpty()) k.width = f[6];
            if (!f[7].isEmpty()) k.height = f[7];
            if (!f[8].isEmpty()) k.length = f[8];
            if (!f[9].isEmpty()) k.weight = f[9];
            k.status = status;
            k.updated = f[12];
        }
        for (String v : values(trns, "lbc", "val")) {
            if (!applied.add(d.number + "|lbc|" + v)) continue;
            String[] f = v.split("\\|", -1);
            Order o = f.length >= 3 ? orders.get(f[0].trim()) : null;
            if (o == null || !o.driver.equals(d.number)) { ignored++; continue; }
            lbc++;
            o.f[25] = f[1];
            o.f[26] = f[1].isEmpty() ? "" : f[2];
        }
        for (String v : values(trns, "npr", "val")) {
            if (!applied.add(d.number + "|npr|" + v)) continue;
            String[] f = v.split("\\|", -1);
            Order o = f.length >= 2 ? orders.get(f[0].trim()) : null;
            if (o == null || !o.driver.equals(d.number)) { ignored++; continue; }
            npr++;
            // Built from ReasonID, which on a delivered order is the cutoff reason (kept above).
            if (o.getStatus() != 5 && num(f[1]) > 0) { o.f[35] = f[1].trim(); o.f[36] = f.length > 2 && !"null".equals(f[2]) ? f[2] : ""; }
        }
        for (String v : values(trns, "s", "v")) {
            if (!applied.add(d.number + "|s|" + v)) continue;
            List<String[]> l = snapshots.get(d.number);
            if (l == null) snapshots.put(d.number, l = new ArrayList<String[]>());
            l.add(v.split("\\|", -1));
            s++;
        }
        return "os=" + os + " ms=" + ms + " lbc=" + lbc + " npr=" + npr + " s=" + s + " ignored=" + ignored;
    }

    static int rank(int status) { return status == 1 ? 1 : status == 2 ? 2 : status == 4 ? 3 : status == 5 ? 4 : status == 8 ? 5 : 0; }

    String uniquePackageId(String wanted) {
        Set<String> ids = new HashSet<String>();
        long max = 0;
        for (Order o : orders.values()) {
            for (Pkg k : o.packages) { ids.add(k.id); max = Math.max(max, num(k.id)); }
            for (Pkg k : o.deleted) { ids.add(k.id); max = Math.max(max, num(k.id)); }
        }
        return ids.contains(wanted) ? String.valueOf(max + 1) : wanted;
    }

    String confirm(Map<String, String> p) {
        Driver d = drivers.get(trim(p.get("DriverNumber")));
        if (d == null) return "ERROR: Unknown driver";
        int n = 0;
        for (String no : String.valueOf(p.get("csvOrders")).split(",")) {
            Order o = orders.get(no.trim());
            if (o != null && o.driver.equals(d.number)) { o.confirmed = true; n++; }
        }
        return "OK " + n;
    }

    String transfer(Map<String, String> p) {
        Driver from = auth(p.get("CurrentDriverNumber"), p.get("PIN"));
        Driver to = drivers.get(trim(p.get("TransferDriverNumber")));
        Order o = orders.get(trim(p.get("OrderNo")));
        if (from == null || to == null || to == from || o == null || !o.driver.equals(from.number)) return "false";
        int st = o.getStatus();
        if (st != 1 && st != 2 && st != 4) return "false";
        o.driver = to.number;
        if (st != 4) o.f[2] = "1";
        o.confirmed = false;
        o.history.add(o.f[2] + "|transferred|" + from.number + ">" + to.number);
        return "true";
    }

    String nextDriver(Map<String, String> p) {
        String cur = trim(p.get("CurrentDriverNumber"));
        Order o = orders.get(trim(p.get("OrderNo")));
        if (o == null) return "0";
        if (!o.next.isEmpty() && drivers.containsKey(o.next) && !o.next.equals(cur)) return o.next;
        for (Driver d : drivers.values()) if (!d.number.equals(cur)) return d.number;
        return "0";
    }

    String images(Map<String, String> p) {
        Driver d = drivers.get(trim(p.get("DriverNumber")));
        if (d == null) return "ERROR: Unknown driver";
        List<String> vals;
        try {
            vals = values(parse(String.valueOf(p.get("XML")).getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "img", "val");
        } catch (Exception e) {
            return "ERROR: Could not read the image XML: " + e.getMessage();
        }
        List<Image> got = new ArrayList<Image>();
        for (String v : vals) {
            String[] f = v.split("\\|", 4);
            if (f.length < 4 || !orders.containsKey(f[0].trim())) return "ERROR: Unknown order in image " + (got.size() + 1);
            Image i = new Image();
            i.orderNo = f[0].trim();
            i.statusId = f[1].trim();
            i.created = f[2].trim();
            i.driver = d.number;
            i.deviceId = trim(p.get("DeviceID"));
            try {
                i.bytes = Base64.getMimeDecoder().decode(f[3].replaceAll("\\s", ""));
            } catch (IllegalArgumentException e) {
                return "ERROR: Image " + (got.size() + 1) + " is not Base64";
            }
            if (i.bytes.length == 0) return "ERROR: Image " + (got.size() + 1) + " is empty";
            got.add(i);
        }
        int kept = 0;
        for (Image i : got) {
            if (!applied.add("img|" + i.orderNo + "|" + i.created + "|" + Base64.getEncoder().encodeToString(i.bytes))) continue;
            images.add(i);
            kept++;
        }
        return "SUCCESS " + kept + " of " + got.size() + " image(s) kept";
    }

    /**
     * DriverLicenceAgreement: XML = Base64(zlib(agreement XML)). Expected XML (names matched
     * case-insensitively, as elements or attributes):
     * <agreement><driver>42</driver><date>2024-05-01 09:00:00</date><signature>SignatureData Base64</signature></agreement>
     * The signature is required and must decode as SignatureData.getBytes() output; driver, when
     * present, must match DriverNumber.
     */
    String signAgreement(Map<String, String> p) {
        Driver d = auth(p.get("DriverNumber"), p.get("PIN"));
        if (d == null) return "ERROR: Invalid Driver Number or PIN";
        String xml;
        Element root;
        try {
            xml = inflate(p.get("XML"));
            root = parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
        } catch (Exception e) {
            return "ERROR: Could not read the agreement XML: " + e.getMessage();
        }
        String drv = lookup(root, "driver", "driverno", "drivernumber");
        if (drv != null && !drv.trim().equals(d.number)) return "ERROR: The agreement names driver " + drv.trim();
        AgreementSignature a = decodeSignature(lookup(root, "signature", "sign", "signaturedata"));
        if (a == null) return "ERROR: No valid signature in the agreement XML";
        a.driver = d.number;
        a.date = lookup(root, "date", "signeddate", "datetime", "signdate");
        a.version = agreementVersion;
        a.xml = xml;
        signatures.add(a);
        d.signedVersion = agreementVersion;
        return "Success";
    }

    /** Decodes SignatureData.getBytes(): Base64 of LE ints: id length, id, width, height, strokes, per stroke n + n (x,y). */
    static AgreementSignature decodeSignature(String b64) {
        if (b64 == null) return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(Base64.getMimeDecoder().decode(b64.replaceAll("\\s", ""))).order(ByteOrder.LITTLE_ENDIAN);
            AgreementSignature a = new AgreementSignature();
            int len = b.getInt();
            if (len < 0 || len > 256) return null;
            byte[] id = new byte[len];
            b.get(id);
            a.id = new String(id, StandardCharsets.UTF_8);
            a.width = b.getInt();
            a.height = b.getInt();
            int strokes = b.getInt();
            if (strokes <= 0 || strokes > 100000) return null;
            for (int s = 0; s < strokes; s++) {
                int n = b.getInt();
                if (n < 0 || n * 8L > b.remaining()) return null;
                int[] pts = new int[n * 2];
                for (int i = 0; i < pts.length; i++) pts[i] = b.getInt();
                a.strokes.add(pts);
            }
            return b.remaining() == 0 && a.getPointCount() > 0 ? a : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Text of the first element (or attribute) whose lower-case local name is one of names. */
    static String lookup(Element e, String... names) {
        List<String> n = Arrays.asList(names);
        if (n.contains(local(e).toLowerCase())) return e.getTextContent();
        NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++) {
            String an = at.item(i).getLocalName() != null ? at.item(i).getLocalName() : at.item(i).getNodeName();
            if (n.contains(an.toLowerCase())) return at.item(i).getNodeValue();
        }
        for (Element c : children(e)) {
            String r = lookup(c, names);
            if (r != null) return r;
        }
        return null;
    }

    // ================================================================ helpers

    /** The package type with this id, or a placeholder "Package" type. */
    String[] packageType(String id) {
        for (String[] t : packageTypes) if (t[0].trim().equals(trim(id))) return t;
        return new String[] {trim(id), "Package", "0", "0", "0", "0", trim(id)};
    }

    static Map<String, String> attributes(Element e) {
        Map<String, String> m = new HashMap<String, String>();
        NamedNodeMap at = e == null ? null : e.getAttributes();
        for (int i = 0; at != null && i < at.getLength(); i++) m.put(at.item(i).getNodeName(), at.item(i).getNodeValue());
        return m;
    }

    static Pkg find(List<Pkg> list, String typeId, String pieceNo) {
        for (Pkg k : list) if (k.typeId.trim().equals(typeId) && k.pieceNo.trim().equals(pieceNo)) return k;
        return null;
    }

    static String b64zlib(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(bos);
        z.write(text.getBytes(StandardCharsets.UTF_8));
        z.close();
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    static String inflate(String b64) throws IOException {
        byte[] raw = Base64.getMimeDecoder().decode(String.valueOf(b64).replaceAll("\\s", ""));
        return new String(readAll(new InflaterInputStream(new ByteArrayInputStream(raw))), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler() {   // throw, without printing "[Fatal Error]"
            @Override public void fatalError(SAXParseException e) throws SAXException { throw e; }
        });
        return b.parse(new ByteArrayInputStream(xml));
    }

    static List<Element> children(Element e) {
        List<Element> r = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) r.add((Element) n);
        return r;
    }

    static List<Element> kids(Element parent, String name) {
        List<Element> r = new ArrayList<Element>();
        if (parent != null) for (Element e : children(parent)) if (name.equals(local(e))) r.add(e);
        return r;
    }

    static Element first(Element root, String name) {
        NodeList l = root.getElementsByTagName(name);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    /** Values of attribute attr on every element named tag, in document order. */
    static List<String> values(Element root, String tag, String attr) {
        List<String> r = new ArrayList<String>();
        NodeList l = root.getElementsByTagName(tag);
        for (int i = 0; i < l.getLength(); i++) r.add(((Element) l.item(i)).getAttribute(attr));
        return r;
    }

    static String local(Element e) { return e.getLocalName() != null ? e.getLocalName() : e.getNodeName(); }
    static String attrOr(Element e, String name, String dflt) { return e.hasAttribute(name) ? e.getAttribute(name) : dflt; }
    static String trim(String s) { return s == null ? "" : s.trim(); }

    static long num(String s) {
        try { return Long.parseLong(trim(s)); } catch (NumberFormatException e) { return 0; }
    }

    /** A field value safe inside a '|'-separated record. */
    static String clean(String s) { return s == null ? "" : s.replace('|', '\u00a6').replace('\r', ' ').replace('\n', ' '); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
