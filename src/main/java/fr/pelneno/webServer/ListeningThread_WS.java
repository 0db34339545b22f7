/*
 * Runs a one-thread HTTP/1.0 file server: the constructor binds the port and starts the thread,
 * run accepts one connection at a time, and traiter answers it with a file from htdocs under the
 * working directory or with a 404. If binding fails, the thread is not started.
 */
package fr.pelneno.webServer;

import fr.pelneno.DemonMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Serveur web du démon : sert en HTTP/1.0 les fichiers du dossier htdocs du dossier de travail
 * (où DemonMain écrit daemonId.js) ; 404 pour un fichier absent. Les dossiers de configuration
 * (readFromPD, saveIntoPD) ne le concernent pas.
 */
public class ListeningThread_WS extends Thread {
	static Logger logger = Logger.getLogger(ListeningThread_WS.class);
	private ServerSocket serverSocket = null;

	public ListeningThread_WS(int port, DemonMain demonMain, boolean readFromPD, boolean saveIntoPD) {
		setName("ListeningThread_WS");
		setDaemon(true);
		try {
			serverSocket = new ServerSocket(port);
			logger.info("Serveur web actif sur le port " + port);
			start();
		} catch (Exception e) {
			logger.error("Impossible de démarrer le serveur web sur le port " + port, e);
		}
	}

	public void run() {
		while (true) {
			// The socket is closed after each answer, as HTTP/1.0 expects; a failing request is
			// logged and the loop waits for the next client.
			try (Socket client = serverSocket.accept()) {
				traiter(client);
			} catch (Exception e) {
				logger.warn("Requête web en erreur : " + e.getMessage());
			}
		}
	}

	private void traiter(Socket client) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		// "GET /chemin HTTP/1.x", puis les en-têtes jusqu'à la ligne vide
		String[] requete = in.readLine().split(" ");
		// Headers are read up to the blank line only to get past them; none of them is used.
		String ligne = in.readLine();
		while (ligne != null && ligne.length() > 0) {
			ligne = in.readLine();
		}
		// The query string is dropped and the path is percent-decoded, e.g. GET /daemonId.js?v=2
		// serves htdocs/daemonId.js.
		String chemin = URLDecoder.decode(requete[1].split("\\?")[0], "UTF-8");
		File fichier = new File(new File(System.getProperty("user.dir"), "htdocs"), chemin);

		OutputStream out = client.getOutputStream();
		if (!fichier.isFile()) {
			byte[] corps = "404 Not Found".getBytes(StandardCharsets.ISO_8859_1);
			out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + corps.length + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(corps);
		} else {
			byte[] corps = Files.readAllBytes(fichier.toPath());
			String type = URLConnection.guessContentTypeFromName(fichier.getName());
			// The .js type is set here because guessContentTypeFromName may not map it; a type
			// still unknown goes out as application/octet-stream.
			if (fichier.getName().endsWith(".js")) {
				type = "application/javascript";
			}
			if (type == null) {
				type = "application/octet-stream";
			}
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + corps.length + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(corps);
		}
		out.flush();
	}
}
