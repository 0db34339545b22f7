/*
 * Tests SRT reference-table and STS pricing commands through a shared BancServeur. Requests are
 * built from jfse information groups: libelle wraps a CCAM code in a GRP_3100 bloc, and prix
 * builds a GRP_3102 key with activity 1 and phase 0 for consultations. Replies are decoded either
 * into typed groups with BancServeur.groupes or as text for versions and server-side searches. The
 * modification test puts the original amount back before it ends.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.groupesInformationAPI.GRP_3000;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3100;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3102;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3112;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3117;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Référentiel SRT (table CCAM du lecteur simulé) et aide à la tarification STS */
class ReferentielsTest {
	/**
	 * Reference date attribute appended to consultation and modification commands.
	 */
	private static final String DATE = " DateReference=\"20240101\"";
	private static BancServeur banc;

	@BeforeAll
	static void ouvrir() throws Exception {
		banc = new BancServeur(false);
	}

	@AfterAll
	static void fermer() throws Exception {
		banc.close();
	}

	/**
	 * Returns base64 ready to send, whereas prix returns the group itself so it can also be turned
	 * into raw bytes.
	 */
	private static String libelle(String code) {
		GRP_3100 grp = new GRP_3100();
		grp.CodeActeCCAM = code;
		return BancServeur.bloc(grp);
	}

	private static GRP_3102 prix(String code) {
		GRP_3102 grp = new GRP_3102();
		grp.CodeActeCCAM = code;
		grp.CodeActivite = "1";
		grp.CodePhase = "0";
		return grp;
	}

	@Test
	void versionsSrtEtSts() throws Exception {
		assertTrue(BancServeur.texte(banc.commande("SRT_LIREVERSION", "", "").getChildText("buffer")).contains("SRT"));
		assertTrue(BancServeur.texte(banc.commande("STS_LIREVERSION", "", "").getChildText("buffer")).contains("STS"));
	}

	@Test
	void recherchesParFiltreEtParMotCle() throws Exception {
		// Filter AHQ must match two codes; NombreCodesActes is text and CodeNiemeActeTrouve is
		// indexed from 0, so the second code is at index 1.
		GRP_3000 trouves = (GRP_3000) BancServeur.groupes(banc.commande("SRT_RECHERCHERPARFILTRE", " Filtre=\"AHQ\"", "")).elementAt(0);
		assertEquals("2", trouves.NombreCodesActes);
		assertEquals("AHQB027", trouves.CodeNiemeActeTrouve[1]);
		trouves = (GRP_3000) BancServeur.groupes(banc.commande("SRT_RECHERCHERPARMOTCLE", " MotCle=\"effort\" CadreRecherche=\"1\"", ""))
				.elementAt(0);
		assertEquals("DEQP005", trouves.CodeNiemeActeTrouve[0]);
		// cadre de recherche absent : erreur globale
		assertEquals("-1", banc.commande("SRT_RECHERCHERPARMOTCLE", " MotCle=\"effort\"", "").getChildText("erreurGlobale"));
	}

	@Test
	void consultationDUneDonneeEtDUneListe() throws Exception {
		// CCAM-37 is consulted with the price key of DEQP003 and must give a GRP_3117 with Montant
		// 1452.
		Element reponse = banc.commande("SRT_CONSULTERDONNEE", " Identifiant=\"CCAM-37\"" + DATE, BancServeur.bloc(prix("DEQP003")));
		assertEquals("1452", ((GRP_3117) BancServeur.groupes(reponse).elementAt(0)).Montant);
		// envoyer inserts the buffer text as is, so the closing and opening tags split it into two
		// buffer elements; the reply must also hold two buffers, the second decoding to the second
		// act's label.
		reponse = banc.commande("SRT_CONSULTERDONNEELISTE", " Identifiant=\"CCAM-7\"" + DATE,
				libelle("DEQP003") + "</buffer><buffer>" + libelle("AHQP001"));
		List<?> buffers = reponse.getChildren("buffer");
		assertEquals(2, buffers.size());
		assertTrue(BancServeur.texte(((Element) buffers.get(1)).getText()).contains("Electromyographie de detection"));
		// A code unknown to the table gives API error 61443.
		assertEquals("61443", banc.commande("SRT_CONSULTERDONNEE", " Identifiant=\"CCAM-7\"" + DATE, libelle("ZZZZ999"))
				.getChildText("erreurApi"));
	}

	@Test
	void modificationSauvegardeePuisAnnulee() throws Exception {
		// l'acte, puis sa nouvelle valeur : GRP_3117 de montant 2000
		byte[] acte = prix("DEQP003").genererGroupe();
		// copyOf adds 8 zero bytes after the group, and arraycopy writes the new value over them
		// starting at offset acte.length.
		byte[] modifie = Arrays.copyOf(acte, acte.length + 8);
		System.arraycopy(new byte[] {0x0C, 0x2D, 5, 4, '2', '0', '0', '0'}, 0, modifie, acte.length, 8);
		String modif = new Base64().encode(modifie);
		assertEquals("0", banc.commande("SRT_MODIFIERDONNEE", " Identifiant=\"CCAM-37\"" + DATE, modif).getChildText("erreurApi"));
		// sauvegardée : relue après la réinitialisation du référentiel que fait chaque commande
		Element reponse = banc.commande("SRT_CONSULTERDONNEE", " Identifiant=\"CCAM-37\"" + DATE, BancServeur.bloc(prix("DEQP003")));
		assertEquals("2000", ((GRP_3117) BancServeur.groupes(reponse).elementAt(0)).Montant);
		// Cancelling with the same buffer must bring the amount back to 1452.
		assertEquals("0", banc.commande("SRT_ANNULERMODIFICATION", " Identifiant=\"CCAM-37\"", modif).getChildText("erreurApi"));
		reponse = banc.commande("SRT_CONSULTERDONNEE", " Identifiant=\"CCAM-37\"" + DATE, BancServeur.bloc(prix("DEQP003")));
		assertEquals("1452", ((GRP_3117) BancServeur.groupes(reponse).elementAt(0)).Montant);
		// Saving runs after the amount is back to 1452.
		assertEquals("0", banc.commande("SRT_SAUVEGARDERREFERENTIEL", " Commentaire=\"essai\"", "").getChildText("erreurApi"));
	}

	@Test
	void regleControleEtTarification() throws Exception {
		String actes = libelle("DEQP003");
		// Rule application, full check, assistance and pricing each return the act buffer
		// unchanged; pricing without MotifAppel gives erreurGlobale -1.
		assertEquals(actes, banc.commande("SRT_APPLIQUERREGLE", " Identifiant=\"R1\"", actes).getChildText("buffer"));
		assertEquals(actes, banc.commande("SRT_CONTROLECOMPLET", "", actes).getChildText("buffer"));
		assertEquals(actes, banc.commande("STS_ASSISTANCE", " MotifAppel=\"1\" PorteeAppel=\"2\"", actes).getChildText("buffer"));
		assertEquals(actes, banc.commande("STS_TARIFICATION", " MotifAppel=\"1\"", actes).getChildText("buffer"));
		assertEquals("-1", banc.commande("STS_TARIFICATION", "", actes).getChildText("erreurGlobale"));
	}

	@Test
	void rechercheDeCodesCcamAvecLibelleEtPrix() throws Exception {
		// The server-side search answers XML text in base64 with CODE, LIBELLE and PRIX per act;
		// an apostrophe in a label comes back as &apos;.
		Element reponse = banc.commande("_SERVEUR_RECHERCHERCODECCAM", " Filtre=\"DEQP\"", "");
		String xml = BancServeur.texte(reponse.getChildText("buffer"));
		assertTrue(xml.contains("<CODE>DEQP005</CODE><LIBELLE>Electrocardiographie avec epreuve d&apos;effort</LIBELLE><PRIX>76"), xml);
		assertTrue(xml.contains("<CODE>DEQP003</CODE>"), xml);
	}
}
