/*
 * Loads an ini file into one map keyed SECTION/KEY in upper case, and get looks values up with the
 * same key form, so case and surrounding blanks in section and key names do not matter.
 */
package fr.pelneno.utils.ini;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Lecture d'un fichier ini : [SECTION] puis cle=valeur ; sections et clés sans distinction de
 * casse, lignes commençant par ; ou # ignorées.
 */
public class IniUtils {
	private Map<String, String> valeurs = new HashMap<String, String>();

	public void load(String file) throws IOException {
		// Each load starts from an empty map; a read error leaves only the pairs read before it.
		valeurs = new HashMap<String, String>();
		String section = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
		try {
			String ligne;
			while ((ligne = in.readLine()) != null) {
				ligne = ligne.trim();
				if (ligne.startsWith("[") && ligne.endsWith("]")) {
					section = ligne.substring(1, ligne.length() - 1).trim();
				} else if (ligne.indexOf('=') > 0 && !ligne.startsWith(";") && !ligne.startsWith("#")) {
					int egal = ligne.indexOf('=');
					valeurs.put(cle(section, ligne.substring(0, egal)), ligne.substring(egal + 1).trim());
				}
			}
		} finally {
			in.close();
		}
	}

	/** Valeur de la clé, ou null */
	public String get(String section, String key) {
		return valeurs.get(cle(section, key));
	}

	private String cle(String section, String key) {
		return section.trim().toUpperCase() + "/" + key.trim().toUpperCase();
	}
}
