/*
 * Stand-in for the web services that SRT Translator calls and that can't be reached from here:
 * the translation page (http://translate.google.com), the spelling service (http://www.google.com/search),
 * the version page (http://subtitle-app.example/version.html) and the dictionary download
 * (https://netcologne.dl.sourceforge.net/project/srt-tran/dic/dictionary_<code>.ortho).
 * It is not those services: it translates word by word through stubs/words.txt, corrects words one
 * letter away from a word of that list, answers the version in stubs/version.html and serves the
 * dictionaries of the JOrtho jar on its class path.
 * On one port of 127.0.0.1 it is an HTTP proxy, a SOCKS5 proxy and the end of CONNECT tunnels, answered
 * in TLS with the self-signed certificate in stubs/standin.p12 (password changeit).
 * Start it from the project root: java -cp target/srt-translator.jar stubs/WebStandIn.java PORT
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class WebStandIn {

	private static List<String> words;
	private static SSLContext sslContext;

	public static void main(String[] args) throws Exception {
		words = Files.readAllLines(Paths.get("stubs", "words.txt"), StandardCharsets.UTF_8);
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("WebStandIn listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			final Socket socket = server.accept();
			new Thread(() -> {
				try (Socket s = socket) {
					serve(s);
				} catch (Exception ex) {
					System.out.println("error: " + ex);
				}
			}).start();
		}
	}

	private static void serve(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		int first = in.read();
		if (first == 5) {
			// SOCKS5: no authentication, CONNECT to a host name or an address
			in.readNBytes(in.read());
			// Answers "no authentication" whatever methods the client offered, whereas a SOCKS5
			// server picks one from the offered list and refuses when none fits.
			out.write(new byte[] {5, 0});
			byte[] request = in.readNBytes(4);
			String host;
			if (request[3] == 3) {
				host = new String(in.readNBytes(in.read()), StandardCharsets.US_ASCII);
			} else {
				host = InetAddress.getByAddress(in.readNBytes(request[3] == 4 ? 16 : 4)).getHostAddress();
			}
			in.readNBytes(2);
			// Reports success with a zero bound address and port without ever connecting to the
			// requested host; it then reads plain HTTP itself, where a real SOCKS proxy would
			// relay any bytes to that host.
			out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
			out.flush();
			answer(in, out, readLine(in, -1), "http", host);
			return;
		}
		String requestLine = readLine(in, first);
		if (requestLine.startsWith("CONNECT ")) {
			String host = requestLine.split(" ")[1].split(":")[0];
			while (!readLine(in, -1).isEmpty()) { }
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// A real HTTP proxy relays a CONNECT tunnel to the named host; here TLS ends in this
			// process with its own certificate, so the client must trust standin.p12.
			SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
			ssl.setUseClientMode(false);
			answer(ssl.getInputStream(), ssl.getOutputStream(), readLine(ssl.getInputStream(), -1), "https", host);
			ssl.close();
			return;
		}
		answer(in, out, requestLine, "http", null);
	}

	private static String readLine(InputStream in, int first) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = first == -1 ? in.read() : first;
		while (c != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
			c = in.read();
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** Reads one HTTP request whose line is given, and answers it. */
	private static void answer(InputStream in, OutputStream out, String requestLine, String scheme, String host) throws Exception {
		String[] parts = requestLine.split(" ");
		int length = 0;
		for (String header = readLine(in, -1); !header.isEmpty(); header = readLine(in, -1)) {
			String name = header.substring(0, header.indexOf(':')).trim().toLowerCase();
			String value = header.substring(header.indexOf(':') + 1).trim();
			if (name.equals("content-length")) {
				length = Integer.parseInt(value);
			} else if (name.equals("host") && host == null) {
				host = value.split(":")[0];
			}
		}
		String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
		URI uri = new URI(parts[1].replace("|", "%7C"));
		if (uri.getHost() != null) {
			host = uri.getHost();
		}
		System.out.println(parts[0] + " " + scheme + "://" + host + uri.getRawPath()
				+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		System.out.flush();

		Map<String, String> form = formFields(uri.getRawQuery());
		form.putAll(formFields(body));
		String type = "text/html; charset=UTF-8";
		byte[] content = null;
		if (host.equals("translate.google.com")) {
			String[] pair = form.getOrDefault("langpair", "|").split("\\|", -1);
			String text = form.getOrDefault("text", "");
			String corrected = correct(text, pair[0]);
			content = ("<html><body><div id=\"spelling-correction\">"
					+ (corrected.equals(text) ? "" : "Did you mean: <b>" + escape(corrected) + "</b>")
					+ "</div><span id=\"result_box\">" + escape(translate(text, pair[0], pair[1]))
					+ "</span></body></html>").getBytes(StandardCharsets.UTF_8);
		} else if (host.equals("www.google.com") && uri.getPath().equals("/search")) {
			String text = form.getOrDefault("q", "");
			String corrected = correct(text, form.getOrDefault("hl", ""));
			type = "text/xml; charset=UTF-8";
			content = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><GSP><Spelling>"
					+ (corrected.equals(text) ? "" : "<suggestion>" + escape(corrected) + "</suggestion>")
					+ "</Spelling></GSP>").getBytes(StandardCharsets.UTF_8);
		} else if (host.equals("subtitle-app.example") && uri.getPath().equals("/version.html")) {
			content = Files.readAllBytes(Paths.get("stubs", "version.html"));
		} else if (host.equals("netcologne.dl.sourceforge.net") && uri.getPath().startsWith("/project/srt-tran/dic/")) {
			String name = uri.getPath().substring("/project/srt-tran/dic/".length());
			InputStream dictionary = name.matches("dictionary_\\w+\\.ortho") ? ClassLoader.getSystemResourceAsStream(name) : null;
			if (dictionary != null) {
				type = "application/octet-stream";
				content = dictionary.readAllBytes();
			}
		}
		String status = content == null ? "404 Not Found" : "200 OK";
		if (content == null) {
			content = status.getBytes(StandardCharsets.UTF_8);
		}
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(content);
		out.flush();
	}

	private static Map<String, String> formFields(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null) {
			for (String field : encoded.split("&")) {
				int eq = field.indexOf('=');
				if (eq > 0) {
					fields.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The word list's column of a language, -1 when it has none. */
	private static int column(String lang) {
		return List.of(words.get(0).split("\t")).indexOf(lang);
	}

	/** Replaces each word of the text for which wordFor gives another, keeping its capital. */
	private static String replaceWords(String text, java.util.function.Function<String, String> wordFor) {
		Matcher m = Pattern.compile("[\\p{L}']+").matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String word = m.group();
			String other = wordFor.apply(word.toLowerCase());
			if (other == null) {
				other = word;
			} else if (Character.isUpperCase(word.charAt(0))) {
				other = Character.toUpperCase(other.charAt(0)) + other.substring(1);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(other));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String translate(String text, String from, String to) {
		int src = column(from), trg = column(to);
		if (src < 0 || trg < 0) {
			return text;
		}
		return replaceWords(text, word -> {
			for (String line : words) {
				String[] row = line.split("\t");
				if (row[src].equalsIgnoreCase(word)) {
					return row[trg];
				}
			}
			return null;
		});
	}

	/** A word that is not in the language's column but one letter away from one of its words becomes that word. */
	private static String correct(String text, String lang) {
		int col = column(lang);
		if (col < 0) {
			return text;
		}
		return replaceWords(text, word -> {
			String near = null;
			for (String line : words.subList(1, words.size())) {
				String known = line.split("\t")[col].toLowerCase();
				if (known.equals(word)) {
					return null;
				}
				if (near == null && oneLetterApart(word, known)) {
					near = known;
				}
			}
			return near;
		});
	}

	private static boolean oneLetterApart(String a, String b) {
		if (Math.abs(a.length() - b.length()) > 1 || a.equals(b)) {
			return false;
		}
		int i = 0;
		while (i < Math.min(a.length(), b.length()) && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		if (a.length() == b.length()) {
			return a.substring(i + 1).equals(b.substring(i + 1));
		}
		return a.length() > b.length() ? a.substring(i + 1).equals(b.substring(i)) : a.substring(i).equals(b.substring(i + 1));
	}
}
