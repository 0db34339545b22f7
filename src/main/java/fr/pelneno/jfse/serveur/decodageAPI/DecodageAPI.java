/*
 * Parses a buffer of information groups into an ObjGrpInfo. decodeBufferComplet walks the buffer
 * with the shared position cursor, reading each group's two-byte number, its length block and its
 * length-prefixed ISO-8859-1 fields; lireLongueur moves the cursor past each length block.
 * creerGroupe puts the fields on the typed group listed in groupesConnus. A readable dump is built
 * alongside and kept for getChaineDebugGroupeInfo until the next decode.
 */
package fr.pelneno.jfse.serveur.decodageAPI;

import fr.pelneno.jfse.groupesInformationAPI.GRP_0001;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.GRP_1120;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3000;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3100;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3102;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3112;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3117;
import fr.pelneno.jfse.groupesInformationAPI.GrpInfo;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Lecture des groupes d'informations d'un buffer des API (format de EncodageAPI). Les groupes
 * connus sont rendus typés, champs remplis dans leur ordre de déclaration ; les autres sont
 * gardés avec leur numéro.
 */
public class DecodageAPI {
	static Logger logger = Logger.getLogger(DecodageAPI.class);
	private static final Map<Integer, Class<? extends GrpInfo>> groupesConnus = new HashMap<Integer, Class<? extends GrpInfo>>();
	static {
		groupesConnus.put(1, GRP_0001.class);
		groupesConnus.put(67, GRP_0067.class);
		groupesConnus.put(1120, GRP_1120.class);
		groupesConnus.put(3000, GRP_3000.class);
		groupesConnus.put(3100, GRP_3100.class);
		groupesConnus.put(3102, GRP_3102.class);
		groupesConnus.put(3112, GRP_3112.class);
		groupesConnus.put(3117, GRP_3117.class);
	}

	private StringBuilder chaineDebug = new StringBuilder();
	/**
	 * Read cursor shared by decodeBufferComplet and lireLongueur, so two decodes on one instance
	 * at the same time would disturb each other.
	 */
	private int position;

	/** Lecture d'un bloc longueur à la position courante */
	private int lireLongueur(byte[] buffer) {
		int premier = buffer[position++] & 0xFF;
		// Same form as EncodageAPI.LG_Bloc: below 128 the byte is the length; otherwise its low
		// seven bits count the bytes that follow, high byte first, e.g. 0x82 0x01 0x2C gives 300.
		if (premier < 128) return premier;
		int longueur = 0;
		for (int i = 0; i < (premier & 0x7F); i++) {
			longueur = (longueur << 8) | (buffer[position++] & 0xFF);
		}
		return longueur;
	}

	public ObjGrpInfo decodeBufferComplet(byte[] buffer) {
		ObjGrpInfo groupes = new ObjGrpInfo();
		chaineDebug = new StringBuilder();
		position = 0;
		try {
			// At least three bytes must remain for a group number and a one-byte length; fewer
			// trailing bytes are ignored.
			while (position + 2 < buffer.length) {
				int numGroupe = ((buffer[position] & 0xFF) << 8) | (buffer[position + 1] & 0xFF);
				position += 2;
				int fin = lireLongueur(buffer);
				fin += position;
				// A group claiming more bytes than remain stops the decode; the catch below logs
				// it, and the groups read before it are still returned.
				if (fin > buffer.length) throw new IllegalArgumentException("groupe " + numGroupe + " tronqué");
				List<String> champs = new ArrayList<String>();
				while (position < fin) {
					int lg = lireLongueur(buffer);
					champs.add(new String(buffer, position, lg, StandardCharsets.ISO_8859_1));
					position += lg;
				}
				GrpInfo groupe = creerGroupe(numGroupe, champs);
				groupes.add(groupe);
				chaineDebug.append(String.format("Groupe %04d%n", numGroupe));
				for (int i = 0; i < champs.size(); i++) {
					chaineDebug.append("  ").append(groupe.getFieldName(i + 1)).append(" : ").append(champs.get(i)).append(String.format("%n"));
				}
			}
		} catch (Exception e) {
			logger.warn("Buffer de groupes d'informations incorrect", e);
		}
		return groupes;
	}

	/** Groupe typé rempli dans l'ordre de ses champs publics, ou groupe simple portant son numéro */
	private GrpInfo creerGroupe(int numGroupe, List<String> champs) throws Exception {
		Class<? extends GrpInfo> classe = groupesConnus.get(numGroupe);
		if (classe == null) {
			GrpInfo groupe = new GrpInfo() {};
			groupe.numGroupe = numGroupe;
			return groupe;
		}
		GrpInfo groupe = classe.getDeclaredConstructor().newInstance();
		int index = 0;
		for (Field champ : classe.getDeclaredFields()) {
			// Only public fields take values, so the private fieldsName arrays of GRP_3112 and
			// GRP_3117 are skipped, and inherited fields are not seen by getDeclaredFields.
			if (!Modifier.isPublic(champ.getModifiers())) continue;
			if (champ.getType() == String[].class) {
				// A String[] field takes every remaining value, e.g. five values with two String
				// fields before it gives a three-element array; later plain fields stay unset.
				List<String> reste = champs.subList(Math.min(index, champs.size()), champs.size());
				champ.set(groupe, reste.toArray(new String[0]));
				index = champs.size();
			} else if (index < champs.size()) {
				// Values beyond the public fields are dropped, and fields left without a value
				// keep their default.
				champ.set(groupe, champs.get(index++));
			}
		}
		return groupe;
	}

	/** Affichage lisible des groupes du dernier buffer décodé */
	public String getChaineDebugGroupeInfo() {
		return chaineDebug.toString();
	}
}
