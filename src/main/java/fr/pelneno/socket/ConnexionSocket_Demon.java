package fr.pelneno.socket;

import fr.pelneno.DemonMain;
import fr.pelneno.SesamVitale;
import fr.pelneno.TraitementSV;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.log4j.Logger;

/**
 * Connexion au serveur de facturation : le démon est le client TCP du serveur.
 * Trame dans les deux sens : longueur sur 4 octets (poids fort en tête) puis le XML en UTF-8.
 * Chaque commande lue est traitée par TraitementSV ; le constructeur rend la main quand la
 * connexion se termine (la boucle de DemonMain se reconnecte).
 */
public class ConnexionSocket_Demon {
	static Logger logger = Logger.getLogger(ConnexionSocket_Demon.class);

	public DemonMain monDemon = null;
	public DemonFrame demonFrame = null;
	public FRM_ProgressBar progressBarFrame = null;
	public boolean showPbar = false;
	public PingServer pingServer = null;

	private Socket socket = null;
	private DataOutputStream out = null;
	private boolean cryptage = false;
	private PublicKey clePubliqueRSA = null;
	private boolean shutdown = false;
	/** Une commande est en cours de traitement (la lecture est suspendue) */
	private boolean commandeEnCours = false;

	public ConnexionSocket_Demon(InetAddress ipServeur, int port, SesamVitale sv, DemonMain monDemon, DemonFrame demonFrame,
			FRM_ProgressBar progressBarFrame, boolean cryptage, boolean showPbar, int modeECF) {
		this.monDemon = monDemon;
		this.demonFrame = demonFrame;
		this.progressBarFrame = progressBarFrame;
		this.cryptage = cryptage;
		this.showPbar = showPbar;
		if (ipServeur == null) {
			return;
		}
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ipServeur, port), new Integer(monDemon.getTimeOut()).intValue());
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			logger.info("Connecté au serveur " + ipServeur.getHostAddress() + ":" + port);
			demonFrame.setStatut(2);

			pingServer = new PingServer();
			pingServer.start();

			long idFonction = 0;
			while (!shutdown) {
				byte[] octets = new byte[in.readInt()];
				in.readFully(octets);
				idFonction++;
				commandeEnCours = true;
				demonFrame.setStatut(3);
				new TraitementSV(new String(octets, StandardCharsets.UTF_8), this, sv, modeECF, idFonction, monDemon.getSerialNumber());
				commandeEnCours = false;
				demonFrame.setStatut(2);
			}
		} catch (Exception e) {
			logger.debug("Connexion au serveur terminée : " + e.getMessage());
		} finally {
			if (pingServer != null) {
				pingServer.interrupt();
			}
			fermer();
			demonFrame.setStatut(1);
		}
	}

	/** Fin de la connexion après la réponse en cours (DISCONNECT) */
	public void setShutdown(boolean value) {
		this.shutdown = value;
	}

	/** Clé publique RSA du serveur (X.509), reçue avec ACCESS */
	public void setRSAPublicKey(byte[] cle) {
		try {
			clePubliqueRSA = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(cle));
		} catch (Exception e) {
			logger.error("Clé publique RSA du serveur illisible", e);
			clePubliqueRSA = null;
		}
	}

	public void sendCommand(ExchangeMessage message) {
		envoyer(message.toXml());
	}

	/**
	 * Réponse à ACCESS : chiffrée quand le cryptage est actif et que le serveur a donné sa clé.
	 * Le contenu du buffer est chiffré en AES/GCM par une clé neuve, elle-même chiffrée par la clé RSA :
	 * &lt;buffer crypte="1" cle="base64(clé AES chiffrée)"&gt;base64(iv + texte chiffré)&lt;/buffer&gt;
	 */
	public void sendCommand(ExchangeMessage message, boolean crypter, int modeECF) {
		if (!crypter || !cryptage || clePubliqueRSA == null) {
			sendCommand(message);
			return;
		}
		try {
			String buffer = message.getBuffer();
			String contenu = buffer.substring("<buffer>".length(), buffer.length() - "</buffer>".length());

			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(256);
			SecretKey cleAES = kg.generateKey();
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, cleAES, new GCMParameterSpec(128, iv));
			byte[] chiffre = aes.doFinal(contenu.getBytes(StandardCharsets.UTF_8));

			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
			rsa.init(Cipher.WRAP_MODE, clePubliqueRSA, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			byte[] cleChiffree = rsa.wrap(cleAES);

			Base64 b64 = new Base64();
			byte[] ivEtChiffre = ByteBuffer.allocate(iv.length + chiffre.length).put(iv).put(chiffre).array();
			envoyer(message.toXml("<buffer crypte=\"1\" cle=\"" + b64.encode(cleChiffree) + "\">" + b64.encode(ivEtChiffre) + "</buffer>"));
		} catch (Exception e) {
			logger.error("Impossible de chiffrer la réponse " + message.getNomFonction(), e);
		}
	}

	private synchronized void envoyer(String xml) {
		try {
			byte[] octets = xml.getBytes(StandardCharsets.UTF_8);
			out.writeInt(octets.length);
			out.write(octets);
			out.flush();
		} catch (Exception e) {
			logger.error("Impossible d'envoyer le message au serveur", e);
		}
	}

	private void fermer() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Surveillance de la connexion : demande "ping" au serveur toutes les 30 s ; la connexion est
	 * perdue quand ni PINGON ni IMPULSION n'est revenu depuis la demande précédente.
	 */
	public class PingServer extends Thread {
		private static final long CONST_INTERVALLE_PING = 30000;
		/** 0 : rien reçu depuis la dernière demande, 1 : PINGON, 2 : IMPULSION */
		private int statut = 0;
		private boolean demandeEnvoyee = false;

		PingServer() {
			setDaemon(true);
			setName("PingServer");
		}

		public void setStatut(int statut) {
			this.statut = statut;
		}

		public void run() {
			try {
				while (true) {
					Thread.sleep(CONST_INTERVALLE_PING);
					// pendant une commande (question à l'écran...), la réponse attend la fin de la commande
					if (demandeEnvoyee && statut == 0 && !commandeEnCours) {
						logger.warn("Pas de réponse au ping : connexion au serveur perdue");
						demonFrame.setStatut(1);
						fermer();
						return;
					}
					statut = 0;
					demandeEnvoyee = true;
					ExchangeMessage ping = new ExchangeMessage();
					ping.setNomFonction("ping");
					sendCommand(ping);
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
