/*
 * Stand-in for the remote billing server that drives the daemon (ConnexionSocket_Demon).
 * Single-file program:  java -cp "target/classes:target/lib/*" stubs/server/ServeurFacturation.java <port> <proxyPort>
 * - listens on <port>, takes the daemon's connection (4-byte big-endian length + UTF-8 XML, both ways);
 * - sends the commands typed on stdin, one a line:  NAME [attr=value ...] [+cle] [| buffer XML]
 *   (+cle puts <publicKey>base64 X.509 of this server's RSA key</publicKey> at the head of the buffer;
 *    "quit" ends the program);
 * - prints each reply, decrypting an encrypted buffer (crypte="1") with its RSA private key and showing
 *   the information groups (DecodageAPI, when on the classpath) or the XML a base64 buffer holds;
 * - answers the daemon's "ping" with a PINGON command;
 * - on <proxyPort>, answers as an HTTP proxy any GET (the network configuration download) with
 *   <configuration><ipadress>its own address</ipadress></configuration>.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServeurFacturation {
	static KeyPair cles;
	static volatile DataOutputStream sortie = null;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		int portProxy = Integer.parseInt(args[1]);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		cles = kpg.generateKeyPair();

		ServerSocket serveur = new ServerSocket(port);
		ServerSocket proxy = new ServerSocket(portProxy);
		System.out.println("Serveur de facturation simulé : port " + port + ", proxy " + portProxy);
		demarrer(() -> accepterDemon(serveur));
		demarrer(() -> servirProxy(proxy));

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String ligne;
		while ((ligne = console.readLine()) != null) {
			ligne = ligne.trim();
			if (ligne.equals("quit")) {
				System.exit(0);
			}
			if (ligne.length() == 0) {
				continue;
			}
			if (sortie == null) {
				System.out.println("(aucun démon connecté)");
				continue;
			}
			try {
				envoyer(commande(ligne));
			} catch (Exception e) {
				System.out.println("Ligne incorrecte (NOM [attribut=valeur ...] [+cle] [| buffer]) : " + e);
			}
		}
	}

	interface Tache { void executer() throws Exception; }

	static void demarrer(Tache tache) {
		Thread t = new Thread(() -> {
			try {
				tache.executer();
			} catch (Exception e) {
				System.out.println("Erreur : " + e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** NAME [attr=value ...] [+cle] [| buffer] -> XML de la commande */
	static String commande(String ligne) {
		String buffer = "";
		int barre = ligne.indexOf('|');
		if (barre >= 0) {
			buffer = ligne.substring(barre + 1).trim();
			ligne = ligne.substring(0, barre).trim();
		}
		String[] mots = ligne.split("\\s+");
		StringBuilder attributs = new StringBuilder();
		for (int i = 1; i < mots.length; i++) {
			if (mots[i].equals("+cle")) {
				buffer = "<publicKey>" + Base64.getEncoder().encodeToString(cles.getPublic().getEncoded()) + "</publicKey>" + buffer;
			} else {
				int egal = mots[i].indexOf('=');
				attributs.append(' ').append(mots[i], 0, egal).append("=\"")
						.append(mots[i].substring(egal + 1).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
						.append('"');
			}
		}
		return "<stream><function><name" + attributs + ">" + mots[0] + "</name><buffer>" + buffer
				+ "</buffer></function></stream>";
	}

	static synchronized void envoyer(String xml) throws Exception {
		byte[] octets = xml.getBytes(StandardCharsets.UTF_8);
		sortie.writeInt(octets.length);
		sortie.write(octets);
		sortie.flush();
	}

	static void accepterDemon(ServerSocket serveur) throws Exception {
		while (true) {
			Socket demon = serveur.accept();
			System.out.println("Démon connecté : " + demon.getRemoteSocketAddress());
			sortie = new DataOutputStream(demon.getOutputStream());
			DataInputStream entree = new DataInputStream(demon.getInputStream());
			try {
				while (true) {
					byte[] octets = new byte[entree.readInt()];
					entree.readFully(octets);
					afficherReponse(new String(octets, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				System.out.println("Démon déconnecté");
			}
			sortie = null;
		}
	}

	static void afficherReponse(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		String nom = doc.getElementsByTagName("name").item(0).getTextContent();
		if (nom.equals("ping")) {
			envoyer("<stream><function><name>PINGON</name><buffer></buffer></function></stream>");
			return;
		}
		System.out.println("<< " + xml);
		NodeList buffers = doc.getElementsByTagName("buffer");
		for (int i = 0; i < buffers.getLength(); i++) {
			Element buffer = (Element) buffers.item(i);
			String contenu = buffer.getTextContent();
			if (buffer.getAttribute("crypte").equals("1")) {
				contenu = dechiffrer(buffer.getAttribute("cle"), contenu);
				System.out.println("   buffer déchiffré : " + contenu);
			}
			afficherBase64(contenu);
		}
	}

	static String dechiffrer(String cleB64, String donneesB64) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
		rsa.init(Cipher.UNWRAP_MODE, cles.getPrivate(),
				new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		SecretKey cleAES = (SecretKey) rsa.unwrap(Base64.getDecoder().decode(cleB64), "AES", Cipher.SECRET_KEY);
		byte[] donnees = Base64.getDecoder().decode(donneesB64);
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, cleAES, new GCMParameterSpec(128, donnees, 0, 12));
		return new String(aes.doFinal(Arrays.copyOfRange(donnees, 12, donnees.length)), StandardCharsets.UTF_8);
	}

	/** Contenu d'un buffer base64 : XML en clair, ou groupes d'informations des API */
	static void afficherBase64(String contenu) {
		for (String texte : contenu.split("<[^>]*>")) {
			texte = texte.trim();
			if (texte.length() < 4 || !texte.matches("[A-Za-z0-9+/=\\s]+")) {
				continue;
			}
			try {
				byte[] octets = Base64.getMimeDecoder().decode(texte);
				if (octets.length > 0 && octets[0] == '<') {
					System.out.println("   XML : " + new String(octets, StandardCharsets.UTF_8));
					continue;
				}
				if (!sontDesGroupes(octets)) {
					continue;
				}
				Class<?> classe = Class.forName("fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI");
				Object dec = classe.getDeclaredConstructor().newInstance();
				classe.getMethod("decodeBufferComplet", byte[].class).invoke(dec, (Object) octets);
				System.out.print(classe.getMethod("getChaineDebugGroupeInfo").invoke(dec));
			} catch (Throwable e) {
				// pas du base64, ou DecodageAPI absent du classpath : le XML affiché suffit
			}
		}
	}

	/** Les octets forment exactement une suite de groupes : [n° sur 2 octets][bloc longueur][champs] */
	static boolean sontDesGroupes(byte[] octets) {
		int p = 0;
		while (p < octets.length) {
			if (p + 3 > octets.length) {
				return false;
			}
			p += 2;
			int lg = octets[p++] & 0xFF;
			if (lg >= 128) {
				int k = lg & 0x7F;
				lg = 0;
				for (int i = 0; i < k && p < octets.length; i++) {
					lg = (lg << 8) | (octets[p++] & 0xFF);
				}
			}
			p += lg;
		}
		return p == octets.length;
	}

	static void servirProxy(ServerSocket proxy) throws Exception {
		while (true) {
			try (Socket client = proxy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String requete = in.readLine();
				String ligne = in.readLine();
				while (ligne != null && ligne.length() > 0) {
					ligne = in.readLine();
				}
				String adresse = client.getLocalAddress().getHostAddress();
				System.out.println("Proxy : " + requete + " -> ipadress " + adresse);
				byte[] corps = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration><ipadress>" + adresse
						+ "</ipadress></configuration>").getBytes(StandardCharsets.UTF_8);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + corps.length + "\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(corps);
				out.flush();
			}
		}
	}
}
