/*
 * Exercises the daemon's tray menu window and settings dialog without a real user. Private fields
 * are read by reflection. Blocking actions run on their own thread while BancServeur.attendre
 * finds the dialog by title and a button is clicked. Each daemon points at the test's temporary
 * directory, so the configuration files it reads and writes stay there.
 */
package fr.pelneno.gui.visualEditor;

import static fr.pelneno.BancServeur.attendre;
import static fr.pelneno.BancServeur.bouton;
import static fr.pelneno.BancServeur.textes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.BancServeur;
import fr.pelneno.DemonMain;
import fr.pelneno.SesamVitale;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Menu de l'icône (informations, test des lecteurs, choix du lecteur en mode 2, quitter) et paramétrage */
class ParametrageTest {
	@TempDir
	Path dossier;
	private static SesamVitale sv;

	@BeforeAll
	static void ouvrir() {
		sv = new SesamVitale();
	}

	@AfterAll
	static void fermer() {
		sv.close();
	}

	@SuppressWarnings("unchecked")
	private static <T> T champ(Object objet, String nom) throws Exception {
		Field f = objet.getClass().getDeclaredField(nom);
		f.setAccessible(true);
		return (T) f.get(objet);
	}

	/** Démon dont la configuration est dans le dossier du test, au mode lecteur donné */
	private DemonMain demon(int modeLecteur) throws Exception {
		DemonMain demon = BancServeur.creerDemon();
		// A null second entry marks the int field modeLecteur, set from the argument; the other
		// entry is a String field given the temporary directory.
		for (String[] valeur : new String[][] {{"repertoireFichierConfigurationUtilisable", dossier.toString()}, {"modeLecteur", null}}) {
			Field f = DemonMain.class.getDeclaredField(valeur[0]);
			f.setAccessible(true);
			if (valeur[1] != null) f.set(demon, valeur[1]); else f.setInt(demon, modeLecteur);
		}
		return demon;
	}

	@Test
	void informationsEtTestDesLecteurs() throws Exception {
		DemonFrame frame = new DemonFrame(sv, demon(0), false, false);
		try {
			frame.actionOuvrir.actionPerformed(null);
			assertTrue(frame.isVisible());
			// Right after opening, the label holds only its prefix.
			assertEquals("Socle : ", ((JLabel) champ(frame, "LBL_Socle")).getText());
			// The action runs off the test thread because it waits on a dialog, leaving the test
			// thread free to find and close it.
			new Thread(() -> frame.actionTester.actionPerformed(null)).start();
			JDialog test = attendre(JDialog.class, "Test des lecteurs");
			assertTrue(textes(test).contains("Lecteur 1,1 [LECTEUR1] opérationnel"), textes(test));
			// Button texts come from UIManager, so the click works whatever the locale.
			bouton(test, UIManager.getString("OptionPane.okButtonText")).doClick();
		} finally {
			frame.dispose();
		}
	}

	@Test
	void choixDuLecteurEnMode2() throws Exception {
		Files.write(dossier.resolve("lecteurs.properties"), "lecteurCPS=PCSC Lecteur CPS 0\nlecteurVitale=PCSC Lecteur Vitale 1\n".getBytes());
		DemonMain demon = demon(2);
		DemonFrame frame = new DemonFrame(sv, demon, false, false);
		try {
			// In mode 2 the Vitale reader is read from lecteurs.properties in the configuration
			// directory, before any menu choice.
			assertEquals("PCSC Lecteur Vitale 1", demon.getRessourceLecteurVitale(false));
			frame.listerLecteurs(false);
			PopupMenu menuCPS = champ(frame, "menuCPS");
			// déclaré, séparateur, le PSS de galss.ini, les deux lecteurs PC/SC de la configuration
			assertEquals(5, menuCPS.getItemCount());
			MenuItem pss = menuCPS.getItem(2);
			// The action takes the chosen reader from the event's source, so the real menu item is
			// passed in.
			frame.actionChoixLecteurCPS.actionPerformed(new ActionEvent(pss, ActionEvent.ACTION_PERFORMED, ""));
			// Picking the PSS item sets both readers at once to its galss names and rewrites
			// lecteurVitale in lecteurs.properties with the item's label.
			assertEquals("CPS1", demon.getRessourceLecteurCPS(true));
			assertEquals("LECTEUR1", demon.getRessourceLecteurVitale(true));
			Properties lecteurs = new Properties();
			lecteurs.load(new FileInputStream(dossier.resolve("lecteurs.properties").toFile()));
			assertEquals("Lecteur PSS bi-fente [CANAL:1/LECTEUR:1]", lecteurs.getProperty("lecteurVitale"));
		} finally {
			frame.dispose();
		}
	}

	@Test
	void quitterDemandeConfirmation() throws Exception {
		DemonMain demon = demon(0);
		DemonFrame frame = new DemonFrame(sv, demon, false, false);
		try {
			new Thread(() -> frame.actionQuitter.actionPerformed(null)).start();
			JDialog confirmation = attendre(JDialog.class, "Accès au lecteur Sesam-Vitale");
			bouton(confirmation, UIManager.getString("OptionPane.noButtonText")).doClick();
			// Gives the action thread time to finish after the click before its effects are
			// checked.
			Thread.sleep(300);
			// Answering No keeps the daemon running but still hides the window.
			assertFalse(demon.getShutdown());
			assertFalse(frame.isVisible());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void parametrageChargeControleEnregistreEtProfils() throws Exception {
		Files.copy(Paths.get("lecteurSV.xml"), dossier.resolve("lecteurSV.xml"));
		ParamLecteurSV param = new ParamLecteurSV(demon(0), false, false, sv);
		JTextField port = champ(param, "TXT_PORTSERVEUR");
		assertEquals("16001", port.getText());
		assertEquals("18090", ((JTextField) champ(param, "TXT_PORTWEBSERVICE")).getText());

		// profils.xml du dossier de travail : l'entrée vide puis deux profils
		JComboBox<?> profils = champ(param, "CBO_Profils");
		assertEquals(3, profils.getItemCount());
		// Selecting index 2 loads that profile's host, proxy port and remote-configuration flag
		// into the fields.
		profils.setSelectedIndex(2);
		assertEquals("localhost", ((JTextField) champ(param, "TXT_HOSTNAME")).getText());
		assertEquals("13128", ((JTextField) champ(param, "TXT_PROXYPORT")).getText());
		assertTrue(((JCheckBox) champ(param, "CHK_ConfigDistante")).isSelected());

		// Port 0 must be refused with a message, and the dialog stays open.
		port.setText("0");
		new Thread(((javax.swing.JButton) champ(param, "CMD_Sauvegarder"))::doClick).start();
		JDialog erreur = attendre(JDialog.class, "Informations");
		assertTrue(textes(erreur).contains("Le numéro de port saisi (0) est invalide"), textes(erreur));
		bouton(erreur, UIManager.getString("OptionPane.okButtonText")).doClick();
		Thread.sleep(300);
		assertTrue(param.isDisplayable());

		port.setText("16002");
		new Thread(((javax.swing.JButton) champ(param, "CMD_Sauvegarder"))::doClick).start();
		JDialog redemarrage = attendre(JDialog.class, "Informations");
		// Declining the restart question still saves and closes the dialog.
		bouton(redemarrage, UIManager.getString("OptionPane.noButtonText")).doClick();
		Thread.sleep(300);
		assertFalse(param.isDisplayable());
		Element conf = new SAXBuilder().build(dossier.resolve("lecteurSV.xml").toFile()).getRootElement().getChild("configuration");
		assertEquals("16002", conf.getChildText("port"));
		assertEquals("localhost", conf.getChildText("hostname"));
		assertEquals("ON", conf.getChildText("networkConfiguration"));
		// 18081 is expected here, not the 18090 shown in TXT_PORTWEBSERVICE, so that field does
		// not feed webserver/port.
		assertEquals("18081", conf.getChild("webserver").getChildText("port"));
	}
}
