package fr.pelneno.utils;

import fr.pelneno.SesamVitale;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Cartes virtuelles : écrit dans la section [CARTES] de sesam.ini le fichier de carte virtuelle qui
 * remplace la carte insérée de chaque type (clés virtuelleVitale, virtuelleCPS) et le mode CAS
 * (clé modeCAS : 0 met les cartes virtuelles de côté). Le reste du fichier est gardé.
 */
public class CartesVirtuelles {
	static Logger logger = Logger.getLogger(CartesVirtuelles.class);
	private static final String SECTION = "[CARTES]";

	private String socle;

	public CartesVirtuelles(String socle) {
		this.socle = socle;
	}

	/** La carte de numéro noCarte (fichier noCarte.IN) ; typeCarte 1 Vitale, 2 CPS */
	public int valideCarte(String noCarte, int typeCarte) {
		return valideCarte(noCarte + ".IN", String.valueOf(typeCarte));
	}

	public int valideCarte(String fichierCarte, String typeCarte) {
		if (typeCarte.equals("1")) return ecrireCle("virtuelleVitale", fichierCarte);
		if (typeCarte.equals("2")) return ecrireCle("virtuelleCPS", fichierCarte);
		logger.error("Type de carte virtuelle inconnu : " + typeCarte);
		return -1;
	}

	/** Retour aux cartes insérées */
	public int reinitSesam_ini() {
		int rep = ecrireCle("virtuelleVitale", null);
		if (rep == 0) rep = ecrireCle("virtuelleCPS", null);
		return rep;
	}

	public int update_sesam_ini_modeCAS(boolean modeCAS) {
		return ecrireCle("modeCAS", modeCAS ? "1" : "0");
	}

	/** Remplace la clé de la section [CARTES] de sesam.ini (valeur null : la retire) */
	private int ecrireCle(String cle, String valeur) {
		final Path fichier = Paths.get(SesamVitale.getSesamIniPath());
		try {
			final List<String> lignes = new ArrayList<String>(Files.readAllLines(fichier, StandardCharsets.ISO_8859_1));
			int debut = 0;
			while (debut < lignes.size() && !lignes.get(debut).trim().equalsIgnoreCase(SECTION)) debut++;
			if (debut == lignes.size()) lignes.add(SECTION);
			debut++;
			for (int i = debut; i < lignes.size() && !lignes.get(i).trim().startsWith("[");) {
				if (lignes.get(i).trim().toLowerCase().startsWith(cle.toLowerCase() + "=")) lignes.remove(i);
				else i++;
			}
			if (valeur != null) lignes.add(debut, cle + "=" + valeur);
			Files.write(fichier, lignes, StandardCharsets.ISO_8859_1);
			logger.info("sesam.ini (socle " + socle + ") : " + cle + "=" + (valeur == null ? "" : valeur));
			return 0;
		} catch (IOException e) {
			logger.error("Impossible de modifier " + fichier, e);
			return -1;
		}
	}
}
