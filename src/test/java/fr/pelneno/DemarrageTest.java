/*
 * Starts DemonMain.main in a separate JVM whose working directory is a temporary folder holding a
 * lecteurSV.xml written by the test, then checks the daemon only from outside, through sockets and
 * files. The first test plays both the network-configuration proxy and the billing server: it
 * answers the proxy request with a local address, then, once the daemon connects to the billing
 * socket, checks the generated files and the XML-RPC and web ports, and finally sends a framed
 * SHUTDOWN. The second test passes -evpurl and expects the process to rewrite the configuration
 * and exit without starting. Each spawned process is forcibly destroyed in a finally block.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Démarrage du démon (DemonMain.main) dans un processus à part, comme depuis stubs/run */
class DemarrageTest {
	/**
	 * JUnit gives each test a fresh directory, so every daemon starts with its own configuration,
	 * log, pid file and htdocs.
	 */
	@TempDir
	Path dossier;

	private Process demarrer(String... args) throws Exception {
		// Five fixed slots come before the caller's arguments: java binary, jna.library.path, -cp,
		// the test classpath and the main class. With one argument the array has 6 entries and the
		// argument lands at index 5.
		String[] commande = new String[5 + args.length];
		commande[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		commande[1] = "-Djna.library.path=" + System.getProperty("jna.library.path");
		commande[2] = "-cp";
		commande[3] = System.getProperty("java.class.path");
		commande[4] = "fr.pelneno.DemonMain";
		System.arraycopy(args, 0, commande, 5, args.length);
		// stdout and stderr are merged and sent to demon.log, so the child writes to a file rather
		// than to a pipe the test would have to drain.
		return new ProcessBuilder(commande).directory(dossier.toFile()).redirectErrorStream(true)
				.redirectOutput(dossier.resolve("demon.log").toFile()).start();
	}

	private void configuration(String contenu) throws Exception {
		// The content is wrapped in stream/configuration, the same path the second test reads back
		// with SAXBuilder, and written as ISO-8859-1.
		Files.write(dossier.resolve("lecteurSV.xml"), ("<stream><configuration>" + contenu + "</configuration></stream>").getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed before returning so the daemon
	 * can bind that port itself.
	 */
	private static int portLibre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Posts an XML-RPC methodCall to /RPC2 on the loopback and returns the reply body as UTF-8.
	 * Fixed-length streaming sends a Content-Length header instead of a chunked body, and
	 * getInputStream throws on an HTTP error status, which fails the test.
	 */
	private static String poster(int port, String appel) throws Exception {
		HttpURLConnection cnx = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/RPC2").openConnection();
		cnx.setDoOutput(true);
		cnx.setRequestProperty("Content-Type", "text/xml");
		byte[] octets = appel.getBytes(StandardCharsets.UTF_8);
		cnx.setFixedLengthStreamingMode(octets.length);
		try (OutputStream out = cnx.getOutputStream()) {
			out.write(octets);
		}
		return new String(cnx.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void demarreParLaConfigurationReseauPuisShutdown() throws Exception {
		// Both listeners are on the loopback with a backlog of 1; their ports go into the
		// configuration so the daemon connects to them.
		try (ServerSocket facturation = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int web = portLibre(), xmlrpc = portLibre();
			// pas d'adresse locale : seule la configuration réseau, passée par le proxy, la donne
			configuration("<serialnumber>POSTE-TEST</serialnumber><ipadress></ipadress><port>" + facturation.getLocalPort()
					+ "</port><timeout>5000</timeout><startup>ON</startup><networkConfiguration>ON</networkConfiguration>"
					+ "<proxy><host>127.0.0.1</host><port>" + proxy.getLocalPort() + "</port></proxy>"
					+ "<webserver><startup>ON</startup><port>" + web + "</port></webserver>"
					+ "<webservice><startup>ON</startup><port>" + xmlrpc + "</port></webservice>");
			Process demon = demarrer();
			try {
				// A 60 s timeout makes accept throw SocketTimeoutException instead of hanging if
				// the daemon never reaches this step.
				proxy.setSoTimeout(60000);
				String requete;
				try (Socket s = proxy.accept()) {
					// Only the request line is read; a request sent through a proxy carries the
					// absolute URL there, which the assertion below checks.
					requete = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
					// Minimal HTTP/1.0 reply whose body supplies the ipadress left empty in
					// lecteurSV.xml; Content-Length is the byte length of that ISO-8859-1 body.
					byte[] corps = "<configuration><ipadress>127.0.0.1</ipadress></configuration>".getBytes(StandardCharsets.ISO_8859_1);
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + corps.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					s.getOutputStream().write(corps);
				}
				assertTrue(requete.startsWith("GET http://daemon-config.example/"), requete);

				facturation.setSoTimeout(60000);
				// The checks in this block run while the daemon holds its billing connection, that
				// is while it is up.
				try (Socket s = facturation.accept()) {
					// daemonId.js must hold the serial number in quotes, and the pid file must
					// exist while the daemon runs.
					assertTrue(Files.readString(dossier.resolve("htdocs/daemonId.js")).contains("\"POSTE-TEST\""));
					assertTrue(Files.exists(dossier.resolve("LecteurSV.pid")));
					// The XML-RPC reply carries SSV's stream XML as a string value, so its tags
					// arrive escaped; erreurApi 0 means the configuration was read without error.
					assertTrue(poster(xmlrpc, "<?xml version=\"1.0\"?><methodCall><methodName>SSV.lireConfig</methodName><params/></methodCall>")
							.contains("&lt;erreurApi&gt;0&lt;/erreurApi&gt;"));
					// Plain HTTP/1.0 GET on the web port; readAllBytes returns only when the
					// server closes the connection.
					try (Socket http = new Socket("127.0.0.1", web)) {
						http.getOutputStream().write("GET /daemonId.js HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
						assertTrue(new String(http.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).contains("POSTE-TEST"));
					}

					// Same framing as BancServeur.envoyer: a 4-byte big-endian length from
					// writeInt, then the UTF-8 XML.
					byte[] shutdown = "<stream><function><name>SHUTDOWN</name><buffer></buffer></function></stream>".getBytes(StandardCharsets.UTF_8);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(shutdown.length);
					out.write(shutdown);
					out.flush();
					// waitFor gives false if the process is still alive after 30 s, failing the
					// test.
					assertTrue(demon.waitFor(30, TimeUnit.SECONDS));
				}
				// After an orderly shutdown the exit code must be 0 and the pid file must be gone.
				assertEquals(0, demon.exitValue());
				assertFalse(Files.exists(dossier.resolve("LecteurSV.pid")));
			} finally {
				demon.destroyForcibly();
			}
		}
	}

	@Test
	void evpurlEcritLaConfigurationSansDemarrer() throws Exception {
		// An older EVP url is present so the test can see it replaced by the command-line value.
		configuration("<port>16001</port><EVP><url>http://ancienne/</url></EVP>");
		Process p = demarrer("-evpurl=http://evp.local/sparam/");
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertEquals("http://evp.local/sparam/", new SAXBuilder().build(dossier.resolve("lecteurSV.xml").toFile())
				.getRootElement().getChild("configuration").getChild("EVP").getChildText("url"));
		// Without htdocs, the daemon exited before the startup steps that the first test sees
		// writing daemonId.js.
		assertFalse(Files.exists(dossier.resolve("htdocs")));
	}
}
