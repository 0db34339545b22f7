/*
 * Sends commands of the billing-server protocol to a daemon connection through BancServeur and
 * checks each XML reply's name, erreurGlobale and buffer. Commands that open a dialog are answered
 * by clicking a button found by title and label before the reply is read. Some tests reach into
 * the connection by reflection, reading its PingServer thread's state, or check the progress bar,
 * to verify side effects the reply does not show.
 */
package fr.pelneno.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.BancServeur;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.swing.JDialog;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** Commandes du serveur de facturation à travers la connexion du démon */
class ConnexionSocket_DemonTest {
	private final Base64 b64 = new Base64();

	@Test
	void accessRendLeNumeroDeSerie() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			// Empty second and third arguments send no attributes and an empty buffer.
			banc.envoyer("ACCESS", "", "");
			Element reponse = banc.lire();
			assertEquals("access", reponse.getChildText("name"));
			assertEquals(banc.demon.getSerialNumber(), reponse.getChild("buffer").getChildText("serialnumber"));
			assertEquals("0", reponse.getChildText("erreurGlobale"));
		}
	}

	@Test
	void fonctionInconnue() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			banc.envoyer("nimporteQuoi", "", "");
			Element reponse = banc.lire();
			// An unknown function is echoed upper-cased, with erreurGlobale -1.
			assertEquals("NIMPORTEQUOI", reponse.getChildText("name"));
			assertEquals("-1", reponse.getChildText("erreurGlobale"));
		}
	}

	@Test
	void questionRepondueParUnClic() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			banc.envoyer("POSERQUESTION", "", "<titre>Imprimer</titre><question>Imprimer la facture ?</question>");
			JDialog question = BancServeur.attendre(JDialog.class, "Imprimer");
			// The click comes before lire; Non must give 2, and the dialog must be closed by the
			// time the reply is read.
			BancServeur.bouton(question, "Non").doClick();
			Element reponse = banc.lire();
			assertEquals("poserQuestion", reponse.getChildText("name"));
			assertEquals("2", reponse.getChild("buffer").getChildText("reponse"));
			assertFalse(question.isVisible());
		}
	}

	@Test
	void accessChiffreAvecLaClePublique() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// A fresh 2048-bit RSA pair is made per run; only the public key, X.509-encoded and in
		// Base64, goes in the request.
		kpg.initialize(2048);
		KeyPair cles = kpg.generateKeyPair();
		try (BancServeur banc = new BancServeur(true)) {
			banc.envoyer("ACCESS", "", "<publicKey>" + b64.encode(cles.getPublic().getEncoded()) + "</publicKey>");
			Element buffer = banc.lire().getChild("buffer");
			// crypte="1" marks a buffer whose text is encrypted and whose cle attribute holds the
			// wrapped key.
			assertEquals("1", buffer.getAttributeValue("crypte"));

			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
			// Unwrapping uses OAEP with SHA-256 for both the digest and MGF1, which must match how
			// the AES key was wrapped.
			rsa.init(Cipher.UNWRAP_MODE, cles.getPrivate(),
					new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			SecretKey aes = (SecretKey) rsa.unwrap(b64.decode(buffer.getAttributeValue("cle")), "AES", Cipher.SECRET_KEY);
			byte[] donnees = b64.decode(buffer.getText());
			Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
			// The decoded buffer starts with a 12-byte GCM nonce, and the rest is ciphertext with
			// a 128-bit tag; a wrong key or an altered byte makes doFinal throw.
			gcm.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, donnees, 0, 12));
			String clair = new String(gcm.doFinal(Arrays.copyOfRange(donnees, 12, donnees.length)), StandardCharsets.UTF_8);
			assertTrue(clair.contains("<serialnumber>" + banc.demon.getSerialNumber() + "</serialnumber>"), clair);
		}
	}

	@Test
	void disconnectTermineLaConnexionApresLaReponse() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			banc.envoyer("DISCONNECT", "", "");
			assertEquals("disconnect", banc.lire().getChildText("name"));
			// The connection thread must end within five seconds of answering DISCONNECT, and the
			// daemon must be marked for shutdown.
			banc.connexion.join(5000);
			assertFalse(banc.connexion.isAlive());
			assertTrue(banc.demon.getShutdown());
		}
	}

	@Test
	void questionsADeuxEtTroisBoutons() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			banc.envoyer("POSERQUESTION2", "", "<titre>Tiers payant</titre><question>Part ?</question><bouton1>AMO</bouton1><bouton2>AMO+AMC</bouton2>");
			// Buttons are numbered from 1 in the reply: the second of two gives 2, and the third
			// of three gives 3.
			BancServeur.bouton(BancServeur.attendre(JDialog.class, "Tiers payant"), "AMO+AMC").doClick();
			Element reponse = banc.lire();
			assertEquals("poserQuestion2", reponse.getChildText("name"));
			assertEquals("2", reponse.getChild("buffer").getChildText("reponse"));
			banc.envoyer("POSERQUESTION3", "", "<titre>Lot</titre><question>Envoyer ?</question><bouton1>Oui</bouton1><bouton2>Non</bouton2><bouton3>Plus tard</bouton3>");
			BancServeur.bouton(BancServeur.attendre(JDialog.class, "Lot"), "Plus tard").doClick();
			reponse = banc.lire();
			assertEquals("poserQuestion3", reponse.getChildText("name"));
			assertEquals("3", reponse.getChild("buffer").getChildText("reponse"));
		}
	}

	@Test
	void keepAliveEtVersion() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			assertEquals("0", banc.commande("KEEPALIVE", "", "").getChildText("erreurGlobale"));
			Element version = banc.commande("VERSION", "", "");
			assertEquals("2.37", version.getChild("buffer").getChild("record").getChildText("versionDemon"));
		}
	}

	@Test
	void pingOnEtImpulsionTiennentLaConnexion() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			// statut is private in PingServer, so it is read by reflection.
			Field statut = ConnexionSocket_Demon.PingServer.class.getDeclaredField("statut");
			statut.setAccessible(true);
			banc.envoyer("PINGON", "", "");
			// PINGON n'a pas de réponse : la suivante est celle de l'impulsion
			Element impulsion = banc.commande("IMPULSION", "", "<id>42</id>");
			assertEquals("impulsion", impulsion.getChildText("name"));
			assertEquals("42", impulsion.getChild("buffer").getChildText("id"));
			ConnexionSocket_Demon connexion = connexion(banc);
			// After PINGON and an IMPULSION the ping state must be 2; a second PINGON followed by
			// KEEPALIVE brings it to 1.
			assertEquals(2, statut.getInt(connexion.pingServer));
			banc.envoyer("PINGON", "", "");
			banc.commande("KEEPALIVE", "", "");
			assertEquals(1, statut.getInt(connexion.pingServer));
		}
	}

	/** La connexion du banc, prise dans le thread de son constructeur */
	private static ConnexionSocket_Demon connexion(BancServeur banc) throws Exception {
		// Walks every live thread to find a PingServer, then takes its enclosing connection from
		// this$0, the field holding the outer instance of an inner class.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ConnexionSocket_Demon.PingServer) {
				Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				ConnexionSocket_Demon connexion = (ConnexionSocket_Demon) outer.get(t);
				// Several connections may have a PingServer alive; only the one sharing the
				// bench's frame belongs to this bench.
				if (connexion.demonFrame == banc.demonFrame) {
					return connexion;
				}
			}
		}
		throw new AssertionError("pas de PingServer");
	}

	@Test
	void versionsDesApiFixeesPuisRelues() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			Element record = banc.commande("MAJAPI", "", "").getChild("buffer").getChild("record");
			assertTrue(BancServeur.texte(record.getChildText("srt")).contains("SRT"));
			assertTrue(BancServeur.texte(record.getChildText("sts")).contains("STS"));
			// SETMAJAPI stores the values that GETMAJAPI then returns unchanged.
			banc.commande("SETMAJAPI", "", "<record><modeSV140>1</modeSV140><versionBibliothequeSRT>3</versionBibliothequeSRT></record>");
			record = banc.commande("GETMAJAPI", "", "").getChild("buffer").getChild("record");
			assertEquals("1", record.getChildText("modeSV140"));
			assertEquals("3", record.getChildText("versionBibliothequeSRT"));
		}
	}

	@Test
	void killProgressBarMasqueLaBarre() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			// The valeur and maxValeur attributes come with a command that must show the progress
			// bar before KILLPROGRESSBAR hides it.
			banc.commande("SSV_FORMATERFICHIER", " valeur=\"1\" maxValeur=\"3\"", BancServeur.bloc());
			assertTrue(banc.progressBar.isVisible());
			assertEquals("killProgressBar", banc.commande("KILLPROGRESSBAR", "", "").getChildText("name"));
			assertFalse(banc.progressBar.isVisible());
		}
	}
}
