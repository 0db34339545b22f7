/*
 * Exercises reader and card commands through a shared BancServeur, including commands that open a
 * Swing dialog: the test sends with envoyer, waits for the window with BancServeur.attendre, fills
 * it or clicks it, and only then reads the reply with lire. sesam.ini is read in full before the
 * bench opens and written back after it closes, so whatever the commands change in it is undone.
 * Tests that change daemon state, such as the reader clock, the static cartesVirtuelles flag or
 * the chosen virtual card, put it back in a finally block or at their end.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.dataModels.LimitedPasswordField;
import fr.pelneno.gui.windowBuilder.FRM_CartesVirtuelles;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0001;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTable;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Lecteur et cartes : configuration, horloge, cartes PS et Vitale, cartes virtuelles, compteur, mise à jour de fichier */
class LecteurCartesTest {
	/**
	 * LECTEUR selects channel 1, reader 1; VITALE adds the PS bearer code and a consultation date.
	 */
	private static final String LECTEUR = " canal=\"1\" lecteur=\"1\"";
	private static final String VITALE = LECTEUR + " CodePorteurPS=\"1234\" DateConsultation=\"20240101\"";
	private static BancServeur banc;
	private static byte[] sesamIni;

	@BeforeAll
	static void ouvrir() throws Exception {
		// Read before the bench opens, so the saved copy is the file as it was before any test.
		sesamIni = Files.readAllBytes(Paths.get(SesamVitale.getSesamIniPath()));
		banc = new BancServeur(false);
	}

	@AfterAll
	static void fermer() throws Exception {
		banc.close();
		Files.write(Paths.get(SesamVitale.getSesamIniPath()), sesamIni);
	}

	private static String carte(Element reponse) {
		assertEquals("0", reponse.getChildText("erreurApi"));
		// Asserts erreurApi 0, then decodes the card buffer as ISO-8859-1 text so names can be
		// searched.
		return new String(new Base64().decode(reponse.getChildText("buffer")), StandardCharsets.ISO_8859_1);
	}

	@Test
	void configurationDuLecteur() throws Exception {
		// The decoded configuration must contain exactly two groups of type 67.
		assertEquals(2, BancServeur.groupes(banc.commande("SSV_LIRECONFIG", "", "")).getFromType(67).size());
	}

	@Test
	void dateDuLecteurMiseAJourPuisRelue() throws Exception {
		try {
			// dateHeure uses yyyyMMddHHmm: 203001021030 is 2 January 2030 at 10:30. The reading
			// reply gives it back as XML inside buffer, not as base64.
			Element maj = banc.commande("SSV_MAJDATELECTEUR", LECTEUR, "<record><dateHeure>203001021030</dateHeure></record>");
			assertEquals("0", maj.getChildText("erreurApi"));
			Element date = banc.commande("SSV_LIREDATELECTEUR", LECTEUR, "");
			assertEquals("203001021030", date.getChild("buffer").getChild("record").getChildText("dateHeure"));
			// sans dateHeure : erreur globale
			assertEquals("-1", banc.commande("SSV_MAJDATELECTEUR", LECTEUR, "").getChildText("erreurGlobale"));
		} finally {
			// The clock is set back to the current time in the same 12-digit format, even if an
			// assertion failed.
			banc.commande("SSV_MAJDATELECTEUR", LECTEUR, "<record><dateHeure>" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date())
					+ "</dateHeure></record>");
		}
	}

	@Test
	void cartePSAvecLeCodeSaisiALEcran() throws Exception {
		// With CodePorteurPS NULL the code is expected from a dialog; envoyer does not wait for a
		// reply, so the dialog can be filled while the command is pending.
		banc.envoyer("SSV_LIRECARTEPS", LECTEUR + " CodePorteurPS=\"NULL\"", "");
		FRM_CodePorteur saisie = BancServeur.attendre(FRM_CodePorteur.class, "Code porteur de la carte");
		// The first LimitedPasswordField found anywhere in the dialog receives the code.
		BancServeur.composant(saisie, LimitedPasswordField.class, c -> true).setText("1234");
		BancServeur.bouton(saisie, "OK").doClick();
		Element reponse = banc.lire();
		assertEquals("MEDECIN", ((GRP_0001) BancServeur.groupes(reponse).getFromType(1).elementAt(0)).NomPS);
		// Once the reply is back, the progress bar must be hidden.
		assertFalse(banc.progressBar.isVisible());
		// code faux : l'erreur de l'API revient au serveur
		assertEquals("61447", banc.commande("SSV_LIRECARTEPS", LECTEUR + " CodePorteurPS=\"0000\"", "").getChildText("erreurApi"));
	}

	@Test
	void carteVitaleEtSesBeneficiaires() throws Exception {
		// The card must contain the holder's name and both beneficiaries' names; the decoded text
		// is the failure message.
		String vitale = carte(banc.commande("SSV_LIREDROITSVITALE", VITALE, ""));
		assertTrue(vitale.contains("DUPONT") && vitale.contains("LEA") && vitale.contains("PAUL"), vitale);
		// lecture MICA : par la ressource Vitale du canal
		assertTrue(carte(banc.commande("SSV_LIREDROITSVITALE", VITALE + " Mica=\"1\"", "")).contains("PAUL"));
	}

	@Test
	void carteVirtuelleChoisieParLeServeur() throws Exception {
		// SETCARTEVIRTUELLE answers 0 as the plain text of buffer; from then on Vitale reads must
		// give the chosen virtual card.
		assertEquals("0", banc.commande("SETCARTEVIRTUELLE", "", "<noCarte>2700575000001</noCarte><typeCarte>1</typeCarte>")
				.getChild("buffer").getText());
		assertTrue(carte(banc.commande("SSV_LIREDROITSVITALE", VITALE, "")).contains("MARTIN"));
		// modeCAS 0 brings back the inserted card and modeCAS 1 the virtual one again; each switch
		// is checked by the holder name read right after.
		banc.commande("SETSESAMINIMODECAS", "", "<modeCAS>0</modeCAS>");
		assertTrue(carte(banc.commande("SSV_LIREDROITSVITALE", VITALE, "")).contains("DUPONT"));
		banc.commande("SETSESAMINIMODECAS", "", "<modeCAS>1</modeCAS>");
		assertTrue(carte(banc.commande("SSV_LIREDROITSVITALE", VITALE, "")).contains("MARTIN"));
		// The reply's name is razCarteVirtuelle, not the command name as sent.
		assertEquals("razCarteVirtuelle", banc.commande("RAZCARTEVIRTUELLE", "", "").getChildText("name"));
		assertTrue(carte(banc.commande("SSV_LIREDROITSVITALE", VITALE, "")).contains("DUPONT"));
	}

	@Test
	void carteVirtuelleChoisieALEcran() throws Exception {
		// DemonMain.cartesVirtuelles is static and the daemon runs in this JVM, so setting it here
		// affects the pending read; finally resets it for other tests.
		DemonMain.cartesVirtuelles = true;
		try {
			banc.envoyer("SSV_LIREDROITSVITALE", VITALE, "");
			FRM_CartesVirtuelles choix = BancServeur.attendre(FRM_CartesVirtuelles.class, "Cartes virtuelles");
			JTable table = BancServeur.composant(choix, JTable.class, t -> true);
			// Selects the row whose first column is the wanted card number; if no row matches,
			// none is selected.
			for (int i = 0; i < table.getRowCount(); i++) {
				if ("1650375000002".equals(table.getValueAt(i, 0))) {
					table.setRowSelectionInterval(i, i);
				}
			}
			BancServeur.bouton(choix, "OK").doClick();
			assertTrue(carte(banc.lire()).contains("BERNARD"));
			// annulé : la carte insérée
			banc.envoyer("SSV_LIREDROITSVITALE", VITALE, "");
			// Cancel in the same dialog makes the read fall back to the inserted card.
			BancServeur.bouton(BancServeur.attendre(FRM_CartesVirtuelles.class, "Cartes virtuelles"), "Annuler").doClick();
			assertTrue(carte(banc.lire()).contains("DUPONT"));
		} finally {
			DemonMain.cartesVirtuelles = false;
		}
	}

	@Test
	void compteurDeCartesDuLecteur() throws Exception {
		String compteur = " canal=\"1\" lecteur=\"1\" NumCoupleur=\"2\"";
		// The counter read before and after one Vitale read must differ by exactly one: if it
		// reads 4 before, the buffer must be "5" after.
		int avant = Integer.parseInt(banc.commande("GALSS_LIRECOMPTEURCARTE", compteur, "").getChildText("buffer"));
		banc.commande("SSV_LIREDROITSVITALE", VITALE, "");
		Element apres = banc.commande("GALSS_LIRECOMPTEURCARTE", compteur, "");
		assertEquals("LireCompteurCarte", apres.getChildText("name"));
		assertEquals(String.valueOf(avant + 1), apres.getChildText("buffer"));
	}

	@Test
	void miseAJourDUnFichier() throws Exception {
		Path destination = Files.createTempFile("table", ".dat");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The zip holds one entry, table.dat, whose 12 bytes match TAILLE; it is sent in base64 as
		// FICHIER with the temp file as DESTINATION, and the file must end up holding the entry's
		// text.
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("table.dat"));
			zos.write("table CCAM 2".getBytes(StandardCharsets.UTF_8));
		}
		String fichier = new Base64().encode(zip.toByteArray());
		Element reponse = banc.commande("UPDATEFILE", "", "<FICHIER>" + fichier + "</FICHIER><TAILLE>12</TAILLE><DESTINATION>"
				+ destination + "</DESTINATION>");
		assertEquals("0", reponse.getChildText("erreurGlobale"));
		assertEquals("table CCAM 2", new String(Files.readAllBytes(destination), StandardCharsets.UTF_8));
		// un fichier qui n'est pas un zip
		assertEquals("-1", banc.commande("UPDATEFILE", "", "<FICHIER>AAAA</FICHIER><TAILLE>3</TAILLE><DESTINATION>" + destination
				+ "</DESTINATION>").getChildText("erreurGlobale"));
		Files.delete(destination);
	}
}
