/*
 * Processes one XML command received from the server socket. The constructor parses the message,
 * reads function/name and calls the matching private handler. That handler drives the SesamVitale
 * instance in sv, TeleservicesSV, CLM or EVP, or opens a local Swing form. Most handlers update
 * the demonFrame and progressBarFrame held by sckDemon, then reply through sckDemon.sendCommand
 * with an ExchangeMessage built by generateRequest. The reply carries the API error code, and a
 * global code of 0, or -1 when the handler threw. Reader-bound handlers first resolve resource
 * names from the canal and lecteur attributes, the daemon's reader mode and its mapPCSC. A static
 * table of API error codes makes them reload the APIs through reinitAPISesamVitale, which replaces
 * sv, and repeat the failed call once.
 */
package fr.pelneno;

import com.cegedim.clm.cryptolib.CryptoLibWrapper;

import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.gui.visualEditor.FRM_Question;
import fr.pelneno.gui.visualEditor.FRM_Question2;
import fr.pelneno.gui.visualEditor.FRM_Question3;
import fr.pelneno.gui.windowBuilder.FRM_CartesVirtuelles;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3000;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3100;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3102;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3112;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3117;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.teleservices.TeleservicesSV;
import fr.pelneno.utils.CartesVirtuelles;
import fr.pelneno.utils.CompressionZIP;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.xmlRPCServeur.CLM;
import fr.pelneno.xmlRPCServeur.EVP;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Instances are single-use: the whole dispatch runs inside the constructor, so creating one object
 * processes exactly one incoming message and sends its reply before the constructor returns.
 */
public class TraitementSV {
	static Logger logger = Logger.getLogger(TraitementSV.class);

	/**
	 * Socket connection used for every reply; its progressBarFrame, demonFrame, pingServer and
	 * monDemon (reader tables, reader mode, mapPCSC, serial number) are read or updated by almost
	 * every handler below.
	 */
	public ConnexionSocket_Demon sckDemon=null;
	/**
	 * API wrapper handed in by the caller; reinitAPISesamVitale assigns a new SesamVitale to this
	 * field, which changes only this object's reference, not the one the caller passed in.
	 */
	public SesamVitale sv=null;
	/**
	 * Passed unchanged as the version argument of ssvIdentifierTLA in fctSSV_IdentifierTLA, both
	 * on the first call and on the retry after a reset.
	 */
	private String CONST_NUM_VERSION_CDC = "SV140200";
	/**
	 * fctAccess reports modeECF 1 to the server when this value is 1 or 2, and 0 otherwise, and
	 * also passes the raw value to the three-argument sendCommand.
	 */
	private int modeECF = 0;
	private long idFonction = 0;
	private String idLecteur = "";
	
	/**
	 * Selector values for the type argument of getLecteurFromXml: CONST_LECTEUR returns the PS
	 * reader index, CONST_PCSC_VITALE the PCSC index of the Vitale reader.
	 */
	private static final int CONST_LECTEUR = 0;
	private static final int CONST_PCSC_VITALE = 1;

	/**
	 * Static, so it is built once per JVM by the first checkListeCodesErreurs call and then shared
	 * by every later instance; keys are API error codes, values are ErrorApi entries whose message
	 * is handed to FRM_CodePorteur by the card handlers.
	 */
	private static Map<Integer, ErrorApi> listeCodesErreurs = null;
	
	/**
	 * Lazy fill that only runs while the map is still null, so calling it on each check costs a
	 * single null test after the first call; four codes are registered, each with a user hint.
	 */
	private void initListeCodesErreurs() {
		if (listeCodesErreurs == null) {
			listeCodesErreurs = new HashMap<Integer, ErrorApi>();
			/* codes d'erreur entraînant une réinitialisation des API */
			listeCodesErreurs.put(4096,new ErrorApi(4096, "En cas de persistance, merci de v\u00e9rifier qu'une autre application n'utilise pas de le lecteur de carte."));
			listeCodesErreurs.put(65535,new ErrorApi(65535, "En cas de persistance, merci de v\u00e9rifier qu'une autre application n'utilise pas de le lecteur de carte."));
			listeCodesErreurs.put(61444,new ErrorApi(61444, "V\u00e9rifiez l'introduction de la carte PS. Si une carte vitale est pr\u00e9sente dans le lecteur, v\u00e9rifiez le sens de son introduction et l'\u00e9tat de la puce."));
			listeCodesErreurs.put(61460,new ErrorApi(61460, "V\u00e9rifiez l'\u00e9tat de la puce de la carte vitale ainsi que sa bonne introduction dans le lecteur de carte."));
		}
	}
	
	/**
	 * Returns the table entry for codeErreur, or null when the code is not listed, so a success
	 * code of 0 yields null and no reset. Example: a call that returns 61460 gets its entry back,
	 * which makes the caller run reinitAPISesamVitale and repeat its API call once; an unlisted
	 * code such as 65313 returns null and only the code porteur dialog may follow.
	 */
	private ErrorApi checkListeCodesErreurs(final int codeErreur) {
		initListeCodesErreurs();
		ErrorApi retVal = null;
		if (listeCodesErreurs != null) {
			retVal = listeCodesErreurs.get(codeErreur);
		}
		return retVal;
	}
	
	/**
	 * Parses message with JDOM, reads the function name under root/function/name and calls the
	 * matching handler; each handler reads its own attributes and buffer from the same root. An
	 * exception escaping here, such as a malformed document or a missing function or name element
	 * (JDOM getChild returns null), is caught below and shown only in a dialog, so no reply
	 * reaches the server in that case.
	 */
	public TraitementSV(String message, ConnexionSocket_Demon sckDemon, SesamVitale sv, int modeECF, long idFonction, String idLecteur) {
		try {
			this.sckDemon=sckDemon;
			this.sv=sv;
			this.modeECF = modeECF;
			this.idFonction = idFonction;
			this.idLecteur = idLecteur;
			StringReader sr = new StringReader(message);
			SAXBuilder sxb = new SAXBuilder();
			// aucune entité externe n'est chargée
			sxb.setEntityResolver(new EntityResolver() {
				// Returning an empty InputSource instead of null stops the SAX parser from
				// resolving the systemId by itself, so any DOCTYPE or external entity reference
				// resolves to nothing.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// The StringReader wraps the whole message, so the document must be complete and well
			// formed; a parse error goes straight to the catch at the end of the constructor.
			Document xmldoc = sxb.build(sr);
			Element root = xmldoc.getRootElement();

			// Set before dispatch, so every handler starts with an indeterminate bar; only
			// fctSSV_FormaterFichier and fctSSV_FormaterLot switch it to determinate mode with
			// explicit values.
			sckDemon.progressBarFrame.setIndeterminatedMode(true);

			// Upper-casing makes the match case-insensitive, so 'keepAlive' and 'KEEPALIVE' reach
			// the same handler; the function name used in the reply is chosen by each handler and
			// is not echoed from this value.
			String nomFonction = root.getChild("function").getChild("name").getValue().toUpperCase();

			// Fonctions utilisateurs
			if(nomFonction.equals("DISCONNECT")) fctDisconnect();	// envoi un signal de déconnection au serveur
			else if(nomFonction.equals("SHUTDOWN")) fctShutdown(); // eteint le démon
			else if(nomFonction.equals("ACCESS")) fctAccess(root); // envoi vers le serveur les infos demandées (Version, UID, etc)
			else if(nomFonction.equals("IMPULSION")) fctImpulsion(root);
			else if(nomFonction.equals("PINGON")) fctPingOn(); // appelé lorsque le serveur repond au demon. (Demon connecté au serveur)
			else if(nomFonction.equals("KEEPALIVE")) fctKeepAlive();// fonction appelé par le serveur pour savoir si le client est toujours en ligne
			else if(nomFonction.equals("MAJAPI")) fctMajAPI(root); // renvoie les versions des API SV
			else if(nomFonction.equals("SETMAJAPI")) fctSetMajAPI(root); // fix version API SV utilisé par le client
			else if(nomFonction.equals("GETMAJAPI")) fctGetMajAPI(root); // affiche les versions des API utilisées
			else if(nomFonction.equals("KILLPROGRESSBAR")) fctKillProgressBarFrame(); // Masque la Barre d'état
			else if(nomFonction.equals("VERSION")) fctGetVersion();// Renvoie la version du démon
			else if(nomFonction.equals("POSERQUESTION3")) fctPoserQuestion3(root);// Popup 3 boutons
			else if(nomFonction.equals("POSERQUESTION2")) fctPoserQuestion2(root);// Popup 2 boutons
			else if(nomFonction.equals("POSERQUESTION")) fctPoserQuestion(root);// Popup Oui-Non
			else if(nomFonction.equals("SETCARTEVIRTUELLE")) fctUtiliserCarteVirtuelle(root);// Valide une carte virtuelle
			else if(nomFonction.equals("RAZCARTEVIRTUELLE")) fctSupprimerCarteVirtuelle();// supprime la carte virtuelle
			else if(nomFonction.equals("UPDATEFILE")) fctUpdateFile(root);// mise à jour d'un fichier
			else if(nomFonction.equals("SETSESAMINIMODECAS")) fctUpdateSesamIniModeCas(root);// update du SESAM_INI_MODE_CAS
			// Fonctions SSV
			else if(nomFonction.equals("SSV_LIREDATELECTEUR")) fctSSV_LireDateLecteur(root);
			else if(nomFonction.equals("SSV_MAJDATELECTEUR")) fctSSV_MajDateLecteur(root);
			else if(nomFonction.equals("SSV_LIRECARTEPS")) fctSSV_LireCartePS(root);
			else if(nomFonction.equals("SSV_LIRECONFIG")) fctSSV_LireConfig(root);
			else if(nomFonction.equals("SSV_LIREDROITSVITALE")) fctSSV_LireDroitsVitale(root);
			else if(nomFonction.equals("SSV_CHARGERAPPLI")) fctSSV_ChargerAppli(root);
			else if(nomFonction.equals("SSV_FORMATERFACTURES")) fctSSV_FormaterFactures(root);
			else if(nomFonction.equals("SSV_SECURISERFACTURE")) fctSSV_SecuriserFacture(root);
			else if(nomFonction.equals("SSV_TRADUIREARL")) fctSSV_TraduireARL(root);
			else if(nomFonction.equals("SSV_FORMATERLOT")) fctSSV_FormaterLot(root);
			else if(nomFonction.equals("SSV_FORMATERFICHIER")) fctSSV_FormaterFichier(root);
			else if(nomFonction.equals("SSV_IDENTIFIERTLA")) fctSSV_IdentifierTLA(root);
			else if(nomFonction.equals("SSV_CHARGERDONNEESTLA")) fctSSV_ChargerDonneesTLA(root);
			else if(nomFonction.equals("SSV_DECHARGERFSETLA")) fctSSV_DechargerFSETLA(root);
			else if(nomFonction.equals("SSV_DECHARGERBENEFICIAIRES")) fctSSV_DechargerBeneficiaires(root);
			else if(nomFonction.equals("SSV_TRADUIREFSE")) fctSSV_TraduireFSE(root);
			else if(nomFonction.equals("SSV_EFFACERTLA")) fctSSV_EffacerTLA(root);
			else if(nomFonction.equals("SSV_CHARGERFACTURESPDT")) fctSSV_ChargerFacturesPdT(root);
			else if(nomFonction.equals("SSV_DECHARGERFACTURESPDT")) fctSSV_DechargerFacturesPdT(root);
			// Fonctions SRT
			else if(nomFonction.equals("SRT_LIREVERSION")) fctSRT_LireVersion(root);
			else if(nomFonction.equals("SRT_SAUVEGARDERREFERENTIEL")) fctSRT_SauvegarderReferentiel(root);
			else if(nomFonction.equals("SRT_RECHERCHERPARMOTCLE")) fctSRT_RechercherParMotCle(root);
			else if(nomFonction.equals("SRT_RECHERCHERPARFILTRE")) fctSRT_RechercherParFiltre(root);
			else if(nomFonction.equals("SRT_APPLIQUERREGLE")) fctSRT_AppliquerRegle(root);
			else if(nomFonction.equals("SRT_CONSULTERDONNEE")) fctSRT_ConsulterDonnee(root);
			else if(nomFonction.equals("SRT_CONSULTERDONNEELISTE")) fctSRT_ConsulterDonneeListe(root);
			else if(nomFonction.equals("SRT_MODIFIERDONNEE")) fctSRT_ModifierDonnee(root);
			else if(nomFonction.equals("SRT_ANNULERMODIFICATION")) fctSRT_AnnulerModification(root);
			else if(nomFonction.equals("SRT_CONTROLECOMPLET")) fctSRT_ControleComplet(root);
			else if(nomFonction.equals("_SERVEUR_RECHERCHERCODECCAM")) fct_SERVEUR_rechercherCodeCCAM(root); 
			// Fonctions STS
			else if(nomFonction.equals("STS_LIREVERSION")) fctSTS_LireVersion(root);
			else if(nomFonction.equals("STS_ASSISTANCE")) fctSTS_Assistance(root);
			else if(nomFonction.equals("STS_TARIFICATION")) fctSTS_Tarification(root);
			// Fonctions EVP
			else if(nomFonction.equals("EVP_CREATESPOTFILE")) fctEVP_createSpotFile(root);
			else if(nomFonction.equals("EVP_CREATESPOTFILEJSON")) fctEVP_createSpotFileJson(root);
			else if(nomFonction.equals("EVP_EXECUTESPARAM")) fctEVP_executeSparam(root);
			else if(nomFonction.equals("CLM_GENERICCALL")) fctCLM_genericCall(root);
			else if(nomFonction.equals("TSV_ADRI")) fctTSV_adri(root);
			else if(nomFonction.equals("TSV_IMTI")) fctTSV_imti(root);
			else if(nomFonction.equals("TSV_ADRI_HF")) fctTSV_adri_hf(root);
			else if(nomFonction.equals("TSV_IMTI_HF")) fctTSV_imti_hf(root);
			else if(nomFonction.equals("GALSS_LIRECOMPTEURCARTE")) fctGALSS_LireCompteurCarte(root);
			else {
				// An unknown name still gets a reply, carrying the upper-cased name, an empty
				// buffer and a global error of -1, so the server receives an answer for every name
				// it sends.
				logger.warn("la fonction ["+nomFonction+"] n'est pas disponible !");
				sckDemon.sendCommand(generateRequest(nomFonction, "", 0, -1));
			}
		}catch (Exception e){
			// Only the stack trace and a modal dialog report this failure; sckDemon.sendCommand is
			// not called from here.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Impossible de traiter le message re\u00e7u !","Informations", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Accepts either a plain integer in the lecteur attribute or a PCSC form such as
	 * 'PCSC@PS=2@VITALE=3'. That example gives lecteur 2 and pcscVitale 3; 'PCSC' alone gives 0
	 * and 0; a value that is neither, such as 'abc', keeps the defaults 1 and 0. Callers invoke it
	 * twice, once per type. A missing attribute makes getValue throw again inside the catch, so
	 * the caller's own catch handles it.
	 */
	private int getLecteurFromXml(final Element root, final int type) {
		int lecteur = 1;
		int pcscVitale = 0;
		try {
			lecteur = new Integer(root.getChild("function").getChild("name").getAttribute("lecteur").getValue()).intValue();
		} catch (Exception e) {
			// Integer parsing failed, so the attribute is split on '@'; only when the first token
			// is PCSC (any case) are the remaining tokens examined.
			final String[] valeurLecteur = root.getChild("function").getChild("name").getAttribute("lecteur").getValue().split("@");
			if (valeurLecteur.length > 0 && valeurLecteur[0].equalsIgnoreCase("PCSC")) {
				// The PCSC form starts both indexes at 0, so an omitted PS= or VITALE= token
				// selects index 0 for that reader.
				lecteur = 0;
				pcscVitale = 0;
				if (valeurLecteur.length > 1) {
					for (int i = 1; i<valeurLecteur.length;i++) {
						// Tokens are upper-cased before comparison, so 'ps=2' is accepted; a value
						// after PS= or VITALE= that does not parse is ignored and the previous
						// value kept, and a repeated token overrides the earlier one.
						final String valCompare = valeurLecteur[i].toUpperCase();
						if (valCompare.startsWith("PS=")) {
							try {
								lecteur = new Integer(valCompare.substring(3)).intValue();
							} catch (Exception e2) {
							}
						}else if (valCompare.startsWith("VITALE=")) {
							try {
								pcscVitale = new Integer(valCompare.substring(7)).intValue();
							} catch (Exception e2) {
							}
						}
					}
				}
			}
		}
		
		// Any type other than CONST_PCSC_VITALE, including unknown values, returns the PS reader
		// index.
		switch (type) {
			case CONST_LECTEUR: return lecteur;
			case CONST_PCSC_VITALE: return pcscVitale;
			default: return lecteur;
		}
	}

	/**
	 * generateRequest<br>
	 * @param functionName String <br>
	 * @param buffer <br>
	 * @param erreurAPI <br>
	 * @param erreurGlobale <br>
	 * @return ExchangeMessage
	 */
	private ExchangeMessage generateRequest(String functionName, String buffer, int erreurAPI, int erreurGlobale) {
		// Wraps buffer in a single buffer element and converts both error codes to decimal
		// strings. Example: ('keepAlive', '', 0, 0) gives buffer '<buffer></buffer>' with
		// erreurApi '0' and erreurglobale '0'. Handlers put the StreamSV error in erreurAPI and
		// use erreurGlobale 0 for success or -1 for a caught exception; the CLM and EVP handlers
		// carry their own code in erreurGlobale instead.
		ExchangeMessage message = new ExchangeMessage();
		message.setNomFonction(functionName);
		// buffer is concatenated without escaping, so callers pass content that is already Base64
		// or already built as XML fragments.
		message.setBuffer("<buffer>"+buffer+"</buffer>");
		message.setErreurApi(new Integer(erreurAPI).toString());
		message.setErreurglobale(new Integer(erreurGlobale).toString());
		return message;
	}

	/**
	 * generateRequest<br>
	 * @param functionName String <br>
	 * @param buffer String[] <br>
	 * @param erreurAPI int <br>
	 * @param erreurGlobale int <br>
	 * @return ExchangeMessage
	 */
	private ExchangeMessage generateRequest(String functionName, String[] buffer	, int erreurAPI, int erreurGlobale) {
		// Array variant used by fctSRT_ConsulterDonneeListe: one buffer element per entry, in
		// array order, so {'A','B'} gives '<buffer>A</buffer><buffer>B</buffer>' and an empty
		// array gives an empty string; 5000 is only the initial capacity of the StringBuffer.
		ExchangeMessage message = new ExchangeMessage();
		message.setNomFonction(functionName);
		message.setErreurApi(new Integer(erreurAPI).toString());
		message.setErreurglobale(new Integer(erreurGlobale).toString());
		StringBuffer out = new StringBuffer(5000);
		// A null array throws NullPointerException here; the only caller passes an array sized
		// from a non-empty list.
		for (int i=0;i<buffer.length;i++){
			out.append("<buffer>"+buffer[i]+"</buffer>");
		}
		message.setBuffer(out.toString());
		return message;
	}

	/**
	 * Replaces a local file with content sent by the server. FICHIER holds Base64 text of zipped
	 * data, and DESTINATION a path whose placeholders are replaced for the current OS. The
	 * unzipped bytes overwrite that path, then the SSV layer is reinitialised and an empty success
	 * reply sent. Any failure hides the bar and replies with -1.
	 */
	private void fctUpdateFile(Element root) {
		try {
			// The bar is shown only when showPbar is set, but it is hidden on both the success and
			// failure paths.
			if (this.sckDemon.showPbar) this.sckDemon.progressBarFrame.setVisible(true);
			this.sckDemon.progressBarFrame.setInfos("Mise \u00e0 jour des tables...");
			this.sckDemon.progressBarFrame.setIco(4);
			Base64 b64 = new Base64();
			Utilitaires util = new Utilitaires();
			CompressionZIP zip = new CompressionZIP();
			logger.info("Execution de la fonction : UpdateFile");
			this.sckDemon.demonFrame.setFonctionExecutee("UpdateFile");

			Element buf = root.getChild("function").getChild("buffer");
			String fichierSourceStr = buf.getChild("FICHIER").getValue();
			// TAILLE must be present and parse as an integer, otherwise the exception leads to the
			// -1 reply before anything is written.
			int taille = new Integer(buf.getChild("TAILLE").getValue()).intValue();
			String destination = buf.getChild("DESTINATION").getValue();

			util.lireSesamIni();

			String temp = destination;
			// getOSType 1 replaces the Windows folder and API placeholders, 2 replaces the API
			// placeholders only, and any other value leaves DESTINATION as received. Example with
			// type 1: '#SSV#' followed by a file name has #SSV# replaced by
			// Utilitaires.WIN_API_SSV.
			switch (util.getOSType()) {
				case 1: // Windows
					temp = temp.replace("#PROGRAMFILES#", Utilitaires.WIN_PROGRAMFILES);
					temp = temp.replace("#WINDOWS#", Utilitaires.WIN_WINDIR);
					temp = temp.replace("#SYSTEM32#", Utilitaires.WIN_SYSTEM32);

					temp = temp.replace("#SSV#", Utilitaires.WIN_API_SSV);
					temp = temp.replace("#SRT#", Utilitaires.WIN_API_SRT);
					temp = temp.replace("#STS#", Utilitaires.WIN_API_STS);
					temp = temp.replace("#ADM#", Utilitaires.WIN_API_ADM);
					break;
				case 2: // Mac OS X
					temp = temp.replace("#SSV#", Utilitaires.MAC_API_SSV);
					temp = temp.replace("#SRT#", Utilitaires.MAC_API_SRT);
					temp = temp.replace("#STS#", Utilitaires.MAC_API_SRT);
					temp = temp.replace("#ADM#", Utilitaires.MAC_API_SRT);
					break;
			}

			String fileNameDestination = temp;
			
			// Base64 decoding comes first, then unzipping; an exception from either step is raised
			// before the destination is opened, so the existing file is left in place.
			byte[] fichierSource = zip.unzipDataFromBytes(b64.decode(fichierSourceStr));

			// FileOutputStream truncates an existing file on opening; the finally block closes the
			// stream even if a write fails, and that failure then reaches the catch and the -1
			// reply.
			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fileNameDestination));
			try {
				for (int i=0; i<fichierSource.length; i++) fos.write(fichierSource[i]);
				fos.flush();
			} finally {
				fos.close();
			}
			
			// Runs only after the stream has been flushed and closed, so the file is complete on
			// disk before the SSV layer is reinitialised.
			sv.reinitSSV();
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("UpdateFile", "", 0, 0));
			this.sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("UpdateFile", "", 0, -1));
			e.printStackTrace();
		}
	}

	/**
	 * Replies first, then raises the shutdown flags on the socket and on the daemon, so the reply
	 * is sent before either flag is set.
	 */
	private void fctDisconnect() {
		// Serveur demande la déconnection du client
		logger.info("Execution de la fonction : DISCONNECT");
		sckDemon.sendCommand(generateRequest("disconnect", "", 0, 0));
		sckDemon.demonFrame.setErreur(0);
		sckDemon.setShutdown(true);
		sckDemon.monDemon.setShutdown(true);
	}

	/**
	 * Ends the JVM immediately with status 0 and sends no reply; nothing else in this class runs
	 * afterwards.
	 */
	private void fctShutdown(){
		logger.info("Execution de la fonction : SHUTDOWN");
		System.exit(0);
	}

	/**
	 * Hides the bar only when it exists, then confirms with an empty success reply and clears the
	 * error shown in demonFrame.
	 */
	private void fctKillProgressBarFrame(){
		if (sckDemon.progressBarFrame != null) this.sckDemon.progressBarFrame.setVisible(false);
		this.sckDemon.sendCommand(generateRequest("killProgressBar", "", 0, 0));
		this.sckDemon.demonFrame.setErreur(0);
	}

	/**
	 * The timestamp uses full day and month names in the JVM default locale and goes only to the
	 * log; the reply is an empty success.
	 */
	private void fctKeepAlive() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy HH:mm:ss");
		logger.info("Execution de la fonction : Keep_Alive "+sdf.format(new Date()));
		sckDemon.sendCommand(generateRequest("keepAlive", "", 0, 0));
		sckDemon.demonFrame.setErreur(0);
	}

	/**
	 * Sets the ping status to 2 and echoes the id found under function/buffer/id. There is no try
	 * here, so a missing id element throws NullPointerException into the constructor's catch,
	 * which shows a dialog and sends no reply.
	 */
	private void fctImpulsion(Element root) {
		logger.info("Execution de la fonction : IMPULSION");
		sckDemon.pingServer.setStatut(2);
		sckDemon.demonFrame.setFonctionExecutee("Impulsion");
		sckDemon.sendCommand(generateRequest("impulsion", "<id>"+root.getChild("function").getChild("buffer").getChild("id").getValue()+"</id>", 0, 0));
		sckDemon.demonFrame.setErreur(0);
	}

	/**
	 * Sets the ping status to 1 and sends no reply to the server.
	 */
	private void fctPingOn(){
		logger.info("Execution de la fonction : PING-ON");
		sckDemon.pingServer.setStatut(1);
	}

	/**
	 * Shows the three-button form and polls every 500 ms until it is hidden, which holds this
	 * thread, and so the constructor, until the user answers; the form receives root and sckDemon,
	 * and this method sends nothing itself.
	 */
	private void fctPoserQuestion3(Element root){
		logger.info("Execution de la fonction : POSER_QUESTION3");
		sckDemon.demonFrame.setFonctionExecutee("POSERQUESTION3");
		FRM_Question3 frmQuestion = new FRM_Question3(root, this.sckDemon);
		frmQuestion.setVisible(true);
		// Interruptions of the sleep are swallowed, so only the form becoming invisible ends the
		// loop.
		while (frmQuestion.isVisible()){
			try {Thread.sleep(500);} catch (Exception e){}
		}
	}

	/**
	 * Two-button variant with the same blocking 500 ms poll; this method sends no reply of its
	 * own.
	 */
	private void fctPoserQuestion2(Element root){
		logger.info("Execution de la fonction : POSER_QUESTION");
		sckDemon.demonFrame.setFonctionExecutee("POSERQUESTION2");
		FRM_Question2 frmQuestion = new FRM_Question2(root, this.sckDemon);
		frmQuestion.setVisible(true);
		while (frmQuestion.isVisible()){
			try {Thread.sleep(500);} catch (Exception e){}
		}
	}

	/**
	 * Yes-No variant with the same blocking 500 ms poll; this method sends no reply of its own.
	 */
	private void fctPoserQuestion(Element root){
		logger.info("Execution de la fonction : POSER_QUESTION2");
		sckDemon.demonFrame.setFonctionExecutee("POSERQUESTION");
		FRM_Question frmQuestion = new FRM_Question(root, this.sckDemon);
		frmQuestion.setVisible(true);
		while (frmQuestion.isVisible()){
			try {Thread.sleep(500);} catch (Exception e){}
		}
	}

	/**
	 * Validates a virtual card only when noCarte is non-empty and typeCarte parses to 0 or more;
	 * otherwise rep stays 0 and the reply buffer is '0'. Example: typeCarte 'x' leaves -1, so no
	 * validation runs even with a card number present.
	 */
	private void fctUtiliserCarteVirtuelle(Element root){
		logger.info("Execution de la fonction : UTILISER_CARTE_VIRTUELLE");
		sckDemon.demonFrame.setFonctionExecutee("UTILISER_CARTE_VIRTUELLE");
		Element buf = root.getChild("function").getChild("buffer");
		String noCarte = "";
		int typeCarte = -1;
		// Missing elements or bad numbers are swallowed individually, so each value falls back to
		// its default rather than failing the request.
		try {noCarte = buf.getChild("noCarte").getValue();} catch (Exception e) {}
		try {typeCarte = new Integer(buf.getChild("typeCarte").getValue()).intValue();} catch (Exception e) {}
		int rep = 0;
		if (noCarte.length()>0 && typeCarte>-1){
			CartesVirtuelles cv = new CartesVirtuelles(sv.getSocle());
			rep = cv.valideCarte(noCarte, typeCarte);
		}
		this.sckDemon.sendCommand(generateRequest("setCarteVirtuelle", rep+"", 0, 0));
		this.sckDemon.demonFrame.setErreur(0);
	}

	/**
	 * modeCAS defaults to true: only a value that parses to 0 turns it off, and a missing or
	 * non-numeric modeCAS element keeps true. The integer returned by update_sesam_ini_modeCAS
	 * becomes the reply buffer.
	 */
	private void fctUpdateSesamIniModeCas(Element root){
		logger.info("Execution de la fonction : SESAM_INI MODE CAS");
		sckDemon.demonFrame.setFonctionExecutee("SESAM_INI_MODE_CAS");
		Element buf = root.getChild("function").getChild("buffer");
		boolean modeCAS = true;
		try{
			int val = new Integer(buf.getChild("modeCAS").getValue()).intValue();
			if (val==0) modeCAS=false;
		}catch (Exception e){}
		CartesVirtuelles cv = new CartesVirtuelles(sv.getSocle());
		// A CartesVirtuelles helper is created for the current socle of sv on each call; there is
		// no try here, so an exception reaches the constructor's catch.
		int rep = cv.update_sesam_ini_modeCAS(modeCAS);
		this.sckDemon.sendCommand(generateRequest("setSesamIniModeCAS", rep+"", 0, 0));
		this.sckDemon.demonFrame.setErreur(0);
	}

	/**
	 * Resets the sesam ini through CartesVirtuelles and replies with the integer it returns as the
	 * buffer, with both error codes at 0.
	 */
	private void fctSupprimerCarteVirtuelle(){
		logger.info("Execution de la fonction : SUPPRIMER_CARTE_VIRTUELLE");
		sckDemon.demonFrame.setFonctionExecutee("SUPPRIMER_CARTE_VIRTUELLE");
		CartesVirtuelles cv = new CartesVirtuelles(sv.getSocle());
		int rep = cv.reinitSesam_ini();
		this.sckDemon.sendCommand(generateRequest("razCarteVirtuelle", rep+"", 0, 0));
		this.sckDemon.demonFrame.setErreur(0);
	}

	/**
	 * Handshake reply: stores the server's RSA public key when present, records the socle in
	 * socle.properties, and returns ECF mode, serial number, SSV configuration and daemon version.
	 * The configuration is read before any reload below, so ssvinfo and the API error in the reply
	 * come from the instance in use on entry.
	 */
	private void fctAccess(Element root) {
		logger.info("Execution de la fonction : ACCESS");
		sckDemon.demonFrame.setFonctionExecutee("ACCESS");
		Utilitaires util = new Utilitaires();
		// JDOM getChild returns null for an absent element, so both publicKey and socle are
		// optional; a missing buffer element, however, throws into the constructor's catch.
		Element publicKeyNode = root.getChild("function").getChild("buffer").getChild("publicKey");
		Element socleApiNode = root.getChild("function").getChild("buffer").getChild("socle");
		Base64 b64 = new Base64();
		if (publicKeyNode != null) {
			byte[] publicKey = b64.decode(publicKeyNode.getValue());
			// An empty decoded key is ignored, so a key set by an earlier ACCESS stays in place.
			if (publicKey.length > 0) sckDemon.setRSAPublicKey(publicKey);
		}
		StreamSV str = this.sv.ssvLireConfiguration();
		/* si mode ECF actif alors renvoi du mode */
		int modeECFtrouve = 0;
		// Any other modeECF value, including 0, is reported as 0.
		if (modeECF == 1 || modeECF == 2) modeECFtrouve = 1;
		/* enregistrement du socle reçu */
		if (socleApiNode != null) {
			final String socleApi = socleApiNode.getValue();
			logger.info("Serveur JFSE avec socle API SV : "+socleApi);
			OutputStream out = null;
			try {
				Properties props = new Properties();
				props.setProperty("socle", socleApi);
				// Written as a properties file named socle.properties in the working directory; a
				// write failure is only logged and the handshake continues.
				out = new FileOutputStream( new File("socle.properties") );
				props.store(out, "");			
				if (out!=null){
					try{
						out.close();
						out=null;
					}catch(Exception e){}
				}
			}catch (Exception e){
				logger.error("Impossible de modifier le fichier socle.properties",e);
				if (out!=null){
					try{out.close();}catch(Exception e1){}
				}
			}
			/* reset si les socles diffèrent */
			if (sv != null) {
				// A socle different from the one sv uses closes and reloads the APIs; an equal
				// value leaves sv untouched.
				if (!sv.getSocle().equals(socleApi)) {
					/* on va tuer les processus et réinitialiser les com */
					reinitAPISesamVitale();
				}
			}
		}
		// serialnumber is XML-escaped through xmlFormat, while the configuration buffer is
		// inserted as returned by the API.
		final String outputBuf = "<modeECF>"+modeECFtrouve+"</modeECF>"+
				"<serialnumber>"+util.xmlFormat(this.sckDemon.monDemon.getSerialNumber())+"</serialnumber>"+
				"<ssvinfo>"+str.getBuffer()+"</ssvinfo>"+
				"<version>"+DemonMain.CONST_DAEMON_VERSION+"</version>";
		// Uses the three-argument sendCommand with true and modeECF, unlike every other handler in
		// this class.
		this.sckDemon.sendCommand(generateRequest("access", outputBuf, str.getError(), 0), true, modeECF);
	}

	/**
	 * Reads SSV configuration and SRT and STS versions and returns the three buffers in one record
	 * element.
	 */
	private void fctMajAPI(Element root) {
		logger.info("Execution de la fonction : majAPI");
		sckDemon.demonFrame.setFonctionExecutee("majAPI");
		StreamSV ssvConfig = sv.ssvLireConfiguration();
		StreamSV srtConfig = sv.srtLireVersion();
		StreamSV stsConfig = sv.stsLireVersion();

		int codeErreur=0;
		// The checks run STS, SRT, SSV and each nonzero code overwrites the previous one, so SSV
		// wins: STS 5 with SSV 7 reports 7, STS 5 alone reports 5, all zero reports 0.
		if (stsConfig.getError()!=0) codeErreur=stsConfig.getError();
		if (srtConfig.getError()!=0) codeErreur=srtConfig.getError();
		if (ssvConfig.getError()!=0) codeErreur=ssvConfig.getError();

		this.sckDemon.sendCommand(generateRequest("majAPI", "<record><ssv>"+ssvConfig.getBuffer()+"</ssv>"+
				"<srt>"+srtConfig.getBuffer()+"</srt>"+
				"<sts>"+stsConfig.getBuffer()+"</sts>"+
				"</record>", codeErreur,0));
		sckDemon.demonFrame.setErreur(codeErreur);
	}

	/**
	 * Both values must parse as integers under buffer/record; any failure replies with global
	 * error -1.
	 */
	private void fctSetMajAPI(Element root) {
		logger.info("Execution de la fonction : setMajAPI");
		sckDemon.demonFrame.setFonctionExecutee("setMajAPI");
		int erreurGlobale = 0;
		try{
			// modeSV140 is assigned before versionBibliothequeSRT is parsed, so a bad second value
			// still leaves the first one changed while the reply reports -1.
			sv.modeSV140 = new Integer(root.getChild("function").getChild("buffer").getChild("record").getChild("modeSV140").getValue()).intValue();
			sv.versionBibliothequeSRT = new Integer(root.getChild("function").getChild("buffer").getChild("record").getChild("versionBibliothequeSRT").getValue()).intValue();
			sckDemon.demonFrame.setErreur(0);
		} catch (Exception e){
			erreurGlobale = -1;
		}

		this.sckDemon.sendCommand(generateRequest("setMajAPI", "", 0, erreurGlobale));
	}

	private void fctGetMajAPI(Element root){
		logger.info("Execution de la fonction : getMajAPI");
		sckDemon.demonFrame.setFonctionExecutee("getMajAPI");
		// Reports the two values currently held by sv, as set by SETMAJAPI or by sv itself, inside
		// one record element.
		sckDemon.sendCommand(generateRequest("getMajAPI", "<record><modeSV140>"+sv.modeSV140+"</modeSV140>" +
				"<versionBibliothequeSRT>"+sv.versionBibliothequeSRT+"</versionBibliothequeSRT>" +
				"</record>", 0, 0));
		sckDemon.demonFrame.setErreur(0);
	}

	private void fctSSV_LireConfig(Element root) {
		logger.info("Execution de la fonction : SSV_LireConfig");
		// Unlike fctAccess and fctMajAPI, this handler calls reinitSSV before reading the
		// configuration.
		this.sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_LireConfig");
		StreamSV str = this.sv.ssvLireConfiguration();
		// The information window opens only when DemonMain.afficherGroupesInformationsSSV is set,
		// and it opens before the reply is sent.
		if (DemonMain.afficherGroupesInformationsSSV) new FRM_GroupesInformations("SSV_LireConfig (sortie)", str);
		this.sckDemon.sendCommand(generateRequest("SSV_LireConfig", str.getBuffer(), str.getError(), 0));
		this.sckDemon.demonFrame.setErreur(str.getError());
	}

	private void fctSRT_LireVersion(Element root) {
		logger.info("Execution de la fonction : SRT_LireVersion");
		sckDemon.demonFrame.setFonctionExecutee("SRT_LireVersion");
		// The SRT library is terminated and reinitialised with the sesam ini path before each SRT
		// operation in this class, so every SRT request starts from a new initialisation.
		this.sv.srtTermLIB();
		this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
		StreamSV str = this.sv.srtLireVersion();
		if (DemonMain.afficherGroupesInformationsSRT) new FRM_GroupesInformations("SRT_LireVersion (sortie)", str);
		this.sckDemon.sendCommand(generateRequest("SRT_LireVersion", str.getBuffer(), str.getError(), 0));
		this.sckDemon.demonFrame.setErreur(str.getError());
	}

	private void fctSTS_LireVersion(Element root) {
		logger.info("Execution de la fonction : STS_LireVersion");
		sckDemon.demonFrame.setFonctionExecutee("STS_LireVersion");
		// No STS termination or initialisation is done before reading the version, unlike the SRT
		// handlers.
		StreamSV str = this.sv.stsLireVersion();
		if (DemonMain.afficherGroupesInformationsSTS) new FRM_GroupesInformations("STS_LireVersion (sortie)", str);
		this.sckDemon.sendCommand(generateRequest("STS_LireVersion", str.getBuffer(), str.getError(), 0));


		this.sckDemon.demonFrame.setErreur(str.getError());
	}

	private void fctGetVersion(){
		logger.info("Execution de la fonction : getVersion()");
		sckDemon.demonFrame.setFonctionExecutee("getVersion");
		// The try guards only the reply and setErreur; if they throw, a second sendCommand reports
		// -1 with an empty buffer.
		try{
			this.sckDemon.sendCommand(generateRequest("getVersion", "<record><versionDemon>"+DemonMain.CONST_DAEMON_VERSION+"</versionDemon></record>", 0, 0));
			this.sckDemon.demonFrame.setErreur(0);
		}catch (Exception e){
			this.sckDemon.sendCommand(generateRequest("getVersion", "", 0, -1));
		}
	}

	/**
	 * fctSSV_LireDateLecteur<br>
	 * Renvoie la date du lecteur SV <br>
	 * @param root racine du document XML reçu <br>
	 */
	private void fctSSV_LireDateLecteur(Element root) {
		// Resolves the reader resources, reads the reader date and time and returns it inside
		// record/dateHeure. A first error listed in listeCodesErreurs makes it reload the APIs and
		// read once more; the second result is reported as is.
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_LireDateLecteur");
		this.sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_LireDateLecteur");
		try {
			// canal is required: a missing attribute or a non-integer value throws and the catch
			// replies with -1.
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			// Defaults come from the daemon's tables indexed [canal][lecteur]; an index outside
			// those arrays throws before any override below and ends in the -1 reply.
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			// Mode 0 overrides only for canal 0 with lecteur above 0 present in mapPCSC: PS from
			// mapPCSC[lecteur], Vitale reader from mapPCSC[pcscVitale]. Example:
			// 'PCSC@PS=2@VITALE=3' on canal 0 takes mapPCSC.get(2) and mapPCSC.get(3). Mode 1
			// clears both names, mode 2 asks monDemon for them; other modes keep the table values.
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}
			// Only the Vitale reader resource is given to the API for this read.
			StreamSV str = this.sv.ssvLireDateHeure(ressourceLecteur);
			/* reinit SV si erreur liée corrigée sur initLib */
			ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
			// reinitAPISesamVitale replaces sv, so the repeated call below runs on the new
			// instance; only one retry is made whatever its result.
			if (errorApiChecked != null) {
				this.reinitAPISesamVitale();
				//on relance la fonction
				str = this.sv.ssvLireDateHeure(ressourceLecteur);
			}
			// The API output is wrapped as-is inside record/dateHeure, and the API error travels
			// in erreurAPI with a global error of 0.
			this.sckDemon.sendCommand(generateRequest("SSV_LireDateLecteur", "<record><dateHeure>"+str.getBuffer()+"</dateHeure></record>", str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("SSV_LireDateLecteur", "", 0, -1));
		}
	}

	/**
	 * fctSSV_MajDateLecteur<br>
	 * Mise à jour de la date du lecteur <br>
	 * @param root racine du document XML reçu <br>
	 */
	private void fctSSV_MajDateLecteur(Element root) {
		// Same reader resolution as fctSSV_LireDateLecteur, then writes the requested date to the
		// reader; there is no reset-and-retry step and the reply buffer is empty.
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_MajDateLecteur");
		this.sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_MajDateLecteur");
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);

			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}

			// A missing record or dateHeure element throws and leads to the -1 reply; the value is
			// passed to ssvMajDateLecteur unchanged.
			String dateHeure = root.getChild("function").getChild("buffer").getChild("record").getChild("dateHeure").getValue();
			StreamSV str = this.sv.ssvMajDateLecteur(ressourceLecteur, dateHeure);
			this.sckDemon.sendCommand(generateRequest("SSV_MajDateLecteur", "", str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("SSV_MajDateLecteur", "", 0, -1));
		}
	}

	/**
	 * fctSSV_LireCartePS<br>
	 * Va récupérer les données de la carte PS via le lecteur <br>
	 * @param root racine du document XML reçu <br>
	 */
	private void fctSSV_LireCartePS(Element root) {
		// Reads the PS card. Besides the usual names it builds ressourcePSCryptolib, used only
		// when forceCodeEcran is '1' so CryptoLibWrapper collects the PIN. A listed error gets one
		// retry after a reload. A 65313 result opens FRM_CodePorteur so the user can type the code
		// porteur for one more try. Unlike most card handlers it does not call reinitSSV first.
		int canal, lecteur;
		String ressourcePS, ressourceLecteur, ressourcePSCryptolib="";
		logger.info("Execution de la fonction : SSV_LireCartePS");
		sckDemon.demonFrame.setFonctionExecutee("SSV_LireCartePS");
		if (sckDemon.showPbar) sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("Lecture de la carte PS en cours...");
		sckDemon.progressBarFrame.setIco(1);
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			// The CryptoLib name prefixes the table's PS resource: a resource 'X' becomes 'PSS
			// Reader on X'; the mapPCSC and mode 2 branches replace it with a bare name.
			ressourcePSCryptolib = "PSS Reader on "+this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
							ressourcePSCryptolib = this.sckDemon.monDemon.mapPCSC.get(lecteur);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
				ressourcePSCryptolib = "";
				// Mode 1 also forces canal and lecteur to 0, which sends the request through the
				// configuration lookup below.
				canal = 0;
				lecteur = 0;
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
				ressourcePSCryptolib = this.sckDemon.monDemon.getRessourceLecteurCPS(true, true);
			}
			//Vérifie si c'est un téléservice
			if (canal==0 && lecteur==0) {
				// With canal 0 and lecteur 0 the name comes from group 67 of the SSV
				// configuration: the first entry's NomLecteurPCSC, replaced by any later entry
				// with TypeCarte '2', the last one winning. Example: [type '1' reader A, type '2'
				// reader B] gives B; [type '1' A, type '1' C] gives A. A configuration error
				// leaves the name empty.
				ressourcePSCryptolib="";
				// récupération du lecteur physique pour la saisie du code
				final StreamSV str = sv.ssvLireConfiguration();
				if (str.getError() == 0) {
					final Base64 b64 = new Base64();
					final DecodageAPI decApi = new DecodageAPI();
					final ObjGrpInfo groupes = decApi.decodeBufferComplet(b64.decode(str.getBuffer()));
					final ObjGrpInfo objetGrp67 = groupes.getFromType(67);
					for (int i=0;i<objetGrp67.size();i++){
						final GRP_0067 grp0067 = (GRP_0067)objetGrp67.elementAt(i);										
						final String typeCarte = grp0067.TypeCarte;
						if (i==0 || typeCarte.equals("2")){
							ressourcePSCryptolib = grp0067.NomLecteurPCSC;
						}
					}
				}
			}
			// JDOM getAttributeValue returns null for an absent attribute, so CodePorteurPS is
			// required: without it the NULL test throws and the -1 reply is sent; the literal
			// 'NULL' in any case means an empty code.
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			final String forceCodeEcran = root.getChild("function").getChild("name").getAttributeValue("forceCodeEcran");
			//code porteur vide si NULL
			if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS="";
			//reset de la connexion
			final String reinitCodePorteur = root.getChild("function").getChild("name").getAttributeValue("reinitCodePorteurPS");
			// Only the exact value '1' forces the reload before the card is read; absent or other
			// values skip it.
			if (reinitCodePorteur != null) {
				if (reinitCodePorteur.equals("1")) {
					reinitAPISesamVitale();
				}
			}
			boolean erreurCryptolibPin = false;
			// The CryptoLib PIN replaces the code only when it has exactly four characters; any
			// other length keeps the code from the request. If CryptoLib throws, the card is not
			// read and the reply carries 61447 with an empty StreamSV buffer.
			if (forceCodeEcran!=null){
				if (forceCodeEcran.equals("1")){
					try{
						CryptoLibWrapper.setResource(ressourcePSCryptolib);
						final String pin = CryptoLibWrapper.getPin();
						if (pin.length()==4) codePorteurPS = pin;
					}catch (Exception e) {
						logger.error("Erreur sur la fonction de gestion du code pin",e);
						erreurCryptolibPin = true;
					}
				}
			}
			StreamSV str = new StreamSV();
			if (!erreurCryptolibPin) {
				str = this.sv.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS);
				if (str.getError()!=0)	logger.error("Erreur API fctSSV_LireCartePS : "+str.getError());
				/* reinit SV si erreur liée corrigée sur initLib */
				ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
				// Listed codes trigger one reload and one repeated read; errorApiChecked keeps the
				// entry from the first call, or null, and is later handed to the dialog.
				if (errorApiChecked != null) {
					this.reinitAPISesamVitale();
					//on relance la fonction
					str = this.sv.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS);
				}			
				//gestion du code porteur de la carte
				if (str.getError()==65313){
					// 65313 is checked after the reset retry, so it applies to whichever call ran
					// last. Cancelling the dialog keeps the 65313 result, which is then sent;
					// confirming reads the card once more with the typed code.
					if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
					final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,errorApiChecked);
					frm.setVisible(true);				
					final boolean cancelCertif = frm.getCancel();
					if (!cancelCertif){
						codePorteurPS = frm.getCodePorteur();
						str = this.sv.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS);
					}
					frm.dispose();
				}
			}else {
				str.setError(61447); //F007 - code non valide
			}
			
			// The bar is hidden while the information window is open, shown again afterwards, then
			// hidden for good just before the reply.
			if (DemonMain.afficherGroupesInformationsSSV) {
				this.sckDemon.progressBarFrame.setVisible(false);
				new FRM_GroupesInformations("SSV_LireCartePS (sortie)", str);
				this.sckDemon.progressBarFrame.setVisible(true);
			}			
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_LireCartePS", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			logger.error("Erreur d'execution de la fonction fctSSV_LireCartePS",e);
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_LireCartePS", "", 0, -1));
		}
	}

	/**
	 * Reads Vitale card rights, either by the normal call or by the MICA call, which also takes
	 * ressourceVitale[canal][lecteur]. Both paths share the reload retry for listed codes and the
	 * code porteur dialog on 65313. When DemonMain.cartesVirtuelles is set, the user first picks a
	 * virtual card, which is validated; on a null selection the sesam ini is reset instead.
	 */
	private void fctSSV_LireDroitsVitale(Element root) {
		int canal, lecteur;
		String ressourcePS, ressourceLecteur, ressourcePSCryptolib;
		logger.info("Execution de la fonction : SSV_LireDroitsVitale");
		this.sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_LireDroitsVitale");
		if (sckDemon.showPbar) sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("Lecture de la carte vitale en cours...");
		sckDemon.progressBarFrame.setIco(2);
		//Carte virtuelle
		String selectedVCard = null;
		// This virtual card step runs before the try, so an exception in it escapes to the
		// constructor's catch and no -1 reply is sent.
		if (DemonMain.cartesVirtuelles){
			final FRM_CartesVirtuelles frmCV = new FRM_CartesVirtuelles();
			frmCV.initialize();
			frmCV.setVisible(true);
			selectedVCard = frmCV.getSelectedVCard();
			final CartesVirtuelles cvToolBox = new CartesVirtuelles(this.sv.getSocle());
			if (selectedVCard==null){
				//annulation d'utilisation de carte virtuelle
				cvToolBox.reinitSesam_ini();
			}else {
				//valide la carte virtuelle
				cvToolBox.valideCarte(selectedVCard, "1");
			}
		}
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);

			// Resolution is identical to fctSSV_LireCartePS, including the 'PSS Reader on ' prefix
			// for the CryptoLib name and the mode 1 reset of canal and lecteur to 0.
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			ressourcePSCryptolib = "PSS Reader on "+this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
							ressourcePSCryptolib = this.sckDemon.monDemon.mapPCSC.get(lecteur);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
				ressourcePSCryptolib = "";
				canal = 0;
				lecteur = 0;
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
				ressourcePSCryptolib = this.sckDemon.monDemon.getRessourceLecteurCPS(true, true);
			}
			//Vérifie si c'est un téléservice
			if (canal==0 && lecteur==0) {
				// Same group 67 lookup as in fctSSV_LireCartePS: first entry's PCSC name, then the
				// last entry whose TypeCarte is '2'.
				ressourcePSCryptolib="";
				// récupération du lecteur physique pour la saisie du code
				final StreamSV str = sv.ssvLireConfiguration();
				if (str.getError() == 0) {
					final Base64 b64 = new Base64();
					final DecodageAPI decApi = new DecodageAPI();
					final ObjGrpInfo groupes = decApi.decodeBufferComplet(b64.decode(str.getBuffer()));
					final ObjGrpInfo objetGrp67 = groupes.getFromType(67);
					for (int i=0;i<objetGrp67.size();i++){
						final GRP_0067 grp0067 = (GRP_0067)objetGrp67.elementAt(i);										
						final String typeCarte = grp0067.TypeCarte;
						if (i==0 || typeCarte.equals("2")){
							ressourcePSCryptolib = grp0067.NomLecteurPCSC;
						}
					}
				}
			}

			// CodePorteurPS is required as in the other card handlers; DateConsultation is passed
			// through as read and is null when the attribute is absent.
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			String dateConsultation = root.getChild("function").getChild("name").getAttributeValue("DateConsultation");
			final String forceCodeEcran = root.getChild("function").getChild("name").getAttributeValue("forceCodeEcran");
			if (codePorteurPS.equalsIgnoreCase("NULL")) { //code porteur vide si NULL
				codePorteurPS = "";
			}
			// Unlike fctSSV_LireCartePS, a CryptoLib failure here is only logged and the read
			// continues with the code from the request.
			if (forceCodeEcran!=null){
				if (forceCodeEcran.equals("1")){
					try{
						CryptoLibWrapper.setResource(ressourcePSCryptolib);
						final String pin = CryptoLibWrapper.getPin();
						if (pin.length()==4) codePorteurPS = pin;
					}catch (Exception e) {
						logger.error("Erreur sur la fonction de gestion du code pin",e);
					}
				}
			}

			// MICA needs all of: Mica '1', DemonMain.useMica, reader mode 0, canal other than 0
			// and cartesVirtuelles off. Example: Mica '1' on canal 1 in mode 0 with useMica on and
			// no virtual cards takes the MICA path; the same request on canal 0 reads normally.
			boolean activeMicaFlag = false;
			if (root.getChild("function").getChild("name").getAttribute("Mica")!=null){
				if (root.getChild("function").getChild("name").getAttributeValue("Mica").equals("1")) activeMicaFlag=true;
			}
			if (!DemonMain.useMica) activeMicaFlag = false;	//MICA désactivé
			if (this.sckDemon.monDemon.getModeLecteur()!=0) activeMicaFlag = false; //Le mode MICA ne s'active qu'en mode lecteur 0
			else if (canal==0) activeMicaFlag = false; //Pas de mica en teleservice
			else if (DemonMain.cartesVirtuelles) activeMicaFlag = false;	//Pas de MICA avec carte virtuelle
			// Exactly one of the two branches below assigns str, so it is non-null when the reply
			// is built.
			StreamSV str = null;
			if (!activeMicaFlag) {
				//Lecture normale
				str = this.sv.ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);
				/* reinit SV si erreur liée corrigée sur initLib */
				ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
				if (errorApiChecked != null) {
					this.reinitAPISesamVitale();
					//on relance la fonction
					str = this.sv.ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);
				}	
				//gestion du code porteur de la carte
				if (str.getError()==65313){
					if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
					final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,errorApiChecked);
					frm.setVisible(true);				
					final boolean cancelCertif = frm.getCancel();
					if (!cancelCertif){
						codePorteurPS = frm.getCodePorteur();
						str = this.sv.ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);
					}
					frm.dispose();
				}
			}else {
				//Lecture MICA
				str = this.sv.ssvLireDroitsVitaleMica(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation, this.sckDemon.monDemon.ressourceVitale[canal][lecteur]);
				// reinit SV si erreur liée corrigée sur initLib
				ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
				// The MICA retry passes the same ressourceVitale entry; canal and lecteur are
				// those resolved above, and mode 0 is the only mode reaching this branch.
				if (errorApiChecked != null) {
					this.reinitAPISesamVitale();
					//on relance la fonction
					str = this.sv.ssvLireDroitsVitaleMica(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation, this.sckDemon.monDemon.ressourceVitale[canal][lecteur]);
				}
				//gestion du code porteur de la carte
				if (str.getError()==65313){
					if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
					final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,errorApiChecked);
					frm.setVisible(true);				
					final boolean cancelCertif = frm.getCancel();
					if (!cancelCertif){
						codePorteurPS = frm.getCodePorteur();
						str = this.sv.ssvLireDroitsVitaleMica(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation, this.sckDemon.monDemon.ressourceVitale[canal][lecteur]);
					}
					frm.dispose();
				}
			}
			if (DemonMain.afficherGroupesInformationsSSV) {
				this.sckDemon.progressBarFrame.setVisible(false);
				new FRM_GroupesInformations("SSV_LireDroitsVitale (sortie)", str);
				this.sckDemon.progressBarFrame.setVisible(true);
			}			
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_LireDroitsVitale", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_LireDroitsVitale", "", 0, -1));
		}
	}

	/**
	 * Identifies the TLA through the Vitale reader resource with CONST_NUM_VERSION_CDC as the
	 * version argument, retrying once after a reload when the first error is listed.
	 */
	private void fctSSV_IdentifierTLA(Element root) {
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_IdentifierTLA");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_IdentifierTLA");
		// The bar is shown only when showPbar is set, but it is hidden on both exits.
		if (sckDemon.showPbar) sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("Initialisation du TLA");
		sckDemon.progressBarFrame.setIco(3);
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}
			StreamSV str = this.sv.ssvIdentifierTLA(ressourceLecteur, CONST_NUM_VERSION_CDC);

			/* reinit SV si erreur liée corrigée sur initLib */
			ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
			if (errorApiChecked != null) {
				this.reinitAPISesamVitale();
				//on relance la fonction
				str = this.sv.ssvIdentifierTLA(ressourceLecteur, CONST_NUM_VERSION_CDC);
			}
			
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_IdentifierTLA", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_IdentifierTLA", "", 0, -1));
		}
	}

	/**
	 * fctSSV_ChargerDonneesTLA<br>
	 * Chargement des données dans le TLA <br>
	 * @param root racine du document XML reçu <br>
	 */
	private void fctSSV_ChargerDonneesTLA(Element root) {
		// Loads the whole text of function/buffer into the TLA through the Vitale reader resource;
		// there is no reload retry and no code porteur handling here.
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_ChargerDonneesTLA");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_ChargerDonneesTLA");
		try {
			// JDOM getValue concatenates all text under buffer, including that of nested elements,
			// into one string.
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}
			StreamSV str = this.sv.ssvChargerDonneesTLA(ressourceLecteur, inputBuffer);
			this.sckDemon.sendCommand(generateRequest("SSV_ChargerDonneesTLA", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("SSV_ChargerDonneesTLA", "", 0, -1));
		}
	}

	/**
	 * Loads PdT invoices: the bar is shown without the showPbar test, and NumFacturation, null
	 * when absent, goes with the buffer text to ssvChargerFacturesPdT.
	 */
	private void fctSSV_ChargerFacturesPdT(Element root) {
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_ChargerFacturesPdT");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_ChargerFacturesPdT");
		sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("Chargement des factures PDT");
		sckDemon.progressBarFrame.setIco(3);
		try {

			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}
			// Read after reader resolution, so a bad canal fails first; no code porteur or retry
			// step follows the call.
			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");
			StreamSV str = this.sv.ssvChargerFacturesPdT(ressourceLecteur, numFacturation , inputBuffer);
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_ChargerFacturesPdT", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_ChargerFacturesPdT", "", 0, -1));
		}
	}

	/**
	 * Unloads PdT invoices with both reader resources and the code porteur. This handler has no
	 * table check, so the dialog opened on 65313 receives a null ErrorApi.
	 */
	private void fctSSV_DechargerFacturesPdT(Element root) {
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_DechargerFacturesPdT");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_DechargerFacturesPdT");
		sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("D\u00e9chargement des factures PDT");
		sckDemon.progressBarFrame.setIco(3);
		try {
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}

			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");
			// CodePorteurPS is dereferenced before the API call, so a request without it fails
			// with -1; NumFacturation may be null.
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			//code porteur vide si NULL
			if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS="";

			StreamSV str = this.sv.ssvDechargerFacturesPdT(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, inputBuffer);

			//gestion du code porteur de la carte
			if (str.getError()==65313){
				// One code porteur retry: cancelling keeps and sends the 65313 result, confirming
				// calls ssvDechargerFacturesPdT again with the typed code.
				if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
				final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,null);
				frm.setVisible(true);				
				final boolean cancelCertif = frm.getCancel();
				if (!cancelCertif){
					codePorteurPS = frm.getCodePorteur();
					str = this.sv.ssvDechargerFacturesPdT(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, inputBuffer);
				}
				frm.dispose();
			}

			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_DechargerFacturesPdT", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_DechargerFacturesPdT", "", 0, -1));
		}
	}

	/**
	 * fctSSV_DechargerFSETLA<br>
	 * Déchargement des factures du TLA <br>
	 * @param root racine du document XML reçu <br>
	 */
	private void fctSSV_DechargerFSETLA(Element root) {
		// Unloads the invoices held in the TLA using the PS and Vitale resources, the code porteur
		// and NumFacturation, with one code porteur retry on 65313 and no table-based reload.
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_DechargerFSETLA");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_DechargerFSETLA");
		sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("D\u00e9chargement des factures du TLA");
		sckDemon.progressBarFrame.setIco(3);
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}

			// The 'NULL' literal, in any case, is sent to the API as an empty code; an absent
			// attribute throws and ends in -1.
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			//code porteur vide si NULL
			if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS="";

			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");
			// There is no buffer input; the result buffer is returned to the server unchanged.
			StreamSV str = this.sv.ssvDechargerFSETLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);

			//gestion du code porteur de la carte
			if (str.getError()==65313){
				if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
				final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,null);
				frm.setVisible(true);				
				final boolean cancelCertif = frm.getCancel();
				if (!cancelCertif){
					codePorteurPS = frm.getCodePorteur();
					str = this.sv.ssvDechargerFSETLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
				}
				frm.dispose();
			}

			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_DechargerFSETLA", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_DechargerFSETLA", "", 0, -1));
		}
	}

	/**
	 * fctSSV_DechargerBeneficiaires<br>
	 * Déchargement des informations des bénéficiaires <br>
	 * @param root racine du document XML reçu <br>
	 */
	private void fctSSV_DechargerBeneficiaires(Element root) {
		// Unloads beneficiary data from the TLA with the same arguments and the same single code
		// porteur retry as fctSSV_DechargerFSETLA.
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_DechargerBeneficiaires");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_DechargerBeneficiaires");
		sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("D\u00e9chargement des b\u00e9n\u00e9ficiaires du TLA");
		sckDemon.progressBarFrame.setIco(3);
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}

			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			//code porteur vide si NULL
			if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS="";
			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");
			// A null ErrorApi is given to the dialog below because no table check runs in this
			// handler.
			StreamSV str = this.sv.ssvDechargerBeneficiaires(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);

			//gestion du code porteur de la carte
			if (str.getError()==65313){
				if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
				final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,null);
				frm.setVisible(true);				
				final boolean cancelCertif = frm.getCancel();
				if (!cancelCertif){
					codePorteurPS = frm.getCodePorteur();
					str = this.sv.ssvDechargerBeneficiaires(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
				}
				frm.dispose();
			}

			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_DechargerBeneficiaires", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_DechargerBeneficiaires", "", 0, -1));
		}
	}

	/**
	 * Translates the buffer text with ssvTraduireFSE after reinitSSV; no reader resource is
	 * involved.
	 */
	private void fctSSV_TraduireFSE(Element root) {
		logger.info("Execution de la fonction : SSV_TraduireFSE");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_TraduireFSE");
		try {
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			StreamSV str = this.sv.ssvTraduireFSE(inputBuffer);
			this.sckDemon.sendCommand(generateRequest("SSV_TraduireFSE", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("SSV_TraduireFSE", "", 0, -1));
		}
	}

	/**
	 * Erases data from the TLA; TypeDonnee is passed to ssvEffacerTLA and also chooses the
	 * progress message, and one code porteur retry follows a 65313 result.
	 */
	private void fctSSV_EffacerTLA(Element root) {
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_EffacerTLA");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_EffacerTLA");
		// The bar is shown without the showPbar test; only the success path hides it.
		sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("Suppression des informations du TLA");
		sckDemon.progressBarFrame.setIco(3);
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}

			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			//code porteur vide si NULL
			if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS="";
			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");
			String typeDonnee = root.getChild("function").getChild("name").getAttributeValue("TypeDonnee");
			// Matching is case-insensitive on 'TLA', 'BEN' and 'PDT'; another value keeps the
			// generic message and is still sent to the API, and a missing TypeDonnee throws and
			// ends in -1.
			if (typeDonnee.equalsIgnoreCase("TLA")) sckDemon.progressBarFrame.setInfos("Suppression des factures du TLA");
			else if (typeDonnee.equalsIgnoreCase("BEN")) sckDemon.progressBarFrame.setInfos("Suppression des b\u00e9n\u00e9ficiaires du TLA");
			else if (typeDonnee.equalsIgnoreCase("PDT")) sckDemon.progressBarFrame.setInfos("Suppression des factures PDT du TLA ");
			StreamSV str = this.sv.ssvEffacerTLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, typeDonnee);

			//gestion du code porteur de la carte
			if (str.getError()==65313){
				if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
				final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,null);
				frm.setVisible(true);				
				final boolean cancelCertif = frm.getCancel();
				if (!cancelCertif){
					codePorteurPS = frm.getCodePorteur();
					str = this.sv.ssvEffacerTLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, typeDonnee);
				}
				frm.dispose();
			}

			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_EffacerTLA", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("SSV_EffacerTLA", "", 0, -1));
		}
	}

	/**
	 * Calls STS assistance with the first character of MotifAppel, an integer PorteeAppel and the
	 * buffer text.
	 */
	private void fctSTS_Assistance(final Element root) {
		logger.info("Execution de la fonction : STS_Assistance");
		sckDemon.demonFrame.setFonctionExecutee("STS_Assistance");
		try {
			// An empty MotifAppel throws StringIndexOutOfBoundsException and a non-integer
			// PorteeAppel NumberFormatException; both end in the -1 reply.
			final char motifAppel = root.getChild("function").getChild("name").getAttributeValue("MotifAppel").charAt(0);
			final int porteeAppel = new Integer(root.getChild("function").getChild("name").getAttributeValue("PorteeAppel")).intValue();
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final StreamSV str = this.sv.stsAssistance(motifAppel, porteeAppel, inputBuffer);
			// Input and output windows open only when DemonMain.afficherGroupesInformationsSTS is
			// set, before the reply is sent.
			if (DemonMain.afficherGroupesInformationsSTS) {
				final StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("STS_Assistance (entr\u00e9e)", strInput);
				new FRM_GroupesInformations("STS_Assistance (sortie)", str);
			}
			this.sckDemon.sendCommand(generateRequest("STS_Assistance", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (final Exception e) {
			this.sckDemon.sendCommand(generateRequest("STS_Assistance", "", 0, -1));
		}
	}

	/**
	 * STS tarification takes only the first character of MotifAppel and the buffer text; no reader
	 * resource or retry is involved.
	 */
	private void fctSTS_Tarification(final Element root) {
		logger.info("Execution de la fonction : STS_Tarification");
		sckDemon.demonFrame.setFonctionExecutee("STS_Tarification");
		try {
			final char motifAppel = root.getChild("function").getChild("name").getAttributeValue("MotifAppel").charAt(0);
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final StreamSV str = this.sv.stsTarification(motifAppel, inputBuffer);
			if (DemonMain.afficherGroupesInformationsSTS) {
				final StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("STS_Tarification (entr\u00e9e)", strInput);
				new FRM_GroupesInformations("STS_Tarification (sortie)", str);
			}
			this.sckDemon.sendCommand(generateRequest("STS_Tarification", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (final Exception e) {
			this.sckDemon.sendCommand(generateRequest("STS_Tarification", "", 0, -1));
		}
	}

	/**
	 * Loads an application into the reader through the Vitale resource; here the reply is sent
	 * before the bar is hidden, the reverse of most handlers.
	 */
	private void fctSSV_ChargerAppli(final Element root) {
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_ChargerAppli");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_ChargerAppli");
		if (sckDemon.showPbar) sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("Installation logiciel lecteur...");
		sckDemon.progressBarFrame.setIco(4);
		try {
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}
			final StreamSV str = this.sv.ssvChargerAppli(ressourceLecteur, inputBuffer);
			this.sckDemon.sendCommand(generateRequest("SSV_ChargerAppli", str.getBuffer(), str.getError(), 0));
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.demonFrame.setErreur(str.getError());
		}catch (final Exception e){
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_ChargerAppli", "", 0, -1));
		}
	}

	/**
	 * Formats files from the buffer text with one reload retry for listed codes, showing progress
	 * from the request's own counters.
	 */
	private void fctSSV_FormaterFichier(final Element root) {
		logger.info("Execution de la fonction : SSV_FormaterFichier");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterFichier");
		sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("Formatage des fichiers en cours...");
		sckDemon.progressBarFrame.setIco(0);
		// Determinate mode lets valeur and maxValeur drive the bar: valeur 3 with maxValeur 10
		// shows 3 of 10.
		sckDemon.progressBarFrame.setIndeterminatedMode(false);
		try {
			// Both attributes must be integers; a failure sends -1 and leaves the bar visible in
			// determinate mode.
			final int PB_valeur = new Integer(root.getChild("function").getChild("name").getAttribute("valeur").getValue()).intValue();
			final int PB_valeurMax = new Integer(root.getChild("function").getChild("name").getAttribute("maxValeur").getValue()).intValue();
			sckDemon.progressBarFrame.setProgressBarMaxValue(PB_valeurMax);
			sckDemon.progressBarFrame.setProgressBarValue(PB_valeur);
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			StreamSV str = this.sv.ssvFormaterFichier(inputBuffer);          
			/* reinit SV si erreur liée corrigée sur initLib */
			ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
			if (errorApiChecked != null) {
				this.reinitAPISesamVitale();
				//on relance la fonction
				str = this.sv.ssvFormaterFichier(inputBuffer);
			}
			if (DemonMain.afficherGroupesInformationsSSV) {
				this.sckDemon.progressBarFrame.setVisible(false);
				final StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_FormaterFichier (entr\u00e9e)", strInput);
				new FRM_GroupesInformations("SSV_FormaterFichier (sortie)", str);
				this.sckDemon.progressBarFrame.setVisible(true);
			}
			this.sckDemon.sendCommand(generateRequest("SSV_FormaterFichier", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (final Exception e) {
			this.sckDemon.sendCommand(generateRequest("SSV_FormaterFichier", "", 0, -1));
		}
	}

	private void fctSSV_TraduireARL(final Element root) {
		logger.info("Execution de la fonction : SSV_TraduireARL");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_TraduireARL");
		try {
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final StreamSV str = this.sv.ssvTraduireARL(inputBuffer);
			this.sckDemon.sendCommand(generateRequest("SSV_TraduireARL",	str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		}catch (final Exception e){
			this.sckDemon.sendCommand(generateRequest("SSV_TraduireARL", "", 0, -1));
		}
	}

	/**
	 * Builds invoices from the buffer text. FactureACreer and ModeSecur contribute their first
	 * characters. The call gets one reload retry for listed codes, then one code porteur retry on
	 * 65313.
	 */
	private void fctSSV_FormaterFactures(final Element root) {
		logger.info("Execution de la fonction : SSV_FormaterFactures");
		sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterFactures");
		if (sckDemon.showPbar) sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("G\u00e9n\u00e9ration de la feuille de soins...");
		sckDemon.progressBarFrame.setIco(3);
		try {
			int canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			final int lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			String ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			String ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			//code porteur vide si NULL
			if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS="";

			// An empty attribute throws StringIndexOutOfBoundsException and a missing one
			// NullPointerException; both end in the -1 reply.
			final char factureACreer = root.getChild("function").getChild("name").getAttributeValue("FactureACreer").charAt(0);
			final char modeSecur = root.getChild("function").getChild("name").getAttributeValue("ModeSecur").charAt(0);
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			// The same arguments, including the possibly updated code porteur, are reused for
			// every repeated call below.
			StreamSV str = this.sv.ssvFormaterFactures(ressourcePS, ressourceLecteur, codePorteurPS, factureACreer, modeSecur, inputBuffer);			
			/* reinit SV si erreur liée corrigée sur initLib */
			ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
			if (errorApiChecked != null) {
				this.reinitAPISesamVitale();
				//on relance la fonction
				str = this.sv.ssvFormaterFactures(ressourcePS, ressourceLecteur, codePorteurPS, factureACreer, modeSecur, inputBuffer);
			}
			//gestion du code porteur de la carte
			if (str.getError()==65313){
				if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
				final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,errorApiChecked);
				frm.setVisible(true);				
				final boolean cancelCertif = frm.getCancel();
				if (!cancelCertif){
					codePorteurPS = frm.getCodePorteur();
					str = this.sv.ssvFormaterFactures(ressourcePS, ressourceLecteur, codePorteurPS, factureACreer, modeSecur, inputBuffer);
				}
				frm.dispose();
			}
			if (DemonMain.afficherGroupesInformationsSSV) {
				this.sckDemon.progressBarFrame.setVisible(false);
				final StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_FormaterFactures (entr\u00e9e)", strInput);
				new FRM_GroupesInformations("SSV_FormaterFactures (sortie)", str);
				this.sckDemon.progressBarFrame.setVisible(true);
			}
			
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_FormaterFactures", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		}catch (final Exception e){
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_FormaterFactures", "", 0, -1));
		}
	}

	/**
	 * Secures an invoice with the PS card, using the same reload and code porteur retry sequence
	 * as fctSSV_FormaterFactures.
	 */
	private void fctSSV_SecuriserFacture(final Element root) {
		logger.info("Execution de la fonction : SSV_SecuriserFacture");
		this.sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_SecuriserFacture");
		if (sckDemon.showPbar) sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("S\u00e9curisation de la feuille de soins...");
		sckDemon.progressBarFrame.setIco(0);
		try {
			final int canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			final int lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			String ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			String ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			//code porteur vide si NULL
			if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS="";
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final byte[] noLogByte = new byte[1];
			final int noLogInt = new Integer(root.getChild("function").getChild("name").getAttributeValue("NoLogSituation")).intValue();
			noLogByte[0] = (byte)noLogInt;
			final char noLogiqueSituation = new String(noLogByte).charAt(0);
			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");
			// NumFacturation may be null when absent and is passed to the API as read.
			StreamSV str = this.sv.ssvSecuriserFacture(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, numFacturation, inputBuffer);
			/* reinit SV si erreur liée corrigée sur initLib */
			ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
			if (errorApiChecked != null) {
				this.reinitAPISesamVitale();
				//on relance la fonction
				str = this.sv.ssvSecuriserFacture(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, numFacturation, inputBuffer);
			}			
			//gestion du code porteur de la carte
			if (str.getError()==65313){
				if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
				final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,errorApiChecked);
				frm.setVisible(true);				
				final boolean cancelCertif = frm.getCancel();
				if (!cancelCertif){
					codePorteurPS = frm.getCodePorteur();
					str = this.sv.ssvSecuriserFacture(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, numFacturation, inputBuffer);
				}
				frm.dispose();
			}
			if (DemonMain.afficherGroupesInformationsSSV) {
				this.sckDemon.progressBarFrame.setVisible(false);
				final StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_SecuriserFacture (entr\u00e9e)", strInput);
				new FRM_GroupesInformations("SSV_SecuriserFacture (sortie)", str);
				this.sckDemon.progressBarFrame.setVisible(true);
			}
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_SecuriserFacture", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		}catch (final Exception e){
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("SSV_SecuriserFacture", "", 0, -1));
		}
	}

	/**
	 * Formats a batch with the PS card. The bar switches to determinate mode before the try.
	 * valeur and maxValeur are read only after reader resolution, so a bad canal fails before the
	 * bar is updated.
	 */
	private void fctSSV_FormaterLot(final Element root) {
		int canal, lecteur;
		String ressourcePS, ressourceLecteur;
		logger.info("Execution de la fonction : SSV_FormaterLot");
		this.sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterLot");
		sckDemon.progressBarFrame.setVisible(true);
		sckDemon.progressBarFrame.setInfos("Formatage des lots en cours...");
		sckDemon.progressBarFrame.setIco(0);
		sckDemon.progressBarFrame.setIndeterminatedMode(false);
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			ressourcePS = this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0) {
				if (canal==0) {
					if (lecteur>0) {
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null) {
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1) {
				ressourcePS = "";
				ressourceLecteur = "";
			}else if (this.sckDemon.monDemon.getModeLecteur()==2) {
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true);
			}				
			// The batch call gets one reload retry for listed codes, then one code porteur retry
			// on 65313, as in fctSSV_FormaterFactures.
			final int PB_valeur = new Integer(root.getChild("function").getChild("name").getAttribute("valeur").getValue()).intValue();				
			final int PB_valeurMax = new Integer(root.getChild("function").getChild("name").getAttribute("maxValeur").getValue()).intValue();
			sckDemon.progressBarFrame.setProgressBarMaxValue(PB_valeurMax);
			sckDemon.progressBarFrame.setProgressBarValue(PB_valeur);				
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			//code porteur vide si NULL
			if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS="";
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			StreamSV str = this.sv.ssvFormaterLot(ressourcePS, ressourceLecteur, codePorteurPS, inputBuffer);
			/* reinit SV si erreur liée corrigée sur initLib */
			ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
			if (errorApiChecked != null) {
				this.reinitAPISesamVitale();
				//on relance la fonction
				str = this.sv.ssvFormaterLot(ressourcePS, ressourceLecteur, codePorteurPS, inputBuffer);
			}	
			//gestion du code porteur de la carte
			if (str.getError()==65313){
				if (sckDemon.progressBarFrame!=null) sckDemon.progressBarFrame.toFront();
				final FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame,errorApiChecked);
				frm.setVisible(true);				
				final boolean cancelCertif = frm.getCancel();
				if (!cancelCertif){
					codePorteurPS = frm.getCodePorteur();
					str = this.sv.ssvFormaterLot(ressourcePS, ressourceLecteur, codePorteurPS, inputBuffer);
				}
				frm.dispose();
			}				
			if (DemonMain.afficherGroupesInformationsSSV) {
				this.sckDemon.progressBarFrame.setVisible(false);
				final StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_FormaterLot (entr\u00e9e)", strInput);
				new FRM_GroupesInformations("SSV_FormaterLot (sortie)", str);
				this.sckDemon.progressBarFrame.setVisible(true);
			}				
			this.sckDemon.sendCommand(generateRequest("SSV_FormaterLot", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (final Exception e) {
			this.sckDemon.sendCommand(generateRequest("SSV_FormaterLot", "", 0, -1));
		}
	}

	private void fctSRT_SauvegarderReferentiel(final Element root) {
		logger.info("Execution de la fonction : SRT_SauvegarderReferentiel");
		sckDemon.demonFrame.setFonctionExecutee("SRT_SauvegarderReferentiel");
		try{
			// Commentaire is passed as read, null when absent, after the SRT library is restarted.
			final String commentaire = root.getChild("function").getChild("name").getAttributeValue("Commentaire");
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			final StreamSV str = this.sv.srtSauvegarderReferentiel(commentaire);
			this.sckDemon.sendCommand(generateRequest("SRT_SauvegarderReferentiel", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch(Exception e){
			this.sckDemon.sendCommand(generateRequest("SRT_SauvegarderReferentiel", "", 0, -1));
		}
	}

	private void fctSRT_RechercherParMotCle(final Element root){
		logger.info("Execution de la fonction : SRT_RechercherParMotCle");
		sckDemon.demonFrame.setFonctionExecutee("SRT_RechercherParMotCle");
		try {
			// CadreRecherche must parse as an integer; MotCle is passed as read.
			final int cadreRecherche = new Integer(root.getChild("function").getChild("name").getAttributeValue("CadreRecherche")).intValue();				
			final String motCle = root.getChild("function").getChild("name").getAttributeValue("MotCle");
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			final StreamSV str = this.sv.srtRechercherParMotCle(motCle, cadreRecherche);
			this.sckDemon.sendCommand(generateRequest("SRT_RechercherParMotCle", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (final Exception e) {
			this.sckDemon.sendCommand(generateRequest("SRT_RechercherParMotCle", "", 0, -1));
		}
	}

	private void fctSRT_RechercherParFiltre(final Element root){
		logger.info("Execution de la fonction : SRT_RechercherParFiltre");
		sckDemon.demonFrame.setFonctionExecutee("SRT_RechercherParFiltre");
		try{
			// Filtre is passed as read, null when absent; the result buffer goes back unchanged.
			final String filtre = root.getChild("function").getChild("name").getAttributeValue("Filtre");
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			final StreamSV str = this.sv.srtRechercherParFiltre(filtre);
			this.sckDemon.sendCommand(generateRequest("SRT_RechercherParFiltre", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch(Exception e){
			this.sckDemon.sendCommand(generateRequest("SRT_RechercherParFiltre", "", 0, -1));
		}
	}

	private void fctSRT_AnnulerModification(final Element root){
		logger.info("Execution de la fonction : SRT_AnnulerModification");
		sckDemon.demonFrame.setFonctionExecutee("SRT_AnnulerModification");
		try{
			final String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			final StreamSV str = this.sv.srtAnnulerModification(identifiant, inputBuffer);
			// The referential is saved, with a fixed comment, only after a successful
			// cancellation; the save's own result is not reported, and the reply carries the
			// cancellation result.
			if (str.getError()==0) this.sv.srtSauvegarderReferentiel("referentiel modifie par utilisateur");
			this.sckDemon.sendCommand(generateRequest("SRT_AnnulerModification",str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch(Exception e){
			this.sckDemon.sendCommand(generateRequest("SRT_AnnulerModification", "", 0, -1));
		}
	}

	private void fctSRT_ModifierDonnee(final Element root){
		logger.info("Execution de la fonction : SRT_ModifierDonnee");
		sckDemon.demonFrame.setFonctionExecutee("SRT_ModifierDonnee");
		try{
			final String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final String dateReference = root.getChild("function").getChild("name").getAttributeValue("DateReference");
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			final StreamSV str = this.sv.srtModifierDonnee(identifiant, dateReference, inputBuffer);
			// Same rule as fctSRT_AnnulerModification: only a successful change is followed by a
			// save, and the reply carries the change's result.
			if (str.getError()==0) this.sv.srtSauvegarderReferentiel("referentiel modifie par utilisateur");
			this.sckDemon.sendCommand(generateRequest("SRT_ModifierDonnee",	str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch(Exception e){
			this.sckDemon.sendCommand(generateRequest("SRT_ModifierDonnee", "", 0, -1));
		}
	}

	private void fctSRT_ConsulterDonnee(final Element root){
		logger.info("Execution de la fonction : SRT_ConsulterDonnee");
		sckDemon.demonFrame.setFonctionExecutee("SRT_ConsulterDonnee");
		try{
			final String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final String dateReference = root.getChild("function").getChild("name").getAttributeValue("DateReference");
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			// Identifiant, DateReference and the buffer text go to srtConsulterDonnee as read, the
			// two attributes being null when absent.
			final StreamSV str = this.sv.srtConsulterDonnee(identifiant, dateReference, inputBuffer);
			this.sckDemon.sendCommand(generateRequest("SRT_ConsulterDonnee", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch(Exception e){
			this.sckDemon.sendCommand(generateRequest("SRT_ConsulterDonnee", "", 0, -1));
		}
	}

	private void fctSRT_ConsulterDonneeListe(final Element root){
		logger.info("Execution de la fonction : SRT_ConsulterDonneeListe");
		sckDemon.demonFrame.setFonctionExecutee("SRT_ConsulterDonneeListe");
		try{
			final String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			final String dateReference = root.getChild("function").getChild("name").getAttributeValue("DateReference");
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			// getChildren returns only the direct buffer children of function; the iterator and
			// the index advance together through that list.
			final List listBuffer = root.getChild("function").getChildren("buffer");
			final Iterator itBuffer = listBuffer.iterator();
			// One srtConsulterDonnee call per buffer, outputs kept in order, one buffer element
			// each. Per-item errors reach only demonFrame, where the last one stays, and both
			// reply codes are 0. Example: two buffers give two buffer elements; no buffer child
			// gives a single empty buffer.
			if (listBuffer.size()>0){
				final String[] bufferOut = new String[listBuffer.size()];
				for (int i=0;i<listBuffer.size();i++){
					final Element buffer = (Element)itBuffer.next();
					final String inputBuffer = buffer.getValue();
					final StreamSV str = this.sv.srtConsulterDonnee(identifiant, dateReference, inputBuffer);
					bufferOut[i] = str.getBuffer();
					this.sckDemon.demonFrame.setErreur(str.getError());
				}
				this.sckDemon.sendCommand(generateRequest("SRT_ConsulterDonneeListe", bufferOut, 0, 0));
			}else {
				this.sckDemon.sendCommand(generateRequest("SRT_ConsulterDonneeListe", "", 0, 0));
			}
		} catch(Exception e){
			this.sckDemon.sendCommand(generateRequest("SRT_ConsulterDonneeListe", "", 0, -1));
		}
	}

	private void fctSRT_AppliquerRegle(final Element root){
		logger.info("Execution de la fonction : SRT_AppliquerRegle");
		sckDemon.demonFrame.setFonctionExecutee("SRT_AppliquerRegle");
		try{
			final String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			final StreamSV str = this.sv.srtAppliquerRegle(identifiant, inputBuffer);
			this.sckDemon.sendCommand(generateRequest("SRT_AppliquerRegle", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		}catch (final Exception e){
			this.sckDemon.sendCommand(generateRequest("SRT_AppliquerRegle", "", 0, -1));
		}
	}

	private void fctCLM_genericCall(final Element root){
		logger.info("Execution de la fonction : CLM_genericCall");
		sckDemon.demonFrame.setFonctionExecutee("CLM_genericCall");
		try{
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final CLM clm = new CLM();
			final StreamSV str = clm.genericCall(inputBuffer);
			// The CLM error code goes in erreurGlobale rather than erreurAPI, and the same value
			// is shown in demonFrame.
			this.sckDemon.sendCommand(generateRequest("CLM_genericCall", str.getBuffer(), 0, str.getError()));
			this.sckDemon.demonFrame.setErreur(str.getError());
		}catch (Exception e){
			this.sckDemon.sendCommand(generateRequest("CLM_genericCall", "", 0, -1));
		}
	}

	private void fctEVP_createSpotFile(final Element root) {
		logger.info("Execution de la fonction : EVP_createSpotFile");
		this.sckDemon.demonFrame.setFonctionExecutee("EVP_createSpotFile");
		try {
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final EVP evp = new EVP();
			final int errorCode = evp.createSpotFile(inputBuffer);
			// createSpotFile's return code is the global error, with an empty buffer and an API
			// error of 0.
			this.sckDemon.sendCommand(generateRequest("EVP_createSpotFile", "", 0, errorCode));
			this.sckDemon.demonFrame.setErreur(errorCode);
		} catch (final Exception e) {
			this.sckDemon.sendCommand(generateRequest("EVP_createSpotFile", "", 0, -1));
		}
	}

	private void fctEVP_createSpotFileJson(final Element root) {
		logger.info("Execution de la fonction : EVP_createSpotFileJson");
		this.sckDemon.demonFrame.setFonctionExecutee("EVP_createSpotFileJson");
		try {
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final EVP evp = new EVP();
			final int errorCode = evp.createSpotFileJson(inputBuffer);
			// Same reply layout as fctEVP_createSpotFile: empty buffer, API error 0, global error
			// from createSpotFileJson.
			this.sckDemon.sendCommand(generateRequest("EVP_createSpotFileJson", "", 0, errorCode));
			this.sckDemon.demonFrame.setErreur(errorCode);
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("EVP_createSpotFileJson", "", 0, -1));
		}
	}

	private void fctEVP_executeSparam(final Element root) {
		logger.info("Execution de la fonction : EVP_executeSparam");
		this.sckDemon.demonFrame.setFonctionExecutee("EVP_executeSparam");
		try {
			final EVP evp = new EVP();
			// executeSparam returns nothing, so the reply reports 0 unless it throws.
			evp.executeSparam();
			this.sckDemon.sendCommand(generateRequest("EVP_executeSparam", "", 0, 0));
			this.sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("EVP_executeSparam", "", 0, -1));
		}
	}	

	/**
	 * Reads a card counter from the reader table entry [canal][lecteur] with NumCoupleur, retrying
	 * once after a reload for listed codes.
	 */
	private void fctGALSS_LireCompteurCarte(final Element root) {
		int canal, lecteur;
		logger.info("Execution de la fonction : LireCompteurCarte");
		this.sv.reinitSSV();
		sckDemon.demonFrame.setFonctionExecutee("LireCompteurCarte");
		try {
			canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			// lecteur is parsed as a plain integer, not through getLecteurFromXml, so a 'PCSC@...'
			// value throws here and yields -1.
			lecteur = new Integer(root.getChild("function").getChild("name").getAttribute("lecteur").getValue()).intValue();
			// Mode 1 forces entry [0][0]; mapPCSC and the mode 2 getters are not consulted by this
			// handler.
			if (this.sckDemon.monDemon.getModeLecteur()==1) {
				canal = 0; lecteur = 0;
			}
			int numCoupleur = new Integer(root.getChild("function").getChild("name").getAttribute("NumCoupleur").getValue()).intValue();
			StreamSV str = this.sv.lireCompteurCarte(this.sckDemon.monDemon.ressourceLecteur[canal][lecteur], numCoupleur);
			/* reinit SV si erreur liée corrigée sur initLib */
			ErrorApi errorApiChecked = this.checkListeCodesErreurs(str.getError());
			if (errorApiChecked != null) {
				this.reinitAPISesamVitale();
				//on relance la fonction
				str = this.sv.lireCompteurCarte(this.sckDemon.monDemon.ressourceLecteur[canal][lecteur], numCoupleur);
			}
			this.sckDemon.sendCommand(generateRequest("LireCompteurCarte", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			this.sckDemon.progressBarFrame.setVisible(false);
			this.sckDemon.sendCommand(generateRequest("LireCompteurCarte", "", 0, -1));
		}
	}
	
	/**
	 * Builds a Base64 table of CCAM acts for a filter: header columns CODE, LIBELLE and PRIX, then
	 * one record per found code with a non-empty label. Each code gets two referential lookups
	 * with today's date: 'CCAM-37' with a 3102 group (activity '1', phase '0') for the price, and
	 * 'CCAM-7' with a 3100 group for the label.
	 */
	private void fct_SERVEUR_rechercherCodeCCAM(final Element root) {
		logger.info("Execution de la fonction : _SERVEUR_rechercherCodeCCAM");
		this.sckDemon.demonFrame.setFonctionExecutee("_SERVEUR_rechercherCodeCCAM");
		final Base64 b64 = new Base64();
		final StringBuffer bufferXMLOut = new StringBuffer(32000);
		final StringBuffer bufferXMLHeader = new StringBuffer(256);
		// DecimalFormat follows the default locale, so an amount of 2500 hundredths prints as
		// '25.00 €' or '25,00 €' depending on it.
		final DecimalFormat formatMonetaire = new DecimalFormat("#0.00 \u20ac");
		final Utilitaires util = new Utilitaires();
		bufferXMLHeader.append("<header>");
		bufferXMLHeader.append("<column name=\"CODE\">Code</column>");
		bufferXMLHeader.append("<column name=\"LIBELLE\">Libell&#233; de l'acte</column>");
		bufferXMLHeader.append("<column name=\"PRIX\">Prix</column>");
		bufferXMLHeader.append("</header>");
		try {
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());			
			final String monFiltre = root.getChild("function").getChild("name").getAttributeValue("Filtre");
			final StreamSV streamOut = this.sv.srtRechercherParFiltre(monFiltre);
			final DecodageAPI decapi = new DecodageAPI();
			// A search error skips the loop, and only the header is sent, with that error as the
			// API error.
			if (streamOut.getError() == 0) {
				final ObjGrpInfo objetGrp3000 = decapi.decodeBufferComplet(b64.decode(streamOut.getBuffer()));
				// Only the first decoded group is used, as GRP_3000; NombreCodesActes sets how
				// many entries of CodeNiemeActeTrouve are visited.
				final GRP_3000 grp3000 = (GRP_3000) objetGrp3000.elementAt(0);
				final int nbCodesActes = new Integer(grp3000.NombreCodesActes).intValue();
				GRP_3100 grp3100;
				ObjGrpInfo grps2;
				for (int i = 0; i < nbCodesActes; i++) {
					grp3100 = new GRP_3100();
					grp3100.CodeActeCCAM = grp3000.CodeNiemeActeTrouve[i];
					grps2 = new ObjGrpInfo();
					grps2.add(grp3100);
					final GRP_3102 grp3102 = new GRP_3102();
					grp3102.CodeActeCCAM = grp3000.CodeNiemeActeTrouve[i];
					grp3102.CodeActivite = "1";
					grp3102.CodePhase = "0";
					ObjGrpInfo grps = new ObjGrpInfo();
					grps.add(grp3102);
					final Date dateJour = new Date();
					final SimpleDateFormat dateStandard = new SimpleDateFormat("yyyyMMdd");
					// Recherche du prix
					GRP_3117 grp3117;
					// Lookup errors are not checked: when the decoded result holds no group,
					// Montant stays '0' and Texte stays empty.
					final StreamSV streamPrix = this.sv.srtConsulterDonnee("CCAM-37", dateStandard.format(dateJour), b64.encode(grps.genererBloc()));
					final ObjGrpInfo grps3117 = decapi.decodeBufferComplet(b64.decode(streamPrix.getBuffer()));
					grp3117 = new GRP_3117();
					grp3117.Montant = "0";
					if (grps3117.size() > 0) grp3117 = (GRP_3117) grps3117.elementAt(0);
					// recherche du libellé
					final StreamSV streamLibelle = this.sv.srtConsulterDonnee("CCAM-7", dateStandard.format(dateJour), b64.encode(grps2.genererBloc()));
					final ObjGrpInfo grps3112 = decapi.decodeBufferComplet(b64.decode(streamLibelle.getBuffer()));
					GRP_3112 grp3112 = new GRP_3112();
					grp3112.Texte = "";
					if (grps3112.size() > 0) grp3112 = (GRP_3112) grps3112.elementAt(0);
					// A code without a label is left out even when a price was found, so the
					// record count can be below NombreCodesActes.
					if (grp3112.Texte.length() > 0) {
						bufferXMLOut.append("<record>");
						bufferXMLOut.append("<CODE>" + grp3000.CodeNiemeActeTrouve[i] + "</CODE>");
						bufferXMLOut.append("<LIBELLE>" + util.xmlFormat(grp3112.Texte) + "</LIBELLE>");
						// Montant is in hundredths: '2500' divided by 100 gives 25.0; the label is
						// XML-escaped and a space follows the price inside PRIX.
						bufferXMLOut.append("<PRIX>" + formatMonetaire.format(new Double(grp3117.Montant).doubleValue() / 100) + " </PRIX>");
						bufferXMLOut.append("</record>");
					}
				}
			}
			this.sckDemon.sendCommand(generateRequest("_SERVEUR_rechercherCodeCCAM", b64.encode(bufferXMLHeader.toString() + bufferXMLOut.toString()), streamOut.getError(), 0));
			this.sckDemon.demonFrame.setErreur(streamOut.getError());
		} catch (final Exception e) {
			// On exception the header alone is returned, Base64-encoded, with global error -1, so
			// the client still receives the column definitions.
			this.sckDemon.sendCommand(generateRequest("_SERVEUR_rechercherCodeCCAM", b64.encode(bufferXMLHeader.toString()), 0, -1));
		}
	}

	private void fctSRT_ControleComplet(final Element root) {
		logger.info("Execution de la fonction : SRT_ControleComplet");
		sckDemon.demonFrame.setFonctionExecutee("SRT_ControleComplet");
		try{
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			this.sv.srtTermLIB();
			this.sv.srtInitLIB2(SesamVitale.getSesamIniPath());
			final StreamSV str = this.sv.srtControleComplet(inputBuffer);
			// Input and output windows open only when DemonMain.afficherGroupesInformationsSRT is
			// set; the reply follows them.
			if (DemonMain.afficherGroupesInformationsSRT) {
				final StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SRT_ControleComplet (entr\u00e9e)", strInput);
				new FRM_GroupesInformations("SRT_ControleComplet (sortie)", str);
			}
			this.sckDemon.sendCommand(generateRequest("SRT_ControleComplet", str.getBuffer(), str.getError(), 0));
			this.sckDemon.demonFrame.setErreur(str.getError());
		}catch (Exception e){
			this.sckDemon.sendCommand(generateRequest("SRT_ControleComplet", "", 0, -1));
		}
	}

	/**
	 * Runs the ADRI tele-service through TeleservicesSV with a PS name and a Vitale reader name.
	 * Unlike the card handlers, canal is optional, the mode 2 getters take a second true argument,
	 * and the reply's error codes are 0 unless something throws.
	 */
	private void fctTSV_adri(final Element root) {
		logger.info("Execution de la fonction : TSV_adri");
		sckDemon.demonFrame.setFonctionExecutee("TSV_adri");
		try{
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			// canal defaults to 1 when absent or not an integer; lecteur still comes from
			// getLecteurFromXml and must be present.
			int canal = 1;
			try{
				canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			} catch (Exception e1){}
			int lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			// The PS name carries the 'PSS Reader on ' prefix unless the mapPCSC, mode 2 or
			// configuration branches replace it.
			String ressourcePS = "PSS Reader on "+this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			String ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				// Mode 1 only resets the indexes; the names are cleared and looked up in the block
				// below.
				canal = 0; lecteur = 0;
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true, true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true, true);
			}
			// Group 67 gives both names: PS from the first entry, replaced by any later TypeCarte
			// '2', and the reader from the last TypeCarte '1'. Example: [type '1' A, type '2' B]
			// gives PS B and reader A. A configuration error leaves both empty.
			if (canal==0 && lecteur==0) {
				ressourcePS = "";
				ressourceLecteur = "";
				logger.info("R\u00e9cup\u00e9ration des infos lecteur");
				final StreamSV str = sv.ssvLireConfiguration();
				if (str.getError() == 0) {
					final Base64 b64 = new Base64();
					final DecodageAPI decApi = new DecodageAPI();
					final ObjGrpInfo groupes = decApi.decodeBufferComplet(b64.decode(str.getBuffer()));
					final ObjGrpInfo objetGrp67 = groupes.getFromType(67);
					String typeCarte;
					//objetGrp67 contient les infos lecteur + carte PS
					for (int i=0;i<objetGrp67.size();i++){
						final GRP_0067 grp0067 = (GRP_0067)objetGrp67.elementAt(i);										
						typeCarte = grp0067.TypeCarte;
						if (i==0 || typeCarte.equals("2")){
							ressourcePS = grp0067.NomLecteurPCSC;
						}
						if (typeCarte.equals("1")){
							ressourceLecteur = grp0067.NomLecteurPCSC;
						}
					}
				}
			}
			logger.info("Lancement du t\u00e9l\u00e9service");
			final TeleservicesSV tsv = new TeleservicesSV();
			// The tele-service returns its output as a string that becomes the reply buffer
			// unchanged.
			final String bufferOut = tsv.teleserviceAdri(inputBuffer, ressourcePS, ressourceLecteur);
			this.sckDemon.sendCommand(generateRequest("TSV_adri", bufferOut, 0, 0));
			this.sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("TSV_adri", "", 0, -1));
		}
	}

	/**
	 * IMTI counterpart of fctTSV_adri: same default canal of 1, same name resolution and same
	 * group 67 lookup, then teleserviceImti with the buffer text.
	 */
	private void fctTSV_imti(final Element root) {
		logger.info("Execution de la fonction : TSV_imti");
		sckDemon.demonFrame.setFonctionExecutee("TSV_imti");
		try{
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			int canal = 1;
			try{
				canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue()).intValue();
			} catch (Exception e1){}
			int lecteur = getLecteurFromXml(root, CONST_LECTEUR);
			final int pcscVitale = getLecteurFromXml(root, CONST_PCSC_VITALE);
			String ressourcePS = "PSS Reader on "+this.sckDemon.monDemon.ressourcePS[canal][lecteur];
			String ressourceLecteur = this.sckDemon.monDemon.ressourceLecteur[canal][lecteur];
			if (this.sckDemon.monDemon.getModeLecteur()==0){
				if (canal==0){
					if (lecteur>0){
						if (this.sckDemon.monDemon.mapPCSC.get(lecteur)!=null){
							ressourcePS = this.sckDemon.monDemon.mapPCSC.get(lecteur);
							ressourceLecteur = this.sckDemon.monDemon.mapPCSC.get(pcscVitale);
						}
					}
				}
			}else if (this.sckDemon.monDemon.getModeLecteur()==1){
				canal = 0; lecteur = 0;
			}else if (this.sckDemon.monDemon.getModeLecteur()==2){
				ressourcePS = this.sckDemon.monDemon.getRessourceLecteurCPS(true, true);
				ressourceLecteur = this.sckDemon.monDemon.getRessourceLecteurVitale(true, true);
			}
			// As in fctTSV_adri, both names are cleared first, so they stay empty when the SSV
			// configuration read fails.
			if (canal==0 && lecteur==0) {
				ressourcePS = "";
				ressourceLecteur = "";
				final StreamSV str = sv.ssvLireConfiguration();
				if (str.getError() == 0) {
					final Base64 b64 = new Base64();
					final DecodageAPI decApi = new DecodageAPI();
					final ObjGrpInfo groupes = decApi.decodeBufferComplet(b64.decode(str.getBuffer()));
					final ObjGrpInfo objetGrp67 = groupes.getFromType(67);
					String typeCarte;
					//objetGrp67 contient les infos lecteur + carte PS
					for (int i=0;i<objetGrp67.size();i++){
						final GRP_0067 grp0067 = (GRP_0067)objetGrp67.elementAt(i);										
						typeCarte = grp0067.TypeCarte;
						if (i==0 || typeCarte.equals("2")){
							ressourcePS = grp0067.NomLecteurPCSC;
						}
						if (typeCarte.equals("1")){
							ressourceLecteur = grp0067.NomLecteurPCSC;
						}
					}
				}
			}
			final TeleservicesSV tsv = new TeleservicesSV();
			final String bufferOut = tsv.teleserviceImti(inputBuffer, ressourcePS, ressourceLecteur);
			this.sckDemon.sendCommand(generateRequest("TSV_imti", bufferOut, 0, 0));
			this.sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("TSV_imti", "", 0, -1));
		}
	}
	
	/**
	 * Passes the buffer text to the ADRI homologation-file method with no reader resource; its
	 * string result is the reply buffer.
	 */
	private void fctTSV_adri_hf(final Element root) {
		logger.info("Execution de la fonction : TSV_adri_hf");
		sckDemon.demonFrame.setFonctionExecutee("TSV_adri_hf");
		try{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final TeleservicesSV tsv = new TeleservicesSV();
			final String bufferOut = tsv.teleserviceAdriHomologationFile(inputBuffer);
			this.sckDemon.sendCommand(generateRequest("TSV_adri_hf", bufferOut, 0, 0));
			this.sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("TSV_adri_hf", "", 0, -1));
		}
	}
	
	/**
	 * IMTI homologation-file counterpart of fctTSV_adri_hf, with the same reply layout.
	 */
	private void fctTSV_imti_hf(Element root) {
		logger.info("Execution de la fonction : TSV_imti_hf");
		sckDemon.demonFrame.setFonctionExecutee("TSV_imti_hf");
		try{
			final String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			final TeleservicesSV tsv = new TeleservicesSV();
			final String bufferOut = tsv.teleserviceImtiHomologationFile(inputBuffer);
			this.sckDemon.sendCommand(generateRequest("TSV_imti_hf", bufferOut, 0, 0));
			this.sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			this.sckDemon.sendCommand(generateRequest("TSV_imti_hf", "", 0, -1));
		}
	}	

	/**
	 * reinitAPISesamVitale<br/>
	 * Ferme les API, tue les processus GALSS si autorisé puis recharge les API.
	 */
	private void reinitAPISesamVitale() {
		// Closes the current APIs, kills the GALSS processes when DemonMain.allowKillingGalss is
		// set, then assigns a new SesamVitale to sv. Callers repeat their failed call after this,
		// so the retry uses the new instance; anything still holding the old reference keeps it.
		this.sv.close();
		if (DemonMain.allowKillingGalss) {
			logger.info("Destruction des processus GALSS pour initialisation lecteur");
			Runtime rt = Runtime.getRuntime();
			try {
				// Windows is detected from the os.name property, and other systems use killall.
				// Runtime.exec starts the commands without waiting for them. Exceptions are
				// ignored, so the reload below proceeds either way.
				if (System.getProperty("os.name").toLowerCase().indexOf("windows")>-1){
					rt.exec("taskkill /F /IM galsvw32.exe");
					rt.exec("taskkill /F /IM galsvw64.exe");
				}else {
					rt.exec("killall galsvosx");
				}
			} catch (Exception e){}
		}
		logger.info("Rechargement des API Sesam Vitale");
		// The new instance is created whatever happened above; sv is not re-checked, and the
		// caller's retry is its first use.
		this.sv = new SesamVitale();
	}
}
