/*
 * Starts the daemon's web server and XML-RPC service on free local ports and talks to them as a
 * client would. Files under htdocs are fetched with raw HTTP/1.0 over a socket, and XML-RPC calls
 * are POSTed to /RPC2 with HttpURLConnection. Each test builds its daemon with
 * BancServeur.creerDemon. The web test points user.dir at a temporary working directory only while
 * it runs.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.webServer.ListeningThread_WS;
import fr.pelneno.xmlRPCServeur.DemonXMLRPCServeur;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Serveur web (htdocs) et service XML-RPC du démon */
class ServicesLocauxTest {
	@TempDir
	Path dossier;

	/**
	 * Binding port 0 lets the system pick an unused port; the socket is closed before returning so
	 * the server under test can bind that number.
	 */
	private static int portLibre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Sends a bare HTTP/1.0 GET with no headers and reads until the server closes, so the result
	 * is the whole reply: status line, headers and body.
	 */
	private static String get(int port, String chemin) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("GET " + chemin + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void serveurWebSertHtdocs() throws Exception {
		// The file goes under travail/htdocs and is requested as /daemonId.js, so the server must
		// resolve paths against htdocs in the working directory set just below.
		Files.createDirectories(dossier.resolve("travail/htdocs"));
		Files.write(dossier.resolve("travail/htdocs/daemonId.js"), "function f(){}".getBytes());
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dossier.resolve("travail").toString());
		try {
			int port = portLibre();
			new ListeningThread_WS(port, BancServeur.creerDemon(), false, false);
			String rep = get(port, "/daemonId.js");
			assertTrue(rep.startsWith("HTTP/1.0 200"), rep);
			// The body must follow the blank line exactly, with nothing appended after the file's
			// bytes.
			assertTrue(rep.endsWith("\r\n\r\nfunction f(){}"), rep);
			assertTrue(get(port, "/absent.html").startsWith("HTTP/1.0 404"));
		} finally {
			// user.dir is a JVM-wide property, so it is restored for later tests.
			System.setProperty("user.dir", userDir);
		}
	}

	/** Envoie un appel XML-RPC au service du port donné et rend le flux de la réponse */
	private static InputStream xmlRpc(int port, String xml) throws Exception {
		HttpURLConnection cnx = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/RPC2").openConnection();
		cnx.setDoOutput(true);
		cnx.setRequestProperty("Content-Type", "text/xml");
		byte[] appel = xml.getBytes();
		// A fixed length makes the request carry a Content-Length instead of being chunked.
		cnx.setFixedLengthStreamingMode(appel.length);
		try (OutputStream out = cnx.getOutputStream()) {
			out.write(appel);
		}
		return cnx.getInputStream();
	}

	@Test
	void utilGetIdParXmlRpc() throws Exception {
		int port = portLibre();
		new DemonXMLRPCServeur(port, BancServeur.creerDemon(), false, false);
		try (InputStream in = xmlRpc(port, "<?xml version=\"1.0\"?><methodCall><methodName>UTIL.getID</methodName><params/></methodCall>")) {
			// The result of UTIL.getID is itself an XML document carried as the first value's
			// text; it is parsed a second time to read serialNumber and version.
			String id = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("value").item(0).getTextContent();
			org.w3c.dom.Element stream = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(id.getBytes(StandardCharsets.ISO_8859_1))).getDocumentElement();
			// A fresh DemonMain must report the same serial number as the daemon serving the call.
			assertEquals(new DemonMain().getSerialNumber(), stream.getElementsByTagName("serialNumber").item(0).getTextContent());
			assertEquals(DemonMain.CONST_DAEMON_VERSION, stream.getElementsByTagName("version").item(0).getTextContent());
		}
		// une valeur Java sérialisée (ici la chaîne vide) n'est pas désérialisée : l'appel est refusé
		java.io.ByteArrayOutputStream octets = new java.io.ByteArrayOutputStream();
		try (java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(octets)) {
			oos.writeObject("");
		}
		try (InputStream in = xmlRpc(port, "<?xml version=\"1.0\"?><methodCall xmlns:ex=\"http://ws.apache.org/xmlrpc/namespaces/extensions\">"
				+ "<methodName>SSV.lireDateLecteur</methodName><params><param><value><ex:serializable>"
				+ java.util.Base64.getEncoder().encodeToString(octets.toByteArray())
				+ "</ex:serializable></value></param></params></methodCall>")) {
			String reponse = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The reply must be an XML-RPC fault, and its text must not contain erreurApi.
			assertTrue(reponse.contains("<fault>") && !reponse.contains("erreurApi"), reponse);
		}
	}
}
