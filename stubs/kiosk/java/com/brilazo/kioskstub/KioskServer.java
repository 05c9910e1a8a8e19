// Stand-in for the photo kiosk / smart printer on the Wi-Fi gateway: its transfer web service (port 8733)
// and, for the printer, the order status service (port 80). Plain JDK; listens on 127.0.0.1 only.
package com.brilazo.kioskstub;

import com.brilazo.pack.AES128Cipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class KioskServer {

	public static final String SERVICE = "/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/";
	public static final String ORDERS = "/maintenance/orders/";
	public static final String PRINTING = "Printing", PRINTED = "Printed", RECEIVING = "Receiving", REJECTED = "Rejected";

	public enum Mode { KIOSK_OLD, KIOSK_NEW, PRINTER }

	/** What the machine is; read on every request, so a test may change it while running. */
	public static class Settings {
		public Mode mode = Mode.KIOSK_OLD;
		public boolean mustConfirm = false;
		public long maxImages = 100, minImages = 0, maxImageSize = 20000000;
		public boolean videos = true;
		public long maxVideos = 5, minVideos = 0, maxVideoSize = 200000000;
		public long maxTarSize = 200000000;
		public List<Integer> printSizes = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6));
		public int systemStatus = 0;
		public String systemId = "SP-0001";
		public String key = AES128Cipher.getKey();
		public File out = new File(System.getProperty("java.io.tmpdir"), "kiosk-received");
		public String host = "127.0.0.1";
		public int port = 8733, orderPort = 80;
	}

	static class Transfer {
		int numberImages;
		String orderNumber;
		Map<String, Long> written = new HashMap<>();
		List<File> files = new ArrayList<>();
	}

	static class Session {
		String id;
		boolean confirmed, open = true;
		Transfer transfer;
	}

	static class Order {
		String number, status = RECEIVING, reason = "";
		File folder;
		int copies, printed;
	}

	private final Settings s;
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private final List<String> requests = new ArrayList<>();
	private final Random rnd = new Random();
	private int sessionCount = 0, orderCount = 1000;
	private String lastOrder;
	private HttpServer web, orderWeb;
	private ExecutorService pool;

	public KioskServer(Settings settings) {
		s = settings;
	}

	public Settings settings() {
		return s;
	}

	public void start() throws IOException {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "kiosk-stub");
			t.setDaemon(true);
			return t;
		});
		web = HttpServer.create(new InetSocketAddress(s.host, s.port), 0);
		web.createContext(SERVICE, this::service);
		web.setExecutor(pool);
		web.start();
		say(s.mode + " listening on http://" + s.host + ":" + s.port + SERVICE);
		if (s.mode == Mode.PRINTER && s.orderPort > 0) {
			orderWeb = HttpServer.create(new InetSocketAddress(s.host, s.orderPort), 0);
			orderWeb.createContext(ORDERS, this::orderStatus);
			orderWeb.setExecutor(pool);
			orderWeb.start();
			say("order status on http://" + s.host + ":" + s.orderPort + ORDERS + "{orderNumber}");
		}
	}

	public void stop() {
		if (web != null) web.stop(0);
		if (orderWeb != null) orderWeb.stop(0);
		if (pool != null) pool.shutdownNow();
		web = orderWeb = null;
	}

	// ---- what tests and the console use

	/** The open session's id (confirmed or not), or null. */
	public synchronized String currentSessionId() {
		Session k = openSession();
		return k == null ? null : k.id;
	}

	/** The open session waiting for confirmation at the kiosk, or null. */
	public synchronized String pendingSessionId() {
		Session k = openSession();
		return k == null || k.confirmed ? null : k.id;
	}

	public synchronized boolean confirm() {
		Session k = openSession();
		if (k == null || k.confirmed) return false;
		k.confirmed = true;
		say("session " + k.id + " confirmed");
		return true;
	}

	public synchronized boolean refuse() {
		Session k = openSession();
		if (k == null || k.confirmed) return false;
		k.open = false;
		say("session " + k.id + " refused");
		return true;
	}

	/** Where the files of a session are written, one folder per session. */
	public File sessionFolder(String sessionId) {
		return new File(s.out, sessionId);
	}

	public synchronized String lastOrderNumber() {
		return lastOrder;
	}

	/** Restored photos and the decrypted orderinfo.xml of an order, or null for an unknown order. */
	public synchronized File orderFolder(String orderNumber) {
		Order o = orders.get(orderNumber);
		return o == null ? null : o.folder;
	}

	/** The order's status name (as the order status service answers it, without printing a copy), or null. */
	public synchronized String orderStatus(String orderNumber) {
		Order o = orders.get(orderNumber);
		return o == null ? null : o.status;
	}

	/** Every service call received, as "Operation" plus "?query" when it had one, e.g. "EndSession?sessionId=00011234". */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	// ---- the transfer service

	private void service(HttpExchange ex) throws IOException {
		String reply;
		int code = 200;
		try {
			URI uri = ex.getRequestURI();
			String[] seg = uri.getRawPath().substring(SERVICE.length()).split("/");
			Map<String, String> q = query(uri.getRawQuery());
			synchronized (this) {
				requests.add(uri.getRawPath().substring(SERVICE.length()) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
			}
			switch (seg[0]) {
			case "StartSession": reply = startSession(); break;
			case "GetSessionStatus": reply = "<string>" + sessionStatus(q.get("sessionId")) + "</string>"; break;
			case "EndSession": reply = close(q.get("sessionId"), "sessionended"); break;
			case "CancelSession": reply = close(q.get("sessionId"), "sessioncancelled"); break;
			case "StartTransfer": reply = startTransfer(xml(ex.getRequestBody())); break;
			case "TransferImage": reply = transferImage(xml(ex.getRequestBody())); break;
			case "TransferImageStream": reply = transferStream(seg, ex.getRequestBody()); break;
			case "EndTransfer": reply = endTransfer(q.get("sessionId")); break;
			case "CancelTransfer": reply = cancelTransfer(q.get("TransferId")); break;
			default: code = 404; reply = "<string>unknown operation</string>";
			}
		} catch (Exception e) {
			code = 500;
			reply = "<string>error: " + e + "</string>";
			say("request failed: " + e);
		}
		try {
			ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
		} catch (IOException e) {
			// already read and closed
		}
		send(ex, code, reply);
	}

	private synchronized String startSession() {
		Session k = openSession();
		if (k != null) {
			say("StartSession while session " + k.id + " is open");
			return sessionXml(k.id, s.mode == Mode.PRINTER ? "busy" : "sessionalreadyinitiated");
		}
		k = new Session();
		k.id = String.format("%04d%04d", ++sessionCount, rnd.nextInt(10000));
		k.confirmed = !s.mustConfirm;
		sessions.put(k.id, k);
		if (k.confirmed) say("session " + k.id + " started");
		else say("session " + k.id + " waits for confirmation, code " + k.id.substring(4) + " (type confirm or refuse)");
		return sessionXml(k.id, "sessioninitiated");
	}

	private String sessionXml(String id, String status) {
		boolean printer = s.mode == Mode.PRINTER;
		StringBuilder b = new StringBuilder("<Session>").append(el("Id", id));
		if (s.mode == Mode.KIOSK_NEW) b.append(el("MinimImagesToSend", s.minImages));
		b.append(el("MustConfirmSession", s.mustConfirm)).append(el("Status", status));
		b.append(el("TypeOfMachine", printer ? "SmartPrinter" : "Kiosk"));
		if (printer) {
			b.append(el("SystemStatus", s.systemStatus)).append(el("SystemId", s.systemId)).append("<PrintSizes>");
			for (int p : s.printSizes) b.append(el("PrintSizeID", p));
			b.append("</PrintSizes>");
		}
		if (s.mode != Mode.KIOSK_NEW) {
			b.append("<FileTypes>").append(fileType("Images", s.maxImages, s.minImages, s.maxImageSize));
			if (printer) b.append(fileType("Tars", 1, 0, s.maxTarSize));
			else if (s.videos) b.append(fileType("Videos", s.maxVideos, s.minVideos, s.maxVideoSize));
			b.append("</FileTypes>");
		}
		return b.append("</Session>").toString();
	}

	private static String fileType(String id, long maxPerTransfer, long minPerSession, long maxSize) {
		return "<FileType>" + el("Id", id) + el("Key", "MaxFilesPerTransfer") + el("Value", maxPerTransfer)
				+ el("Key", "MinFilesPerSession") + el("Value", minPerSession)
				+ el("Key", "MaxFileSize") + el("Value", maxSize) + "</FileType>";
	}

	private synchronized String sessionStatus(String id) {
		Session k = sessions.get(id);
		if (k == null || !k.open) return "sessionidnonvalid";
		return k.confirmed ? "sessionconfirmed" : "sessionnonconfirmed";
	}

	private synchronized String close(String id, String word) {
		Session k = sessions.get(id);
		if (k == null || !k.open) return "<string>sessionidnonvalid</string>";
		k.open = false;
		k.transfer = null;
		say("session " + id + ": " + word);
		return "<string>" + word + "</string>";
	}

	/** null when the session may transfer, else the reply that refuses it. */
	private String refusal(Session k, boolean needTransfer) {
		if (k == null || !k.open) return "<string>sessionidnonvalid</string>";
		if (!k.confirmed) return "<string>sessionnonconfirmed</string>";
		if (needTransfer && k.transfer == null) return "<string>error: no transfer started</string>";
		return null;
	}

	private synchronized String startTransfer(Document d) {
		Session k = sessions.get(text(d, "sessionId"));
		String no = refusal(k, false);
		if (no != null) return no;
		if (k.transfer != null && k.transfer.orderNumber != null) orders.remove(k.transfer.orderNumber);
		Transfer t = new Transfer();
		t.numberImages = Integer.parseInt(text(d, "numberImages"));
		k.transfer = t;
		StringBuilder b = new StringBuilder("<StartTransfer>").append(el("Status", "transferstarted"));
		if (s.mode == Mode.PRINTER) {
			Order o = new Order();
			o.number = t.orderNumber = lastOrder = String.valueOf(++orderCount);
			o.folder = new File(sessionFolder(k.id), "order_" + o.number);
			orders.put(o.number, o);
			b.append(el("OrderNumber", o.number));
		}
		say("session " + k.id + ": transfer of " + t.numberImages + " file(s) started"
				+ (t.orderNumber == null ? "" : ", order " + t.orderNumber));
		return b.append("</StartTransfer>").toString();
	}

	/** A chunk of a file, base64, written at its offset; the last chunk may carry padding past totalSize. */
	private synchronized String transferImage(Document d) throws IOException {
		Session k = sessions.get(text(d, "sessionId"));
		String no = refusal(k, true);
		if (no != null) return no;
		Transfer t = k.transfer;
		String name = safeName(text(d, "filename"), text(d, "imageNumber"));
		long offset = Long.parseLong(text(d, "offset")), total = Long.parseLong(text(d, "totalSize"));
		byte[] data = Base64.getMimeDecoder().decode(text(d, "imageBuffer"));
		long before = offset == 0 ? 0 : t.written.getOrDefault(name, -1L);
		if (data.length != Integer.parseInt(text(d, "bufferSize"))) return "<string>error: bufferSize is not the chunk's length</string>";
		if (before != offset || offset >= total) return "<string>error: offset " + offset + " does not follow " + before + "</string>";
		int n = (int) Math.min(data.length, total - offset);
		File f = new File(folder(k), name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			if (offset == 0) r.setLength(0);
			r.seek(offset);
			r.write(data, 0, n);
		}
		t.written.put(name, offset + n);
		if (offset + n == total) received(t, f);
		return "<TransferImage>" + el("Status", "chunkreceived") + el("Received", offset + n) + "</TransferImage>";
	}

	/** TransferImageStream/{sessionId}/{name}/{number}/{size}: the whole file as the (chunked) body. */
	private String transferStream(String[] seg, InputStream body) throws IOException {
		if (seg.length < 5) return "<string>error: TransferImageStream/{sessionId}/{name}/{number}/{size}</string>";
		File f;
		synchronized (this) {
			Session k = sessions.get(seg[1]);
			String no = refusal(k, true);
			if (no != null) return no;
			f = new File(folder(k), safeName(streamName(seg[2]), seg[3]));
		}
		long size = Long.parseLong(seg[4]);
		long got = Files.copy(body, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		if (got != size) {
			f.delete();
			return "<string>error: received " + got + " bytes of " + size + "</string>";
		}
		synchronized (this) {
			Session k = sessions.get(seg[1]);
			String no = refusal(k, true);
			if (no != null) return no;
			received(k.transfer, f);
		}
		return "<TransferImageStream>" + el("Status", "filereceived") + el("Received", got) + "</TransferImageStream>";
	}

	private synchronized String endTransfer(String id) {
		Session k = sessions.get(id);
		String no = refusal(k, true);
		if (no != null) return no;
		Transfer t = k.transfer;
		k.transfer = null;
		int got = t.files.size();
		String status = got == t.numberImages ? "transferended" : "transferincomplete";
		say("session " + id + ": " + status + ", " + got + " of " + t.numberImages + " file(s)");
		if (t.orderNumber != null) {
			Order o = orders.get(t.orderNumber);
			File tar = null;
			for (File f : t.files) if (f.getName().toLowerCase().endsWith(".tar")) tar = f;
			if (tar == null) orders.remove(o.number);
			else readOrder(o, tar);
		}
		StringBuilder b = new StringBuilder("<EndTransfer>").append(el("Status", status))
				.append(el("NumberImages", t.numberImages)).append(el("FilesReceived", got));
		if (t.orderNumber != null && orders.containsKey(t.orderNumber)) b.append(el("OrderNumber", t.orderNumber));
		return b.append("</EndTransfer>").toString();
	}

	/** The transfer id the app sends is its session id; the transfer's files are dropped. */
	private synchronized String cancelTransfer(String id) {
		Session k = sessions.get(id);
		if (k == null || !k.open) return "<string>sessionidnonvalid</string>";
		if (k.transfer != null) {
			for (String name : k.transfer.written.keySet()) new File(folder(k), name).delete();
			for (File f : k.transfer.files) f.delete();
			if (k.transfer.orderNumber != null) orders.remove(k.transfer.orderNumber);
			k.transfer = null;
			say("session " + id + ": transfer cancelled");
		}
		return "<string>transfercancelled</string>";
	}

	private void received(Transfer t, File f) {
		if (!t.files.contains(f)) t.files.add(f);
		say("stored " + f + " (" + f.length() + " bytes)");
	}

	// ---- the printer: order in a tar, then copies printed one per status request

	/** orderinfo.xml (encrypted whole) and Render/Image_N.okg (first 4096 bytes encrypted to 4112, the rest plain). */
	private void readOrder(Order o, File tar) {
		try {
			Map<String, byte[]> entries = new LinkedHashMap<>();
			try (TarInputStream in = new TarInputStream(new BufferedInputStream(new FileInputStream(tar)))) {
				TarEntry e;
				while ((e = in.getNextEntry()) != null)
					if (!e.isDirectory()) entries.put(e.getName(), in.readAllBytes());
			}
			byte[] info = entries.get("orderinfo.xml");
			if (info == null) throw new IllegalStateException("no orderinfo.xml in " + tar.getName());
			o.folder.mkdirs();
			String xml = new String(decrypt(info), StandardCharsets.UTF_8);
			Files.write(new File(o.folder, "orderinfo.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
			int size = Integer.parseInt(field(xml, "PrintSizeID"));
			if (!s.printSizes.contains(size)) throw new IllegalStateException("print size " + size + " is not accepted");
			String pc = field(xml, "ProductCopies");
			int productCopies = pc.isEmpty() ? 1 : Integer.parseInt(pc), copies = 0;
			TreeSet<String> renders = new TreeSet<>(), jobs = new TreeSet<>();
			for (String name : entries.keySet()) if (name.startsWith("Render/")) renders.add(name.substring(7));
			Matcher m = Pattern.compile("<Job>(.*?)</Job>", Pattern.DOTALL).matcher(xml);
			while (m.find()) {
				String name = field(m.group(1), "FileName");
				int c = Integer.parseInt(field(m.group(1), "Copies"));
				byte[] okg = entries.get("Render/" + name);
				if (okg == null || c < 1) throw new IllegalStateException("job " + name + " has no file or no copies");
				byte[] photo = okg.length > 4112 ? concat(decrypt(Arrays.copyOf(okg, 4112)), Arrays.copyOfRange(okg, 4112, okg.length)) : decrypt(okg);
				File out = new File(o.folder, name.replaceFirst("\\.okg$", "") + extension(photo));
				Files.write(out.toPath(), photo);
				jobs.add(name);
				copies += c * productCopies;
			}
			if (jobs.isEmpty() || !jobs.equals(renders)) throw new IllegalStateException("jobs " + jobs + " do not match files " + renders);
			o.copies = copies;
			o.status = PRINTING;
			say("order " + o.number + ": " + jobs.size() + " photo(s) restored in " + o.folder + ", printing " + copies + " copies of size " + size);
		} catch (Exception e) {
			o.status = REJECTED;
			o.reason = e instanceof java.security.GeneralSecurityException ? "cannot decrypt the order with the key" : e.getMessage();
			say("order " + o.number + " rejected: " + o.reason);
		}
	}

	private void orderStatus(HttpExchange ex) throws IOException {
		String number = ex.getRequestURI().getPath().substring(ORDERS.length());
		String reply = null;
		synchronized (this) {
			Order o = orders.get(number);
			if (o != null) {
				reply = "<Order>" + el("OrderNumber", o.number) + "<OrderStatus>" + el("Name", o.status) + "</OrderStatus>"
						+ el("Copies", o.copies) + el("PrintedCopies", o.printed) + (o.reason.isEmpty() ? "" : el("Reason", o.reason)) + "</Order>";
				if (PRINTING.equals(o.status) && ++o.printed >= o.copies) {
					o.status = PRINTED;
					say("order " + o.number + ": printed");
				}
			}
		}
		if (reply == null) send(ex, 404, "<string>order not found</string>");
		else send(ex, 200, reply);
	}

	private byte[] decrypt(byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(s.key.getBytes(StandardCharsets.UTF_8), "AES"));
		return c.doFinal(data);
	}

	// ---- helpers

	private Session openSession() {
		for (Session k : sessions.values()) if (k.open) return k;
		return null;
	}

	private File folder(Session k) {
		File f = sessionFolder(k.id);
		f.mkdirs();
		return f;
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	private static String text(Document d, String name) {
		NodeList l = d.getElementsByTagNameNS("*", name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	private static Document xml(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(in);
	}

	private static String safeName(String name, String number) {
		String n = new File(name).getName();
		return n.isEmpty() || n.equals("..") ? "file_" + number : n;
	}

	/**
	 * The app first sends the name as it is (spaces as %20); only when that is no valid URL does it
	 * send URLEncoder's form (spaces as '+'). A name that would not have made a valid URL came encoded.
	 */
	static String streamName(String raw) {
		String encoded = URLDecoder.decode(raw, StandardCharsets.UTF_8);
		try {
			new URI("http://h/" + encoded.replace(" ", "%20"));
		} catch (URISyntaxException e) {
			return encoded;
		}
		return URI.create("/" + raw).getPath().substring(1);
	}

	private static String extension(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return ".jpg";
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return ".png";
		return "";
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static void say(String msg) {
		System.out.println("[kiosk] " + msg);
	}

	// ---- console

	/** The console options, as main and the phone's launcher take them; IllegalArgumentException on an unknown one. */
	public static Settings parse(String[] args) {
		Settings s = new Settings();
		for (int i = 0; i < args.length; i++) {
			String a = args[i], v = i + 1 < args.length ? args[i + 1] : "";
			switch (a) {
			case "--mode": s.mode = Mode.valueOf(v.toUpperCase().replace('-', '_')); i++; break;
			case "--confirm": s.mustConfirm = true; break;
			case "--out": s.out = new File(v); i++; break;
			case "--min-images": s.minImages = Long.parseLong(v); i++; break;
			case "--max-images": s.maxImages = Long.parseLong(v); i++; break;
			case "--max-size": s.maxImageSize = Long.parseLong(v); i++; break;
			case "--no-videos": s.videos = false; break;
			case "--min-videos": s.minVideos = Long.parseLong(v); i++; break;
			case "--max-videos": s.maxVideos = Long.parseLong(v); i++; break;
			case "--max-video-size": s.maxVideoSize = Long.parseLong(v); i++; break;
			case "--max-tar-size": s.maxTarSize = Long.parseLong(v); i++; break;
			case "--sizes": s.printSizes.clear(); for (String p : v.split(",")) s.printSizes.add(Integer.parseInt(p.trim())); i++; break;
			case "--system-status": s.systemStatus = Integer.parseInt(v); i++; break;
			case "--system-id": s.systemId = v; i++; break;
			case "--key": s.key = v; i++; break;
			case "--port": s.port = Integer.parseInt(v); i++; break;
			case "--order-port": s.orderPort = Integer.parseInt(v); i++; break;
			default: throw new IllegalArgumentException("unknown kiosk option " + a);
			}
		}
		return s;
	}

	public static void main(String[] args) throws Exception {
		Settings s;
		try {
			s = parse(args);
		} catch (IllegalArgumentException e) {
			System.out.println("options: --mode kiosk-old|kiosk-new|printer --confirm --out DIR --min-images N --max-images N"
					+ " --max-size N --no-videos --min-videos N --max-videos N --max-video-size N --max-tar-size N"
					+ " --sizes 1,2,3 --system-status N --system-id S --key K --port N --order-port N");
			return;
		}
		KioskServer k = new KioskServer(s);
		k.start();
		say("files go to " + s.out.getAbsolutePath() + (s.mustConfirm ? "; sessions need confirmation" : ""));
		say("console: confirm | refuse | quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.equals("confirm") && !k.confirm()) say("no session waits for confirmation");
			else if (line.equals("refuse") && !k.refuse()) say("no session waits for confirmation");
			else if (line.equals("quit")) {
				k.stop();
				return;
			}
		}
		Thread.currentThread().join();
	}
}
