package fr.pelneno.utils;

import fr.pelneno.SesamVitale;
import fr.pelneno.utils.ini.IniUtils;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

/**
 * Outils communs : PID, échappement XML, système, répertoires des API lus dans sesam.ini
 */
public class Utilitaires {
	static Logger logger = Logger.getLogger(Utilitaires.class);

	/** Répertoires remplaçant #PROGRAMFILES#, #WINDOWS#, #SYSTEM32#, #SSV#, #SRT#, #STS#, #ADM# */
	public static String WIN_PROGRAMFILES = "";
	public static String WIN_WINDIR = "";
	public static String WIN_SYSTEM32 = "";
	public static String WIN_API_SSV = "";
	public static String WIN_API_SRT = "";
	public static String WIN_API_STS = "";
	public static String WIN_API_ADM = "";
	public static String MAC_API_SSV = "";
	public static String MAC_API_SRT = "";

	public static String getPID() {
		// "1234@hostname"
		return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	}

	public String xmlFormat(String texte) {
		if (texte == null) return "";
		return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** 1 Windows, 2 Mac, 3 autre */
	public int getOSType() {
		String osName = System.getProperty("os.name").toUpperCase();
		if (osName.indexOf("WINDOWS") > -1) return 1;
		if (osName.indexOf("MAC") > -1) return 2;
		return 3;
	}

	public boolean isMacOs() {
		return getOSType() == 2;
	}

	/**
	 * Répertoires système depuis l'environnement, répertoires des API depuis la section
	 * [REPERTOIRES] de sesam.ini (clés SSV, SRT, STS, ADM) ; à défaut, le répertoire de sesam.ini.
	 */
	public void lireSesamIni() {
		String windir = System.getenv("WINDIR") == null ? "" : System.getenv("WINDIR");
		WIN_PROGRAMFILES = System.getenv("ProgramFiles") == null ? "" : System.getenv("ProgramFiles");
		WIN_WINDIR = windir;
		WIN_SYSTEM32 = windir + "\\System32";
		String sesamIni = SesamVitale.getSesamIniPath();
		String defaut = new File(sesamIni).getParent();
		IniUtils ini = new IniUtils();
		try {
			ini.load(sesamIni);
		} catch (Exception e) {
			logger.warn("Impossible de lire " + sesamIni);
		}
		WIN_API_SSV = valeur(ini, "SSV", defaut);
		WIN_API_SRT = valeur(ini, "SRT", defaut);
		WIN_API_STS = valeur(ini, "STS", defaut);
		WIN_API_ADM = valeur(ini, "ADM", defaut);
		MAC_API_SSV = WIN_API_SSV;
		MAC_API_SRT = WIN_API_SRT;
	}

	private String valeur(IniUtils ini, String cle, String defaut) {
		String val = ini.get("REPERTOIRES", cle);
		return val == null || val.length() == 0 ? defaut : val;
	}
}
