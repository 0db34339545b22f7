/*
 * Runs billing and TLA commands against one BancServeur shared by every test of the class, opened
 * before them and closed after them. One CCAM act group, encoded once in base64, is the payload;
 * most success checks expect the daemon to return that same buffer with erreurApi and
 * erreurGlobale both 0, while failure cases read the error code from the reply. Tests that store
 * data also erase it before they end.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.groupesInformationAPI.GRP_3100;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Factures (formatage, sécurisation, lots, traductions, chargement d'application) et TLA */
class FacturationTest {
	/**
	 * Attributes for PS commands; wrong variants are built by replacing the 1234 bearer code or
	 * the billing number inside this string.
	 */
	private static final String PS = " canal=\"1\" lecteur=\"1\" CodePorteurPS=\"1234\" NumFacturation=\"99100001\"";
	private static BancServeur banc;
	/**
	 * Base64 bloc holding a single GRP_3100, built in ouvrir and reused as request and expected
	 * reply.
	 */
	private static String acte;

	@BeforeAll
	static void ouvrir() throws Exception {
		banc = new BancServeur(false);
		GRP_3100 grp = new GRP_3100();
		grp.CodeActeCCAM = "DEQP003";
		acte = BancServeur.bloc(grp);
	}

	@AfterAll
	static void fermer() throws Exception {
		banc.close();
	}

	/** Buffer rendu par une commande sans erreur */
	private static String buffer(Element reponse) {
		// The command name is the assertion message, so a failure shows which command went wrong.
		assertEquals("0", reponse.getChildText("erreurApi"), reponse.getChildText("name"));
		assertEquals("0", reponse.getChildText("erreurGlobale"), reponse.getChildText("name"));
		return reponse.getChildText("buffer");
	}

	@Test
	void facturesFormateesEtSecurisees() throws Exception {
		// Formatting, securing and lot formatting are chained in this order, each fed the same act
		// and expected to echo it.
		assertEquals(acte, buffer(banc.commande("SSV_FORMATERFACTURES", PS + " FactureACreer=\"1\" ModeSecur=\"3\"", acte)));
		assertEquals(acte, buffer(banc.commande("SSV_SECURISERFACTURE", PS + " NoLogSituation=\"1\"", acte)));
		assertEquals(acte, buffer(banc.commande("SSV_FORMATERLOT", PS + " valeur=\"1\" maxValeur=\"1\"", acte)));
		// code porteur faux ; attribut manquant : une réponse d'erreur
		assertEquals("61447", banc.commande("SSV_SECURISERFACTURE", PS.replace("1234", "0000") + " NoLogSituation=\"1\"", acte)
				.getChildText("erreurApi"));
		// Without FactureACreer and ModeSecur the failure is at daemon level: erreurGlobale -1
		// rather than an API code.
		assertEquals("-1", banc.commande("SSV_FORMATERFACTURES", PS, acte).getChildText("erreurGlobale"));
	}

	@Test
	void fichiersTraduitsEtApplicationChargee() throws Exception {
		assertEquals(acte, buffer(banc.commande("SSV_FORMATERFICHIER", " valeur=\"2\" maxValeur=\"5\"", acte)));
		assertEquals(acte, buffer(banc.commande("SSV_TRADUIREARL", "", acte)));
		assertEquals(acte, buffer(banc.commande("SSV_TRADUIREFSE", "", acte)));
		assertEquals(acte, buffer(banc.commande("SSV_CHARGERAPPLI", " canal=\"1\" lecteur=\"1\"", acte)));
		// The reply is read even though it is not checked, so the next commande does not take it
		// as its own reply.
		banc.commande("KILLPROGRESSBAR", "", "");
	}

	@Test
	void tlaChargeIdentifieDechargeEfface() throws Exception {
		// The beneficiary bytes are encoded on their own and placed in front of the act in one
		// buffer; unloading beneficiaries must later give back exactly this prefix, and unloading
		// FSE exactly the act.
		String beneficiaire = new Base64().encode(new byte[] {0, 104, 6, 5, 'R', 'O', 'U', 'X', 'A'});
		buffer(banc.commande("SSV_CHARGERDONNEESTLA", " canal=\"1\" lecteur=\"1\"", beneficiaire + acte));
		Element identite = banc.commande("SSV_IDENTIFIERTLA", " canal=\"1\" lecteur=\"1\"", "");
		assertTrue(BancServeur.texte(buffer(identite)).contains("SV140200"));
		assertEquals(acte, buffer(banc.commande("SSV_DECHARGERFSETLA", PS, "")));
		assertEquals(beneficiaire, buffer(banc.commande("SSV_DECHARGERBENEFICIAIRES", PS, "")));
		// After erasing the TLA data, unloading FSE gives an empty buffer; an unknown TypeDonnee
		// gives API error 61442.
		buffer(banc.commande("SSV_EFFACERTLA", PS + " TypeDonnee=\"TLA\"", ""));
		assertEquals("", banc.commande("SSV_DECHARGERFSETLA", PS, "").getChildText("buffer"));
		assertEquals("61442", banc.commande("SSV_EFFACERTLA", PS + " TypeDonnee=\"XYZ\"", "").getChildText("erreurApi"));
	}

	@Test
	void facturesPdTChargeesPuisDechargees() throws Exception {
		// Stored invoices are kept per NumFacturation: unloading with another number gives
		// nothing, and erasing with TypeDonnee PDT empties them for the original number too.
		buffer(banc.commande("SSV_CHARGERFACTURESPDT", PS, acte));
		assertEquals(acte, buffer(banc.commande("SSV_DECHARGERFACTURESPDT", PS, "")));
		// autre numéro de facturation : rien
		assertEquals("", banc.commande("SSV_DECHARGERFACTURESPDT", PS.replace("99100001", "99100002"), "").getChildText("buffer"));
		buffer(banc.commande("SSV_EFFACERTLA", PS + " TypeDonnee=\"PDT\"", ""));
		assertEquals("", banc.commande("SSV_DECHARGERFACTURESPDT", PS, "").getChildText("buffer"));
	}
}
