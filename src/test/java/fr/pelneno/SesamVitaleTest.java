/*
 * Drives SesamVitale against the simulated reader, with one instance opened before all tests and
 * closed after them. Each call returns a StreamSV, and groupes checks it for error 0 and decodes
 * its Base64 buffer into information groups.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.GRP_1120;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SesamVitale sur le lecteur simulé de stubs/sesam-vitale (installé dans /usr/local/galss par le build) */
class SesamVitaleTest {
	private static final Base64 b64 = new Base64();
	private static SesamVitale sv;

	@BeforeAll
	static void ouvrir() {
		sv = new SesamVitale();
	}

	@AfterAll
	static void fermer() {
		sv.close();
	}

	/**
	 * Fails the test on any nonzero error before decoding, so callers only ever see groups from a
	 * successful call.
	 */
	private static ObjGrpInfo groupes(StreamSV str) {
		assertEquals(0, str.getError());
		return new DecodageAPI().decodeBufferComplet(b64.decode(str.getBuffer()));
	}

	@Test
	void cartePSEtSaSituationDeFacturation() {
		ObjGrpInfo cps = groupes(sv.ssvLireCartePS("CPS1", "LECTEUR1", "1234"));
		assertEquals("99100001", ((GRP_1120) cps.getFromType(1120).elementAt(0)).NoIdentificationFacturation);
		// An unknown CPS resource must give error 61441 rather than groups.
		assertEquals(61441, sv.ssvLireCartePS("INCONNU", "LECTEUR1", "1234").getError());
	}

	@Test
	void configurationListeLesDeuxLecteurs() {
		ObjGrpInfo config = groupes(sv.ssvLireConfiguration());
		ObjGrpInfo lecteurs = config.getFromType(67);
		// The two readers come back as two 0067 groups, in the order asserted below.
		assertEquals(2, lecteurs.size());
		assertEquals("2", ((GRP_0067) lecteurs.elementAt(0)).TypeCarte);
		assertEquals("1", ((GRP_0067) lecteurs.elementAt(1)).TypeCarte);
		assertEquals(1, config.getFromType(61).size());
		// les noms PC/SC de la configuration sont des ressources du lecteur
		assertEquals(0, sv.ssvLireDateHeure(((GRP_0067) lecteurs.elementAt(1)).NomLecteurPCSC).getError());
	}
}
