/*
 * Checks eVP, CLM and ADRi/IMTi commands through a shared BancServeur. Requests are XML or JSON
 * text sent as base64 through one Base64 instance, and xml asserts erreurGlobale 0, with the
 * command name as message, before decoding the reply buffer as UTF-8. Failure cases read the
 * erreurGlobale code directly instead.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Module eVP, appel générique CLM et téléservices ADRi / IMTi (lecteur et fichiers d'homologation) */
class ServicesExternesTest {
	private static final Base64 b64 = new Base64();
	/**
	 * Request prefix left open: each test appends its closing tag or a dateReference, and replace
	 * adds a service attribute for the generic call.
	 */
	private static final String MARTIN = "<requete><beneficiaire><nir>1800175123456</nir><dateNaissance>19800115</dateNaissance></beneficiaire>";
	private static BancServeur banc;

	@BeforeAll
	static void ouvrir() throws Exception {
		banc = new BancServeur(false);
	}

	@AfterAll
	static void fermer() throws Exception {
		banc.close();
	}

	private static String xml(Element reponse) {
		assertEquals("0", reponse.getChildText("erreurGlobale"), reponse.getChildText("name"));
		return BancServeur.texte(reponse.getChildText("buffer"));
	}

	@Test
	void fichiersSpotXmlEtJson() throws Exception {
		String home = System.getProperty("user.home");
		Path dossier = Files.createTempDirectory("home");
		// user.home points to a temp folder for the duration of the commands, so the spot files
		// are expected under jFSE/eVP there; finally restores the old value.
		System.setProperty("user.home", dossier.toString());
		try {
			assertEquals("0", banc.commande("EVP_CREATESPOTFILE", "", b64.encode("<spot/>")).getChildText("erreurGlobale"));
			assertEquals("0", banc.commande("EVP_CREATESPOTFILEJSON", "", b64.encode("{\"spot\":1}")).getChildText("erreurGlobale"));
			Path evp = dossier.resolve("jFSE/eVP");
			assertEquals("<spot/>", new String(Files.readAllBytes(evp.resolve("spot.xml")), StandardCharsets.UTF_8));
			assertEquals("{\"spot\":1}", new String(Files.readAllBytes(evp.resolve("spot.json")), StandardCharsets.UTF_8));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void moduleEvpOuvertDansLeNavigateur() throws Exception {
		// Relative path, so the file is looked up in the working directory; it is deleted first so
		// only a file written by this command can pass the check, and it must hold
		// DemonMain.evpUrl.
		Path trace = Paths.get("xdg-open.url");
		Files.deleteIfExists(trace);
		assertEquals("0", banc.commande("EVP_EXECUTESPARAM", "", "").getChildText("erreurGlobale"));
		assertEquals(DemonMain.evpUrl, new String(Files.readAllBytes(trace), StandardCharsets.UTF_8).trim());
	}

	@Test
	void appelGeneriqueClm() throws Exception {
		// The service attribute IMTi selects the téléservice; the decoded reply must contain the
		// expected nom element.
		String reponse = xml(banc.commande("CLM_GENERICCALL", "", b64.encode(MARTIN.replace("<requete>", "<requete service=\"IMTi\">")
				+ "</requete>")));
		assertTrue(reponse.contains("<nom>DURAND</nom>"), reponse);
		// service inconnu : le code de la librairie en erreur globale
		assertEquals("2", banc.commande("CLM_GENERICCALL", "", b64.encode("<requete service=\"X\"/>")).getChildText("erreurGlobale"));
	}

	@Test
	void adriSurLeLecteur() throws Exception {
		String requete = "<requete><beneficiaire><nir>2850769387012</nir><dateNaissance>19850712</dateNaissance></beneficiaire>"
				+ "<dateReference>20250301</dateReference></requete>";
		String reponse = xml(banc.commande("TSV_ADRI", " canal=\"1\" lecteur=\"1\"", b64.encode(requete)));
		assertTrue(reponse.contains("<nom>BERNARD</nom>"), reponse);
		assertTrue(reponse.contains("<caisse>691</caisse>"), reponse);
		// droits fermés au 1er mars 2025 (fin au 31/12/2024)
		assertTrue(reponse.contains("<ouverts>0</ouverts>"), reponse);
	}

	@Test
	void imtiSurLeLecteur() throws Exception {
		// The second call sends an unclosed requete, which the daemon must reject with
		// erreurGlobale -1.
		String reponse = xml(banc.commande("TSV_IMTI", " canal=\"1\" lecteur=\"1\"", b64.encode(MARTIN + "</requete>")));
		assertTrue(reponse.contains("<medecinTraitant><rpps>10001234567</rpps><nom>DURAND</nom>"), reponse);
		// requête illisible : erreur globale
		assertEquals("-1", banc.commande("TSV_IMTI", " canal=\"1\" lecteur=\"1\"", b64.encode("<requete>")).getChildText("erreurGlobale"));
	}

	@Test
	void fichiersDHomologation() throws Exception {
		// The homologation variants take no channel or reader attributes; their replies come from
		// the homologation files, hence different fields from the reader calls.
		String adri = xml(banc.commande("TSV_ADRI_HF", "", b64.encode(MARTIN + "<dateReference>20250301</dateReference></requete>")));
		assertTrue(adri.contains("<ouverts>1</ouverts>"), adri);
		String imti = xml(banc.commande("TSV_IMTI_HF", "", b64.encode(MARTIN + "</requete>")));
		assertTrue(imti.contains("<prenom>SOPHIE</prenom>"), imti);
	}
}
