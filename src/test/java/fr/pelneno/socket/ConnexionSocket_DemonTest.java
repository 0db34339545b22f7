package fr.pelneno.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.BancServeur;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** Commandes du serveur de facturation à travers la connexion du démon */
class ConnexionSocket_DemonTest {
	private final Base64 b64 = new Base64();

	@Test
	void accessRendLeNumeroDeSerie() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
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
			assertEquals("NIMPORTEQUOI", reponse.getChildText("name"));
			assertEquals("-1", reponse.getChildText("erreurGlobale"));
		}
	}

	@Test
	void questionRepondueParUnClic() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			banc.envoyer("POSERQUESTION", "", "<titre>Imprimer</titre><question>Imprimer la facture ?</question>");
			JDialog question = null;
			for (int i = 0; i < 100 && question == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isVisible() && "Imprimer".equals(((JDialog) w).getTitle())) {
						question = (JDialog) w;
					}
				}
			}
			bouton(question, "Non").doClick();
			Element reponse = banc.lire();
			assertEquals("poserQuestion", reponse.getChildText("name"));
			assertEquals("2", reponse.getChild("buffer").getChildText("reponse"));
			assertFalse(question.isVisible());
		}
	}

	private static JButton bouton(Container parent, String libelle) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JButton && libelle.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
			JButton b = c instanceof Container ? bouton((Container) c, libelle) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	void accessChiffreAvecLaClePublique() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair cles = kpg.generateKeyPair();
		try (BancServeur banc = new BancServeur(true)) {
			banc.envoyer("ACCESS", "", "<publicKey>" + b64.encode(cles.getPublic().getEncoded()) + "</publicKey>");
			Element buffer = banc.lire().getChild("buffer");
			assertEquals("1", buffer.getAttributeValue("crypte"));

			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
			rsa.init(Cipher.UNWRAP_MODE, cles.getPrivate(),
					new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			SecretKey aes = (SecretKey) rsa.unwrap(b64.decode(buffer.getAttributeValue("cle")), "AES", Cipher.SECRET_KEY);
			byte[] donnees = b64.decode(buffer.getText());
			Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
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
			banc.connexion.join(5000);
			assertFalse(banc.connexion.isAlive());
			assertTrue(banc.demon.getShutdown());
		}
	}

	@Test
	void adriRepondDepuisLaTableDuSubstitut() throws Exception {
		try (BancServeur banc = new BancServeur(false)) {
			String requete = "<requete><beneficiaire><nir>2850769387012</nir><dateNaissance>19850712</dateNaissance></beneficiaire>"
					+ "<dateReference>20250301</dateReference></requete>";
			banc.envoyer("TSV_ADRI", " canal=\"1\" lecteur=\"1\"", b64.encode(requete));
			Element reponse = banc.lire();
			assertEquals("0", reponse.getChildText("erreurGlobale"));
			String xml = new String(b64.decode(reponse.getChildText("buffer")), StandardCharsets.UTF_8);
			assertTrue(xml.contains("<nom>BERNARD</nom>"), xml);
			assertTrue(xml.contains("<caisse>691</caisse>"), xml);
			// droits fermés au 1er mars 2025 (fin au 31/12/2024)
			assertTrue(xml.contains("<ouverts>0</ouverts>"), xml);
		}
	}
}
