package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.jfse.groupesInformationAPI.GrpInfo;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Banc d'essai des commandes du démon : un serveur de facturation de test (socket sur un port libre) auquel un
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

	/** Commande envoyée, puis sa réponse */
	public Element commande(String nom, String attributs, String buffer) throws Exception {
		envoyer(nom, attributs, buffer);
		return lire();
	}

	/** Groupes d'informations du buffer d'une réponse sans erreur */
	public static ObjGrpInfo groupes(Element reponse) {
		assertEquals("0", reponse.getChildText("erreurApi"), reponse.getChildText("name"));
		return new DecodageAPI().decodeBufferComplet(new Base64().decode(reponse.getChildText("buffer")));
	}

	/** Base64 des groupes donnés, l'un après l'autre */
	public static String bloc(GrpInfo... grps) {
		ObjGrpInfo obj = new ObjGrpInfo();
		for (GrpInfo g : grps) {
			obj.add(g);
		}
		return new Base64().encode(obj.genererBloc());
	}

	/** Texte (UTF-8) du base64 d'un buffer */
	public static String texte(String base64) {
		return new String(new Base64().decode(base64), StandardCharsets.UTF_8);
	}

	public void close() throws Exception {
		socket.close();
		connexion.join(5000);
		serveur.close();
		demonFrame.dispose();
		progressBar.dispose();
		sv.close();
	}

	/** Fenêtre visible du type et du titre donnés, attendue 10 s au plus */
	public static <T extends Window> T attendre(Class<T> type, String titre) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isVisible() && (titre == null || titre.equals(((Dialog) w).getTitle()))) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("fenêtre absente : " + titre);
	}

	/** Bouton de ce libellé dans la fenêtre */
	public static JButton bouton(Container parent, String libelle) {
		return composant(parent, JButton.class, b -> libelle.equals(b.getText()));
	}

	/** Premier composant de ce type qui remplit la condition, cherché dans toute la fenêtre */
	public static <T extends Component> T composant(Container parent, Class<T> type, Predicate<T> condition) {
		for (Component c : parent.getComponents()) {
			T trouve = type.isInstance(c) && condition.test(type.cast(c)) ? type.cast(c)
					: c instanceof Container ? composant((Container) c, type, condition) : null;
			if (trouve != null) {
				return trouve;
			}
		}
		return null;
	}

	/** Textes des libellés de la fenêtre, un par ligne */
	public static String textes(Container parent) {
		StringBuilder sb = new StringBuilder();
		for (Component c : parent.getComponents()) {
			if (c instanceof JLabel) {
				sb.append(((JLabel) c).getText()).append('\n');
			} else if (c instanceof Container) {
				sb.append(textes((Container) c));
			}
		}
		return sb.toString();
	}
}
