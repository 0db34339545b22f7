package fr.pelneno;

import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Banc d'essai des jobs : un serveur de facturation de test (socket sur un port libre) auquel un
 * ConnexionSocket_Demon, lancé dans un thread, se connecte ; envoi de commandes et lecture des
 * réponses tramées (longueur sur 4 octets + XML UTF-8).
 */
public class BancServeur implements AutoCloseable {
	public final DemonMain demon = creerDemon();
	public final DemonFrame demonFrame = new DemonFrame(null, demon, false, false);
	public final FRM_ProgressBar progressBar = new FRM_ProgressBar();
	public final SesamVitale sv = new SesamVitale();
	public final Thread connexion;
	private final ServerSocket serveur = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public BancServeur(boolean cryptage) throws Exception {
		connexion = new Thread(() -> new ConnexionSocket_Demon(InetAddress.getLoopbackAddress(), serveur.getLocalPort(), sv,
				demon, demonFrame, progressBar, cryptage, false, 0));
		connexion.start();
		socket = serveur.accept();
		socket.setSoTimeout(20000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	/** DemonMain sans configuration, tables des lecteurs remplies par galss.ini */
	public static DemonMain creerDemon() throws Exception {
		DemonMain demon = new DemonMain();
		Method readGalss = DemonMain.class.getDeclaredMethod("readGalss", String.class);
		readGalss.setAccessible(true);
		readGalss.invoke(demon, "/usr/local/galss/galss.ini");
		return demon;
	}

	/** Commande : attributs du nom sous la forme ' canal="1" lecteur="1"', buffer en XML */
	public void envoyer(String nom, String attributs, String buffer) throws Exception {
		byte[] octets = ("<stream><function><name" + attributs + ">" + nom + "</name><buffer>" + buffer
				+ "</buffer></function></stream>").getBytes(StandardCharsets.UTF_8);
		out.writeInt(octets.length);
		out.write(octets);
		out.flush();
	}

	/** Élément function de la réponse suivante (les "ping" du démon sont passés) */
	public Element lire() throws Exception {
		while (true) {
			byte[] octets = new byte[in.readInt()];
			in.readFully(octets);
			Element function = new SAXBuilder().build(new StringReader(new String(octets, StandardCharsets.UTF_8)))
					.getRootElement().getChild("function");
			if (!function.getChildText("name").equals("ping")) {
				return function;
			}
		}
	}

	public void close() throws Exception {
		socket.close();
		connexion.join(5000);
		serveur.close();
		demonFrame.dispose();
		progressBar.dispose();
		sv.close();
	}
}
