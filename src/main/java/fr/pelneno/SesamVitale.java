/*
 * Wraps the SSV, SRT, STS and GALSS native libraries behind methods that take and return base64
 * text. The constructor picks the library names for the operating system and loads each one
 * through JNA. It then initialises SSV, SRT and STS with the sesam.ini path. A library that fails
 * to load is kept as null. Each wrapper decodes its base64 input and runs the native call through
 * appeler. That method records the return code, copies any output zone into base64 and hands the
 * zone back to the library that allocated it. close ends the three initialised libraries.
 */
package fr.pelneno;

import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Accès aux API du lecteur SESAM-Vitale : bibliothèques SSV, SRT, STS et GALSS chargées par JNA.
 * Les buffers reçus sont le base64 des octets d'entrée des API ; chaque appel rend un StreamSV :
 * base64 des octets de sortie (la date du lecteur en texte aaaaMMjjHHmm) et code retour de l'API.
 * Une bibliothèque absente répond ERREUR_CHARGEMENT.
 */
public class SesamVitale {
	static Logger logger = Logger.getLogger(SesamVitale.class);

	/** Code rendu par les appels d'une bibliothèque qui n'a pu être chargée */
	private static final int ERREUR_CHARGEMENT = 65535;

	/** Noms des bibliothèques SSV, SRT, STS, GALSS par système (Linux : le stand-in stubs/sesam-vitale) */
	private static final String[] BIBLIOTHEQUES_WINDOWS = {"ssvw32", "srtw32", "stsw32", "galsvw32"};
	/**
	 * All three arrays must keep the order SSV, SRT, STS, GALSS, because the constructor loads
	 * noms[0] to noms[3] into those fields in that order.
	 */
	private static final String[] BIBLIOTHEQUES_MAC = {"ssvosx", "srtosx", "stsosx", "galsvosx"};
	private static final String[] BIBLIOTHEQUES_LINUX = {"ssvlux", "srtlux", "stslux", "galsvlux"};

	/**
	 * Les API rendent leurs octets de sortie dans une zone qu'elles allouent (sortie, taille) et que
	 * l'appelant leur rend par XXX_LibererZoneMemoire.
	 */
	public interface SSV extends Library {
		/**
		 * JNA binds each method to the exported symbol of the same name, so renaming a method
		 * breaks the binding. Java String arguments reach the library as C strings.
		 */
		int SSV_InitLIB2(String sesamIni);
		int SSV_TermLIB();
		void SSV_LibererZoneMemoire(Pointer zone);
		/**
		 * The PointerByReference receives the address of the zone the library allocates, and the
		 * IntByReference receives its length in bytes. appeler reads both after the call.
		 */
		int SSV_LireConfig(PointerByReference sortie, IntByReference taille);
		int SSV_LireDateLecteur(String lecteur, PointerByReference sortie, IntByReference taille);
		int SSV_MajDateLecteur(String lecteur, String dateHeure);
		int SSV_LireCartePS(String ps, String lecteur, String codePorteur, PointerByReference sortie, IntByReference taille);
		int SSV_LireDroitsVitale(String ps, String lecteur, String codePorteur, String dateConsultation, PointerByReference sortie, IntByReference taille);
		int SSV_LireDroitsVitaleMica(String ps, String lecteur, String codePorteur, String dateConsultation, String ressourceVitale, PointerByReference sortie, IntByReference taille);
		int SSV_IdentifierTLA(String lecteur, String versionCdc, PointerByReference sortie, IntByReference taille);
		/**
		 * Input-only calls take the decoded bytes and their count and fill no zone.
		 */
		int SSV_ChargerDonneesTLA(String lecteur, byte[] entree, int tailleEntree);
		int SSV_ChargerFacturesPdT(String lecteur, String numFacturation, byte[] entree, int tailleEntree);
		int SSV_DechargerFacturesPdT(String ps, String lecteur, String code, String numFacturation, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SSV_DechargerFSETLA(String ps, String lecteur, String code, String numFacturation, PointerByReference sortie, IntByReference taille);
		int SSV_DechargerBeneficiaires(String ps, String lecteur, String code, String numFacturation, PointerByReference sortie, IntByReference taille);
		int SSV_EffacerTLA(String ps, String lecteur, String code, String numFacturation, String typeDonnee);
		int SSV_TraduireFSE(byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SSV_ChargerAppli(String lecteur, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SSV_FormaterFichier(byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SSV_TraduireARL(byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SSV_FormaterFactures(String ps, String lecteur, String code, byte factureACreer, byte modeSecur, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SSV_SecuriserFacture(String ps, String lecteur, String code, byte noLogiqueSituation, String numFacturation, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SSV_FormaterLot(String ps, String lecteur, String code, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
	}

	public interface SRT extends Library {
		int SRT_InitLIB2(String sesamIni);
		int SRT_TermLIB();
		void SRT_LibererZoneMemoire(Pointer zone);
		int SRT_LireVersion(PointerByReference sortie, IntByReference taille);
		int SRT_SauvegarderReferentiel(String commentaire);
		int SRT_RechercherParMotCle(String motCle, int cadreRecherche, PointerByReference sortie, IntByReference taille);
		int SRT_RechercherParFiltre(String filtre, PointerByReference sortie, IntByReference taille);
		int SRT_ConsulterDonnee(String identifiant, String dateReference, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SRT_ModifierDonnee(String identifiant, String dateReference, byte[] entree, int tailleEntree);
		int SRT_AnnulerModification(String identifiant, byte[] entree, int tailleEntree);
		int SRT_AppliquerRegle(String identifiant, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int SRT_ControleComplet(byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
	}

	public interface STS extends Library {
		int STS_InitLIB(String sesamIni);
		int STS_TermLIB();
		void STS_LibererZoneMemoire(Pointer zone);
		int STS_LireVersion(PointerByReference sortie, IntByReference taille);
		int STS_Assistance(byte motifAppel, int porteeAppel, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
		int STS_Tarification(byte motifAppel, byte[] entree, int tailleEntree, PointerByReference sortie, IntByReference taille);
	}

	public interface GALSS extends Library {
		/**
		 * The library writes the counter into the IntByReference instead of an allocated zone, and
		 * this interface declares no release function.
		 */
		int GALSS_LireCompteurCarte(String ressourceLecteur, int numCoupleur, IntByReference compteur);
	}

	/** Un appel d'API qui peut rendre une zone de sortie */
	private interface Appel {
		/**
		 * Implemented by lambdas that pass the two holders to a native method. When the method has
		 * no output zone the lambda ignores them, so they stay empty and no buffer is produced.
		 */
		int executer(PointerByReference sortie, IntByReference taille);
	}

	public int modeSV140;
	public int versionBibliothequeSRT;

	/**
	 * Stays empty when socle.properties is missing or has no socle key, which makes getModeAPI131
	 * return false.
	 */
	private String socle = "";
	private SSV ssv;
	private SRT srt;
	private STS sts;
	private GALSS galss;
	/**
	 * One codec shared by every wrapper, both to decode inputs and to encode output zones.
	 */
	private final Base64 b64 = new Base64();

	/**
	 * Charge et initialise les API pour le socle de socle.properties (dossier de travail)
	 */
	public SesamVitale() {
		// Read relative to the process working directory. Any failure, including a missing file,
		// only logs and keeps the empty default.
		try (InputStream in = new FileInputStream("socle.properties")) {
			Properties props = new Properties();
			props.load(in);
			socle = props.getProperty("socle", "");
		} catch (Exception e) {
			logger.info("Pas de socle.properties, socle API par défaut");
		}
		// The Linux names apply to any platform that is neither Windows nor Mac.
		String[] noms = BIBLIOTHEQUES_LINUX;
		if (Platform.isWindows()) noms = BIBLIOTHEQUES_WINDOWS;
		else if (Platform.isMac()) noms = BIBLIOTHEQUES_MAC;
		// charger returns null instead of throwing, so construction succeeds even when every
		// library is missing.
		ssv = charger(noms[0], SSV.class);
		srt = charger(noms[1], SRT.class);
		sts = charger(noms[2], STS.class);
		galss = charger(noms[3], GALSS.class);
		// GALSS gets no init call. SRT goes through srtInitLIB2, which logs ERREUR_CHARGEMENT
		// instead of skipping when SRT is absent. The init codes are only logged, never checked.
		if (ssv != null) logger.info("SSV_InitLIB2 : " + ssv.SSV_InitLIB2(getSesamIniPath()));
		logger.info("SRT_InitLIB2 : " + srtInitLIB2(getSesamIniPath()));
		if (sts != null) logger.info("STS_InitLIB : " + sts.STS_InitLIB(getSesamIniPath()));
	}

	private static <T extends Library> T charger(String nom, Class<T> api) {
		try {
			// Native.load resolves the bare name with the platform naming rules, such as a lib
			// prefix and a .so suffix on Linux.
			return Native.load(nom, api);
		} catch (UnsatisfiedLinkError e) {
			logger.error("Bibliothèque " + nom + " introuvable", e);
			return null;
		}
	}

	/** Place de sesam.ini, à côté de galss.ini */
	public static String getSesamIniPath() {
		// The Windows path depends on the WINDIR environment variable. The other platforms use
		// fixed paths.
		if (Platform.isWindows()) return System.getenv("WINDIR") + "\\sesam.ini";
		if (Platform.isMac()) return "/Library/Preferences/sesam.ini";
		return "/usr/local/galss/sesam.ini";
	}

	public String getSocle() {
		return socle;
	}

	public boolean getModeAPI131() {
		// A prefix test on the socle text: 1.31 or 1.31.2 gives true, while 1.40 or an empty socle
		// gives false.
		return socle.startsWith("1.31");
	}

	/**
	 * Ends the three libraries the constructor initialised, in the same order.
	 */
	public void close() {
		if (ssv != null) ssv.SSV_TermLIB();
		srtTermLIB();
		if (sts != null) sts.STS_TermLIB();
	}

	public void reinitSSV() {
		if (ssv == null) return;
		// Terminating before initialising again resets SSV. The new init code is only logged, so
		// the caller cannot see a failure.
		ssv.SSV_TermLIB();
		final int code = ssv.SSV_InitLIB2(getSesamIniPath());
		if (code != 0) logger.error("SSV_InitLIB2 : " + code);
	}

	/** Appel d'une API : code retour dans error, zone de sortie en base64 dans buffer puis rendue à l'API */
	private StreamSV appeler(Library api, Appel appel) {
		final StreamSV str = new StreamSV();
		// A missing library gives ERREUR_CHARGEMENT with an empty buffer, and no native call is
		// made.
		if (api == null) {
			str.setError(ERREUR_CHARGEMENT);
			return str;
		}
		final PointerByReference sortie = new PointerByReference();
		final IntByReference taille = new IntByReference();
		// The return code is stored whatever its value. A zone set alongside a non-zero code is
		// still copied.
		str.setError(appel.executer(sortie, taille));
		final Pointer zone = sortie.getValue();
		// A call that leaves the pointer null, such as an input-only call, keeps the default empty
		// buffer.
		if (zone != null) {
			// The bytes must be copied before the zone is released, since the memory goes back to
			// the library afterwards. For a zone of 3 bytes, exactly taille.getValue() = 3 bytes
			// are read from offset 0.
			str.setBuffer(b64.encode(zone.getByteArray(0, taille.getValue())));
			// The release function is chosen by identity with the api argument, so a zone returned
			// by SSV, SRT or STS goes back to the library that allocated it.
			if (api == ssv) ssv.SSV_LibererZoneMemoire(zone);
			else if (api == srt) srt.SRT_LibererZoneMemoire(zone);
			else if (api == sts) sts.STS_LibererZoneMemoire(zone);
		}
		return str;
	}

	// ---------------------------------------------------------------- SSV

	public StreamSV ssvLireConfiguration() {
		return appeler(ssv, (s, t) -> ssv.SSV_LireConfig(s, t));
	}

	/** Date du lecteur en texte aaaaMMjjHHmm */
	public StreamSV ssvLireDateHeure(String lecteur) {
		final StreamSV str = appeler(ssv, (s, t) -> ssv.SSV_LireDateLecteur(lecteur, s, t));
		// Unlike the other wrappers, the result is turned back from base64 into text with the
		// platform default charset, so callers read the date string directly.
		str.setBuffer(new String(b64.decode(str.getBuffer())));
		return str;
	}

	public StreamSV ssvMajDateLecteur(String lecteur, String dateHeure) {
		// The lambda ignores the output holders, so the buffer stays empty and only the return
		// code matters. The same holds for ssvEffacerTLA, ssvChargerDonneesTLA,
		// ssvChargerFacturesPdT and the SRT save, modify and cancel calls.
		return appeler(ssv, (s, t) -> ssv.SSV_MajDateLecteur(lecteur, dateHeure));
	}

	public StreamSV ssvLireCartePS(String ps, String lecteur, String codePorteur) {
		return appeler(ssv, (s, t) -> ssv.SSV_LireCartePS(ps, lecteur, codePorteur, s, t));
	}

	public StreamSV ssvLireDroitsVitale(String ps, String lecteur, String codePorteur, String dateConsultation) {
		return appeler(ssv, (s, t) -> ssv.SSV_LireDroitsVitale(ps, lecteur, codePorteur, dateConsultation, s, t));
	}

	public StreamSV ssvLireDroitsVitaleMica(String ps, String lecteur, String codePorteur, String dateConsultation, String ressourceVitale) {
		return appeler(ssv, (s, t) -> ssv.SSV_LireDroitsVitaleMica(ps, lecteur, codePorteur, dateConsultation, ressourceVitale, s, t));
	}

	public StreamSV ssvIdentifierTLA(String lecteur, String versionCdc) {
		return appeler(ssv, (s, t) -> ssv.SSV_IdentifierTLA(lecteur, versionCdc, s, t));
	}

	public StreamSV ssvChargerDonneesTLA(String lecteur, String buffer) {
		// The input is decoded before appeler runs, so decoding happens even when SSV failed to
		// load. The decoded length is what the library receives as the input size.
		final byte[] entree = b64.decode(buffer);
		return appeler(ssv, (s, t) -> ssv.SSV_ChargerDonneesTLA(lecteur, entree, entree.length));
	}

	public StreamSV ssvChargerFacturesPdT(String lecteur, String numFacturation, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(ssv, (s, t) -> ssv.SSV_ChargerFacturesPdT(lecteur, numFacturation, entree, entree.length));
	}

	public StreamSV ssvDechargerFacturesPdT(String ps, String lecteur, String code, String numFacturation, String buffer) {
		final byte[] entree = b64.decode(buffer);
		// This call uses both directions: the decoded bytes go in and the base64 of the returned
		// zone comes out.
		return appeler(ssv, (s, t) -> ssv.SSV_DechargerFacturesPdT(ps, lecteur, code, numFacturation, entree, entree.length, s, t));
	}

	public StreamSV ssvDechargerFSETLA(String ps, String lecteur, String code, String numFacturation) {
		return appeler(ssv, (s, t) -> ssv.SSV_DechargerFSETLA(ps, lecteur, code, numFacturation, s, t));
	}

	public StreamSV ssvDechargerBeneficiaires(String ps, String lecteur, String code, String numFacturation) {
		return appeler(ssv, (s, t) -> ssv.SSV_DechargerBeneficiaires(ps, lecteur, code, numFacturation, s, t));
	}

	/** typeDonnee : TLA, BEN ou PDT */
	public StreamSV ssvEffacerTLA(String ps, String lecteur, String code, String numFacturation, String typeDonnee) {
		return appeler(ssv, (s, t) -> ssv.SSV_EffacerTLA(ps, lecteur, code, numFacturation, typeDonnee));
	}

	public StreamSV ssvTraduireFSE(String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(ssv, (s, t) -> ssv.SSV_TraduireFSE(entree, entree.length, s, t));
	}

	public StreamSV ssvChargerAppli(String lecteur, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(ssv, (s, t) -> ssv.SSV_ChargerAppli(lecteur, entree, entree.length, s, t));
	}

	public StreamSV ssvFormaterFichier(String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(ssv, (s, t) -> ssv.SSV_FormaterFichier(entree, entree.length, s, t));
	}

	public StreamSV ssvTraduireARL(String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(ssv, (s, t) -> ssv.SSV_TraduireARL(entree, entree.length, s, t));
	}

	public StreamSV ssvFormaterFactures(String ps, String lecteur, String code, char factureACreer, char modeSecur, String buffer) {
		final byte[] entree = b64.decode(buffer);
		// Each char is cast to byte by keeping its low 8 bits, so '1' passes 0x31, while
		// characters above 255 lose their high bits.
		return appeler(ssv, (s, t) -> ssv.SSV_FormaterFactures(ps, lecteur, code, (byte) factureACreer, (byte) modeSecur, entree, entree.length, s, t));
	}

	public StreamSV ssvSecuriserFacture(String ps, String lecteur, String code, char noLogiqueSituation, String numFacturation, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(ssv, (s, t) -> ssv.SSV_SecuriserFacture(ps, lecteur, code, (byte) noLogiqueSituation, numFacturation, entree, entree.length, s, t));
	}

	public StreamSV ssvFormaterLot(String ps, String lecteur, String code, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(ssv, (s, t) -> ssv.SSV_FormaterLot(ps, lecteur, code, entree, entree.length, s, t));
	}

	// ---------------------------------------------------------------- SRT

	public int srtInitLIB2(String sesamIni) {
		// These two return the raw code instead of a StreamSV. The constructor and close call
		// them.
		return srt == null ? ERREUR_CHARGEMENT : srt.SRT_InitLIB2(sesamIni);
	}

	public int srtTermLIB() {
		return srt == null ? ERREUR_CHARGEMENT : srt.SRT_TermLIB();
	}

	public StreamSV srtLireVersion() {
		return appeler(srt, (s, t) -> srt.SRT_LireVersion(s, t));
	}

	public StreamSV srtSauvegarderReferentiel(String commentaire) {
		return appeler(srt, (s, t) -> srt.SRT_SauvegarderReferentiel(commentaire));
	}

	public StreamSV srtRechercherParMotCle(String motCle, int cadreRecherche) {
		return appeler(srt, (s, t) -> srt.SRT_RechercherParMotCle(motCle, cadreRecherche, s, t));
	}

	public StreamSV srtRechercherParFiltre(String filtre) {
		return appeler(srt, (s, t) -> srt.SRT_RechercherParFiltre(filtre, s, t));
	}

	public StreamSV srtConsulterDonnee(String identifiant, String dateReference, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(srt, (s, t) -> srt.SRT_ConsulterDonnee(identifiant, dateReference, entree, entree.length, s, t));
	}

	public StreamSV srtModifierDonnee(String identifiant, String dateReference, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(srt, (s, t) -> srt.SRT_ModifierDonnee(identifiant, dateReference, entree, entree.length));
	}

	public StreamSV srtAnnulerModification(String identifiant, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(srt, (s, t) -> srt.SRT_AnnulerModification(identifiant, entree, entree.length));
	}

	public StreamSV srtAppliquerRegle(String identifiant, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(srt, (s, t) -> srt.SRT_AppliquerRegle(identifiant, entree, entree.length, s, t));
	}

	public StreamSV srtControleComplet(String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(srt, (s, t) -> srt.SRT_ControleComplet(entree, entree.length, s, t));
	}

	// ---------------------------------------------------------------- STS

	public StreamSV stsLireVersion() {
		return appeler(sts, (s, t) -> sts.STS_LireVersion(s, t));
	}

	public StreamSV stsAssistance(char motifAppel, int porteeAppel, String buffer) {
		final byte[] entree = b64.decode(buffer);
		// porteeAppel passes through as an int, while motifAppel is narrowed to a byte like the
		// SSV char flags.
		return appeler(sts, (s, t) -> sts.STS_Assistance((byte) motifAppel, porteeAppel, entree, entree.length, s, t));
	}

	public StreamSV stsTarification(char motifAppel, String buffer) {
		final byte[] entree = b64.decode(buffer);
		return appeler(sts, (s, t) -> sts.STS_Tarification((byte) motifAppel, entree, entree.length, s, t));
	}

	// ---------------------------------------------------------------- GALSS

	/** Nombre de lectures de cartes du coupleur (1 PS, 2 Vitale) du lecteur, en texte décimal */
	public StreamSV lireCompteurCarte(String ressourceLecteur, int numCoupleur) {
		final IntByReference compteur = new IntByReference();
		// The lambda ignores the zone holders, so appeler leaves the buffer empty. The counter is
		// read from its own holder afterwards.
		final StreamSV str = appeler(galss, (s, t) -> galss.GALSS_LireCompteurCarte(ressourceLecteur, numCoupleur, compteur));
		// Only a zero code fills the buffer, with the counter in decimal: a counter of 42 gives
		// "42". Any other code, including ERREUR_CHARGEMENT, leaves the buffer empty.
		if (str.getError() == 0) str.setBuffer(String.valueOf(compteur.getValue()));
		return str;
	}
}
