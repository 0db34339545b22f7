package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.groupesInformationAPI.GRP_0001;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.GRP_1120;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3000;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3100;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3102;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3112;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3117;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.utils.CartesVirtuelles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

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

	private static ObjGrpInfo groupes(StreamSV str) {
		assertEquals(0, str.getError());
		return new DecodageAPI().decodeBufferComplet(b64.decode(str.getBuffer()));
	}

	private static String texte(StreamSV str) {
		return new String(b64.decode(str.getBuffer()), StandardCharsets.ISO_8859_1);
	}

	@Test
	void cartePSDemandeSonCode() {
		assertEquals(65313, sv.ssvLireCartePS("CPS1", "LECTEUR1", "").getError());
		assertEquals(61447, sv.ssvLireCartePS("CPS1", "LECTEUR1", "0000").getError());
		ObjGrpInfo cps = groupes(sv.ssvLireCartePS("CPS1", "LECTEUR1", "1234"));
		assertEquals("MEDECIN", ((GRP_0001) cps.getFromType(1).elementAt(0)).NomPS);
		assertEquals("99100001", ((GRP_1120) cps.getFromType(1120).elementAt(0)).NoIdentificationFacturation);
		assertEquals(61441, sv.ssvLireCartePS("INCONNU", "LECTEUR1", "1234").getError());
	}

	@Test
	void configurationListeLesDeuxLecteurs() {
		ObjGrpInfo config = groupes(sv.ssvLireConfiguration());
		ObjGrpInfo lecteurs = config.getFromType(67);
		assertEquals(2, lecteurs.size());
		assertEquals("2", ((GRP_0067) lecteurs.elementAt(0)).TypeCarte);
		assertEquals("1", ((GRP_0067) lecteurs.elementAt(1)).TypeCarte);
		assertEquals(1, config.getFromType(61).size());
		// les noms PC/SC de la configuration sont des ressources du lecteur
		assertEquals(0, sv.ssvLireDateHeure(((GRP_0067) lecteurs.elementAt(1)).NomLecteurPCSC).getError());
	}

	@Test
	void dateDuLecteurMiseAJourPuisRelue() {
		assertEquals(0, sv.ssvMajDateLecteur("", "203001021030").getError());
		assertEquals("203001021030", sv.ssvLireDateHeure("LECTEUR1").getBuffer());
		assertEquals(61442, sv.ssvMajDateLecteur("", "2030-01-02").getError());
		sv.ssvMajDateLecteur("", new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
	}

	@Test
	void tlaChargeDechargeEfface() {
		GRP_3100 acte = new GRP_3100();
		acte.CodeActeCCAM = "DEQP003";
		byte[] beneficiaire = {0, 104, 6, 5, 'R', 'O', 'U', 'X', 'A'};
		byte[] fse = acte.genererGroupe();
		byte[] tla = new byte[fse.length + beneficiaire.length];
		System.arraycopy(beneficiaire, 0, tla, 0, beneficiaire.length);
		System.arraycopy(fse, 0, tla, beneficiaire.length, fse.length);
		assertEquals(0, sv.ssvChargerDonneesTLA("", b64.encode(tla)).getError());
		assertEquals(b64.encode(fse), sv.ssvDechargerFSETLA("", "", "1234", "99100001").getBuffer());
		assertEquals(b64.encode(beneficiaire), sv.ssvDechargerBeneficiaires("", "", "1234", "99100001").getBuffer());
		assertEquals(65313, sv.ssvEffacerTLA("", "", "", "99100001", "TLA").getError());
		assertEquals(0, sv.ssvEffacerTLA("", "", "1234", "99100001", "TLA").getError());
		assertEquals("", sv.ssvDechargerFSETLA("", "", "1234", "99100001").getBuffer());
		assertEquals(b64.encode(beneficiaire), sv.ssvDechargerBeneficiaires("", "", "1234", "99100001").getBuffer());
		assertEquals(0, sv.ssvEffacerTLA("", "", "1234", "99100001", "BEN").getError());
	}

	@Test
	void codeCCAMParFiltrePuisLibelleEtPrix() {
		GRP_3000 trouves = (GRP_3000) groupes(sv.srtRechercherParFiltre("DEQP")).elementAt(0);
		assertEquals("2", trouves.NombreCodesActes);
		assertEquals("DEQP005", trouves.CodeNiemeActeTrouve[1]);
		GRP_3100 libelle = new GRP_3100();
		libelle.CodeActeCCAM = trouves.CodeNiemeActeTrouve[0];
		GRP_3102 prix = new GRP_3102();
		prix.CodeActeCCAM = trouves.CodeNiemeActeTrouve[0];
		prix.CodeActivite = "1";
		prix.CodePhase = "0";
		StreamSV str = sv.srtConsulterDonnee("CCAM-7", "20240101", b64.encode(libelle.genererGroupe()));
		assertEquals("Electrocardiographie sur au moins 12 derivations", ((GRP_3112) groupes(str).elementAt(0)).Texte);
		str = sv.srtConsulterDonnee("CCAM-37", "20240101", b64.encode(prix.genererGroupe()));
		assertEquals("1452", ((GRP_3117) groupes(str).elementAt(0)).Montant);
	}

	@Test
	void carteVirtuelleLueAuLieuDeLaCarteInseree() throws Exception {
		Path sesamIni = Paths.get(SesamVitale.getSesamIniPath());
		byte[] origine = Files.readAllBytes(sesamIni);
		CartesVirtuelles cv = new CartesVirtuelles(sv.getSocle());
		try {
			assertEquals(0, cv.valideCarte("2700575000001", 1));
			assertTrue(texte(sv.ssvLireDroitsVitale("", "", "1234", "20240101")).contains("MARTIN"));
			assertEquals(0, cv.update_sesam_ini_modeCAS(false));
			assertTrue(texte(sv.ssvLireDroitsVitale("", "", "1234", "20240101")).contains("DUPONT"));
			cv.update_sesam_ini_modeCAS(true);
			assertEquals(0, cv.reinitSesam_ini());
			assertTrue(texte(sv.ssvLireDroitsVitale("", "", "1234", "20240101")).contains("DUPONT"));
		} finally {
			Files.write(sesamIni, origine);
		}
	}

	@Test
	void compteurGalssSuitLesLectures() {
		int avant = Integer.parseInt(sv.lireCompteurCarte("LECTEUR1", 2).getBuffer());
		sv.ssvLireDroitsVitale("CPS1", "LECTEUR1", "1234", "20240101");
		assertEquals(String.valueOf(avant + 1), sv.lireCompteurCarte("LECTEUR1", 2).getBuffer());
		assertEquals(61441, sv.lireCompteurCarte("INCONNU", 2).getError());
	}
}
