/*
 * Checks the information-group codec in both directions. Groups are encoded with genererBloc or
 * genererGroupe, or built by hand with EncodageAPI. They are then decoded with
 * DecodageAPI.decodeBufferComplet and compared field by field. The tests cover group order and
 * types, accented text, long length prefixes, and groups the decoder has no class for.
 */
package fr.pelneno.jfse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.groupesInformationAPI.GRP_0001;
import fr.pelneno.jfse.groupesInformationAPI.GRP_1120;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3102;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.jfse.serveur.decodageAPI.EncodageAPI;

import org.junit.jupiter.api.Test;

/** Codec des groupes d'informations : écriture par genererGroupe, relecture par DecodageAPI */
class GroupesInformationTest {

	/**
	 * Builds a CPS identity group with fixed values; only the name varies.
	 */
	private GRP_0001 cps(String nom) {
		GRP_0001 g = new GRP_0001();
		g.TypeCartePS = "0"; g.TypeIdentificationNationale = "8"; g.NoIdentificationNationalNIR = "99900012345";
		g.ClefNIR = "6"; g.CodeCivilite = "31"; g.NomPS = nom; g.PrenomPS = "JEAN";
		return g;
	}

	@Test
	void groupesEcritsPuisRelus() throws Exception {
		GRP_3102 acte = new GRP_3102();
		acte.CodeActeCCAM = "AHQP001"; acte.CodeActivite = "1"; acte.CodePhase = "0";
		GRP_1120 titulaire = new GRP_1120();
		// Every public String field gets "", so no field of the group is null when it is encoded.
		for (java.lang.reflect.Field f : GRP_1120.class.getFields()) {
			if (f.getType() == String.class) f.set(titulaire, "");
		}
		titulaire.NomPS_Titulaire = "LEFÈVRE";
		titulaire.PrenomPS_Titulaire = "HÉLÈNE";
		titulaire.NoRPPS = "10001234567";
		ObjGrpInfo bloc = new ObjGrpInfo();
		bloc.add(cps("MÉDECIN"));
		bloc.add(acte);
		bloc.add(titulaire);

		ObjGrpInfo relu = new DecodageAPI().decodeBufferComplet(bloc.genererBloc());
		assertEquals(3, relu.size());
		// Groups come back in the order they were added.
		GRP_0001 g1 = (GRP_0001) relu.elementAt(0);
		// noms accentués : un octet par caractère (ISO-8859-1), comme DecodageAPI les relit
		assertEquals("MÉDECIN", g1.NomPS);
		assertEquals("JEAN", g1.PrenomPS);
		assertEquals("99900012345", g1.NoIdentificationNationalNIR);
		GRP_3102 g2 = (GRP_3102) relu.getFromType(3102).elementAt(0);
		assertEquals("AHQP001", g2.CodeActeCCAM);
		assertEquals("0", g2.CodePhase);
		GRP_1120 g3 = (GRP_1120) relu.getFromType(1120).elementAt(0);
		assertEquals("LEFÈVRE", g3.NomPS_Titulaire);
		assertEquals("HÉLÈNE", g3.PrenomPS_Titulaire);
		assertEquals("10001234567", g3.NoRPPS);
	}

	@Test
	void champLongSurPlusieursOctetsDeLongueur() {
		StringBuilder nom = new StringBuilder();
		// 300 characters, A to Z repeated, is more than a single length byte can count.
		for (int i = 0; i < 300; i++) nom.append((char) ('A' + i % 26));
		byte[] bloc = cps(nom.toString()).genererGroupe();
		// le bloc longueur du groupe tient sur 0x82 + 2 octets
		assertEquals((byte) 0x82, bloc[2]);
		GRP_0001 relu = (GRP_0001) new DecodageAPI().decodeBufferComplet(bloc).elementAt(0);
		assertEquals(nom.toString(), relu.NomPS);
		assertEquals("JEAN", relu.PrenomPS);
	}

	@Test
	void groupesInconnusGardesEtAffiches() {
		EncodageAPI enc = new EncodageAPI();
		byte[] champ = enc.ConcatByteTab(enc.LG_Bloc(3), "PSS".getBytes());
		// A group 61 is the group start, then a length covering the field together with its own
		// length byte, then the field.
		byte[] g61 = enc.ConcatByteTab(enc.ConcatByteTab(enc.DebutGroupe(61), enc.LG_Bloc(champ.length)), champ);
		DecodageAPI dec = new DecodageAPI();
		// The groups are 61, 0001 and 61 in a row. The unknown group must be kept at both places,
		// so the third element is group 61 again.
		ObjGrpInfo relu = dec.decodeBufferComplet(enc.ConcatByteTab(g61, enc.ConcatByteTab(cps("X").genererGroupe(), g61)));
		assertEquals(3, relu.size());
		assertEquals(2, relu.getFromType(61).size());
		assertEquals(61, relu.elementAt(2).numGroupe);
		// The debug text lists every decoded group, the unknown ones included.
		String dump = dec.getChaineDebugGroupeInfo();
		assertTrue(dump.contains("Groupe 0061"), dump);
		assertTrue(dump.contains("Nom PS       : X"), dump);
		assertTrue(dump.contains("Champ num.   : PSS"), dump);
	}
}
