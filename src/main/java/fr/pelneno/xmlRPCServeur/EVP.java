package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DemonMain;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Module eVP : fichier spot envoyé par le serveur (base64 du contenu), écrit dans
 * &lt;user.home&gt;/jFSE/eVP/spot.xml ou spot.json, où le module le lit ; ouverture du module
 * (DemonMain.evpUrl) dans le navigateur.
 */
public class EVP {
	static Logger logger = Logger.getLogger(EVP.class);

	public int createSpotFile(String buffer) {
		return ecrireSpot(buffer, "spot.xml");
	}

	public int createSpotFileJson(String buffer) {
		return ecrireSpot(buffer, "spot.json");
	}

	private int ecrireSpot(String buffer, String nomFichier) {
		String sep = System.getProperty("file.separator");
		File repertoire = new File(System.getProperty("user.home") + sep + "jFSE" + sep + "eVP");
		try {
			byte[] contenu = new Base64().decode(buffer);
			repertoire.mkdirs();
			FileOutputStream fos = new FileOutputStream(new File(repertoire, nomFichier));
			fos.write(contenu);
			fos.close();
			return 0;
		} catch (Exception e) {
			logger.error("Impossible d'écrire le fichier " + nomFichier, e);
			return -1;
		}
	}

	/** Ouvre le module eVP dans le navigateur ; une exception si c'est impossible */
	public void executeSparam() throws Exception {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(new URI(DemonMain.evpUrl));
		} else {
			Process process = Runtime.getRuntime().exec(new String[] { "xdg-open", DemonMain.evpUrl });
			if (process.waitFor() != 0) {
				throw new Exception("xdg-open " + DemonMain.evpUrl + " : code " + process.exitValue());
			}
		}
	}
}
