package fr.pelneno;

import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.AddressMACInfo;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.utils.ini.IniUtils;
import fr.pelneno.webServer.ListeningThread_WS;
import fr.pelneno.xmlRPCServeur.DemonXMLRPCServeur;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 *
 * <p>Titre : Démon de lecteur de carte Sesam-Vitale</p>
 *
 * <p>Description : Gère le lecteur, SSV et SV</p>
 *
 */
public class DemonMain {
    // Pour debuggage
    static Logger logger = Logger.getLogger(DemonMain.class);
    /** N° de version du démon */
    public static final String CONST_DAEMON_VERSION = "2.37";
    /** Afficher les passages de XML d'échanges entre SSV et SV dans galss.log */
    public static boolean afficherGroupesInformationsSSV = false;
    /** Afficher les passages de XML d'échanges entre SSV et SV dans galss.log */
    public static boolean afficherGroupesInformationsSRT = false;
    /** Afficher les passages de XML d'échanges entre SSV et SV dans galss.log */
    public static boolean afficherGroupesInformationsSTS = false;
    /** Autorise la destruction des processus GALSS au démarrage */
    public static boolean allowKillingGalss = false;
    /** Activer la recherche des cartes virtuelles de CPS & CV */
    public static boolean cartesVirtuelles = false;
    /** Utilisation de MICA pour la lecture CV */
    public static boolean useMica = true;
    /** Adresse du fichier de configuration réseau */
    private static final String CONST_LIEN_NETWORK_CONFIGURATION = "http://daemon-config.example/fse140/efse_daemonconfig.xml";
    /** Référence à l'instance courante */
    DemonMain demonMainObj = null; 

    /** Demande d'arrêt du démon */
    public void setShutdown(boolean value) {
    	// The main loop in the constructor checks this flag between connection cycles and stops
    	// once it is true.
    	this.shutdown = value;
    }
    public boolean getShutdown() {
    	return this.shutdown;
    }
    private boolean shutdown = false;

    /**numéro de série du lecteur*/
    private static String serialNumber = "DEMO";
    private static boolean serialNumberInitialized = false;
    /**Identifiant de compatibilité utilisé pour le calcul du serial number*/
    private static int idCompatibility = 1;
    /**adresse IP du serveur du daemon*/
    private byte[] addr = null;
    /**Nom d'HOSTNAME de la machine hébergeant le serveur du daemon*/
    private String hostname = "";
    /**adresse IP en string*/
    private String adresseIP = "";
    /**Timeout en milli-secondes*/
    private int timeout = 200;
    /**port du serveur du daemon*/
    private int portServeur = 0;
    /**port du serveur XmlRPC du daemon*/
    private int portServeurXmlRPC = 0;
    /**Démarrage automatique du démon => On/Off*/
    private boolean daemonClient_startup = true;
    /**Démarrage automatique du démon WebServer => On/Off*/
    private boolean webServer_startup = false;
    /**Démarrage automatique du démon WebService => On/Off*/
    private boolean webService_startup = false;
    /**valeur du port du webserver*/
    private int webServerPort = 81;
    /**valeur du port du web service*/
    private int webServicePort = 8080;
    /**Utilisation du cryptage => ON/OFF*/
    private boolean cryptage = false;
	/** Affichage de la barre de progresssion des accès au lecteur => ON/OFF*/
	private boolean showPbar = false;
	/** Récupération des informations de configuration via le réseau */
	private boolean networkConfiguration = false;
	/** Proxy Host */
	private String proxyHost = "";
	/** Proxy Port */
	private int proxyPort = 0;
	/** Non Proxy Hosts */
	private String nonProxyHosts = "localhost|127.*|[::1]|127.0.0.1";
	/** Mode de fonctionnement du lecteur */
	private int modeLecteur = 0;
	/** Ressource CPS */
	private String ressourceLecteurCPS = "";
	/** Ressource Vitale */
	private String ressourceLecteurVitale = "";
    /**URL du module eVP, utilisé pour la couche IHM*/
    public static String evpUrl = "https://evp.example/sparamV2/";


	/** Répertoire du fichier de configuration utilisé */
    private String repertoireFichierConfigurationUtilisable = "";

    /**
     * Répertoire du fichier de configuration utilisé
     */
    public String getRepertoireFichierConfigurationUtilisable(){
    	return this.repertoireFichierConfigurationUtilisable ;
    }
    
    /**
     * Obtient l'adresse IP du serveur, à défaut son hostname
     * @return String adresse IP ou hostname
     */
    public String getAdresse() {
    	// An IP address from the configuration takes precedence over the host name.
    	if(adresseIP.length()>0){
    		return adresseIP;
    	}else{
    		return hostname;
    	}    
    }

    /**
     * Obtient le numéro de série du démon
     * @return String N° de série
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Retourne le TimeOut
     * @return String timeout
     */
    public String getTimeOut() {
        // The timeout in milliseconds, as decimal text.
        return new Integer(timeout).toString();
    }

    /**
     * Retourne le port d'écoute du serveur
     * @return String port d'écoute du serveur
     */
    public String getPortServeur() {
        return new Integer(portServeur).toString();
    }

    /**
     * Retourne le port d'écoute XmlRpc du serveur
     * @return String port d'écoute du serveur
     */
    public String getPortXmlRpcServeur() {
    	return new Integer(portServeurXmlRPC).toString();
    }

    /**
     * Obtient l'adresse IP du serveur
     * @return String
     */
    public String getIP() {
        // addr must hold four bytes. It is null until the main loop has resolved an address, and
        // calling this before then throws NullPointerException.
        return new StringBuilder(String.valueOf(Byte_Val(addr[0]))).append(".")
            .append(Byte_Val(addr[1]))
            .append(".")
            .append(Byte_Val(addr[2]))
            .append(".")
            .append(Byte_Val(addr[3]))
            .toString();
    }

    /**
     * @return Retourner le mode de fonctionnement du lecteur demandé par l'utilisateur
     */
    public int getModeLecteur() {
    	return modeLecteur;
    }
    /**
     * Liste des ressources utilisées via la lecture standard
     */
    public String[][] ressourceLecteur = new String[15][15];
    /**
     * Nom du lecteur utilisé par le PSS
     */
    public String[][] ressourcePS = new String[15][15];
    /**
     * Liste des ressources utilisées via la lecture VITALE
     */
    public String[][] ressourceVitale = new String[15][15];
    
    /**
     * Liste des ressources trouvées via PCSC
     */
    public Map<Integer, String> mapPCSC = new HashMap<Integer, String>();


    /**
     * Informations sur la ressource du lecteur CPS
     * @param getApiRessourceName Si true, alors, retour du nom de la ressource PSS
     */
    public String getRessourceLecteurCPS(boolean getApiRessourceName) {
    	return getRessourceLecteurCPS(getApiRessourceName, false);
    }


    /**
     * Informations sur la ressource du lecteur CPS
     *
     * @param getApiRessourceName Si true, alors, retour du nom de la ressource PSS
     */
    public String getRessourceLecteurCPS(boolean getApiRessourceName, boolean prefixForCrypto) {
    	if (!getApiRessourceName) {
    		return ressourceLecteurCPS;
    	}

    	if (!ressourceLecteurCPS.startsWith("Lecteur PSS bi-fente")) {
    		return ressourceLecteurCPS;
    	}

    	/* Extraction du canal et du n° de lecteur */
    	try {
    		int noCanal = 1, noLecteur = 1;
	    	// The channel number sits between "CANAL:" (6 characters, hence +6) and the first "/",
	    	// and the reader number between "LECTEUR:" (8 characters, hence +8) and the first "]".
	    	// For example "...CANAL:2/LECTEUR:1]" gives channel 2, reader 1.
	    	int startCanal = ressourceLecteurCPS.indexOf("CANAL:") + 6;
	    	int endCanal = ressourceLecteurCPS.indexOf("/") ;
	    	int startLecteur = ressourceLecteurCPS.indexOf("LECTEUR:") + 8;
	    	int endLecteur = ressourceLecteurCPS.indexOf("]") ;

	    	// A missing marker, a non-numeric value or an index of 15 or more throws, and the
	    	// catch below returns the stored text unchanged. A slot that galss.ini did not fill
	    	// returns "".
	    	noCanal = new Integer(ressourceLecteurCPS.substring(startCanal, endCanal)).intValue();
	    	noLecteur = new Integer(ressourceLecteurCPS.substring(startLecteur, endLecteur)).intValue();

	    	// The CPS name is looked up in ressourcePS, the table that readGalss fills from LAD 1
	    	// entries.
	    	if (prefixForCrypto)
	    		return "PSS Reader on " + ressourcePS[noCanal][noLecteur];
	    	else
	    		return ressourcePS[noCanal][noLecteur];
    	} catch (Exception e) {
    		return ressourceLecteurCPS;
    	}
    }

    /**
     * Informations sur la ressource du lecteur CPS
     */
    public void setRessourceLecteurCPS(String ressourceLecteurCPS) {
    	this.ressourceLecteurCPS = ressourceLecteurCPS;
    }

    /**
     * Informations sur la ressource du lecteur CV
     * @param getApiRessourceName Si true, alors, retour du nom de la ressource PSS
     */
    public String getRessourceLecteurVitale(boolean getApiRessourceName) {
    	return getRessourceLecteurVitale(getApiRessourceName, false);
    }

    /**
     * Informations sur la ressource du lecteur CV
     *
     * @param getApiRessourceName Si true, alors, retour du nom de la ressource PSS
     */
    public String getRessourceLecteurVitale(boolean getApiRessourceName, boolean prefixForCrypto) {
    	if (!getApiRessourceName) {
    		return ressourceLecteurVitale;
    	}

    	if (!ressourceLecteurVitale.startsWith("Lecteur PSS bi-fente")) {
    		return ressourceLecteurVitale;
    	}

    	/* Extraction du canal et du n° de lecteur */
    	try {
    		int noCanal = 1, noLecteur = 1;
	    	int startCanal = ressourceLecteurVitale.indexOf("CANAL:") + 6;
	    	int endCanal = ressourceLecteurVitale.indexOf("/") ;
	    	int startLecteur = ressourceLecteurVitale.indexOf("LECTEUR:") + 8;
	    	int endLecteur = ressourceLecteurVitale.indexOf("]") ;

	    	noCanal = new Integer(ressourceLecteurVitale.substring(startCanal, endCanal)).intValue();
	    	noLecteur = new Integer(ressourceLecteurVitale.substring(startLecteur, endLecteur)).intValue();

	    	// The Vitale name is looked up in ressourceLecteur, the table that readGalss fills
	    	// from LAD 0 entries.
	    	if (prefixForCrypto)
	    		return "PSS Reader on " + ressourceLecteur[noCanal][noLecteur];
	    	else
	    		return ressourceLecteur[noCanal][noLecteur];
    	} catch (Exception e) {
    		return ressourceLecteurVitale;
    	}
    }

    /**
     * Informations sur la ressource du lecteur CV
     */
    public void setRessourceLecteurVitale(String ressourceLecteurVitale) {
    	this.ressourceLecteurVitale = ressourceLecteurVitale;
    }



    /** Objet de connexion via Socket IHM si besoin et de gestion du démon */
    public ConnexionSocket_Demon sckDemon = null;
    /** Indique si des fichiers de configuration sont lus depuis Application Data*/
    private boolean useProgramDataConfigFile = false;
    /** Indique si des fichiers de configuration sont écrits dans Application Data*/
    private boolean saveIntoProgramData = false;
    /** Mode ECF (2 si activé) */
    private int modeECF = 0;

    /**
     * Constructeur vide
     */
    public DemonMain() {
    }
    /**
     * Toutes les tâches d'initialisation importantes doivent se faire ici
     *
     * @throws Exception Problème de chargement
     */
    private void loadConfiguration() throws Exception {
    	logger.info("  VERSION : "+CONST_DAEMON_VERSION);
    	logger.info("  JAVA    : " + System.getProperty("java.version"));
        logger.info("  OS      : " + System.getProperty("os.name"));
        logger.info("  ARCH    : " + System.getProperty("sun.arch.data.model")+" bits");

    	// Générer le fichier PID
    	try {
    		// The PID is written to the working directory, and the file is removed on normal JVM
    		// exit. A failure here is only logged.
    		File ficPID = new File("LecteurSV.pid");
    		String pid = Utilitaires.getPID();

    		FileOutputStream fos = new FileOutputStream(ficPID);
    		fos.write(pid.getBytes());
    		fos.flush();
    		fos.close();

    		ficPID.deleteOnExit();

    		logger.info("PID     : "+pid);
    	} catch (Exception e) {
    		logger.warn("Impossible de générer un fichier de PID !\n",e);
    	}

    	// Nettoyer le répertoire de tous les fichiers hs_err_pid*
    	try {
	    	// listFiles returns null if the directory cannot be read. The resulting exception is
	    	// caught and only logged.
	    	File ficHS[] = new File(".").listFiles();
	    	for (int i=0; i<ficHS.length; i++) {
	    		if (ficHS[i].isFile() && ficHS[i].getName().toLowerCase().startsWith("hs_err_pid")) {
	    			ficHS[i].delete();
	    		}
	    	}
    	} catch (Exception e) {
    		logger.warn("Impossible de supprimer les fichier hs_err_pid !\n",e);
    	}
    }

    /**
     * Constructeur
     * @param args Paramètres de la ligne de commande (non utilisés)
     */
    public DemonMain(String[] args) {
        logger.info("  Programme de gestion du lecteur de carte ");
        InetAddress ipServeur = null;
        SesamVitale sv = null;

        try {
        	loadConfiguration();

		demonMainObj = this;

		// Vérification de la version de la JVM (11 minimum)
    	String versionJavaRunning = System.getProperty("java.version");
    	// "11.0.2" gives 11 and "1.8.0_281" gives 1, which is below 11, so the program exits. A
    	// version with no dot, such as "17", skips the check entirely.
    	String[] versionSplit = versionJavaRunning.split("\\.");
    	if (versionSplit.length>1){
    		int mainVersionJava = new Integer(versionSplit[0]);
    		if (mainVersionJava<11){

                JOptionPane.showMessageDialog(null, "cette application nécessite une machine virtuelle Java 11 minimum\n" +
                		"Version installée : "+System.getProperty("java.version"), "ERREUR - Lecteur SESAM-Vitale",
                                              JOptionPane.ERROR_MESSAGE);

                System.exit(0);
    		}
    	}

        //le look and feel dépends du système d'exploitation
        int OSType = getOSType();
        // The system look and feel is set only on Windows. Other systems keep the Swing default.
        if (OSType == 1) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Recherche avec précision des sources de galss.ini
        String galssIni = "galss.ini";

        switch (OSType) {
        	case 1: // Windows
        		// On Windows the copy in the user profile, if present, takes precedence over the
        		// one in WINDIR.
        		galssIni = System.getenv("WINDIR")+"\\galss.ini";

        		// Le fichier galss.ini peut se trouver dans le profil utilisateur
        		try {
	        		File ficGalssTest = new File(System.getenv("USERPROFILE")+"\\WINDOWS\\galss.ini");
	        		if (ficGalssTest.exists()) {
	        			galssIni = System.getenv("USERPROFILE")+"\\WINDOWS\\galss.ini";
	        			logger.debug("Galss.ini => "+galssIni);
	        		}
        		} catch (Exception e) {
        		}
        		break;
        	case 2: // MacOSX
        		galssIni="/Library/Preferences/galss.ini";

        		// On kill systématiquement le processus galss au démarrage du démon
        		try {
	        		Runtime runtime = Runtime.getRuntime();
	        	    runtime.exec("killall galsvosx");
        		} catch (Exception e) {
        		}
        		break;
        	case 3: // Linux
        		galssIni="/usr/local/galss/galss.ini";
        		break;
        }

        /**
         * Lecture de la configuration
         */
        lectureConfiguration();

        	if (allowKillingGalss){
	        	logger.info("Destruction des processus GALSS pour initialisation lecteur");
			    Runtime rt = Runtime.getRuntime();
			    try {
			        if (System.getProperty("os.name").toLowerCase().indexOf("windows")>-1) {
			            rt.exec("taskkill /F /IM galsvw32.exe");
			            rt.exec("taskkill /F /IM galsvw64.exe");
			        }else{
			            rt.exec("killall galsvosx");
			        }
			    }catch(Exception e1){
			    }
        	}

        /*** Webserver */
        ListeningThread_WS threadWebServer = null;

        /*** XML/RPC */
        DemonXMLRPCServeur threadDemonXMLRPCServeur = null;

        //Generate the daemonId.js
        generateJsDaemonId();

        //Lecture de la configuration de galss
        if (readGalss(galssIni)) {
            // démarrage du serveur web
            if (webServer_startup) {
            	// The startup flags and ports used here come from lectureConfiguration, which must
            	// run first. The web and XML-RPC servers start before the client loop, which
            	// blocks this constructor.
            	threadWebServer = new ListeningThread_WS(webServerPort, this, this.useProgramDataConfigFile, saveIntoProgramData);
            }
    		// démarrage du serveur XmlRPC
            if (webService_startup) {
            	threadDemonXMLRPCServeur = new DemonXMLRPCServeur(webServicePort, this, this.useProgramDataConfigFile, saveIntoProgramData);
            }
            // démarrage du démon client
            if (daemonClient_startup) {

                sv = null;
            	// The frame is built before the session exists and receives it through
            	// setSessionSesamVitale.
            	DemonFrame demonFrame = new DemonFrame(sv, this, this.useProgramDataConfigFile, saveIntoProgramData);
            	FRM_ProgressBar progressBarFrame = new FRM_ProgressBar();

                sv=new SesamVitale();
                demonFrame.setSessionSesamVitale(sv);

            	// Lister les lecteurs au lancement
            	if (getModeLecteur() == 2) {
            		// In reader mode 2, the readers are listed once at startup.
            		demonFrame.listerLecteurs(false);
            	}

            	/* Boucle principale, arret géré par l'application via un message externe */
                while (shutdown!=true) {
                    // The address is resolved only while addr is null. After one successful
                    // conversion, later passes skip both the DNS lookup and the network
                    // configuration download.
                    if (addr == null) {
                        // Afin d'éviter les problèmes de TIMEOUT DNS, n'exécuter le
                    	//groupe que si le hostname a été indiqué et non l'adresse IP
                        if (hostname.length() > 0 & adresseIP.length() == 0) {
                            try {
                            	// Conversion hostname => IP
                            	adresseIP="";
                                InetAddress address = InetAddress.getByName(hostname);
                                adresseIP = address.getHostAddress();
                            } catch (Exception e) {
                            	adresseIP = "";
                            }
                        }

                        // Récupération de l'adresse IP via la configuration réseau
                        try {
                        	// When networkConfiguration is on, a non-empty ipadress from the
                        	// remote document replaces any address from the local file or the DNS
                        	// lookup. A failed download is ignored and the local value is kept.
                        	if (networkConfiguration) {
    	                    	SAXBuilder sxb = new SAXBuilder();
    	                    	// These features stop the parser from loading external entities or
    	                    	// DTDs that the remote document names.
    	                    	sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	                    	sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	                    	sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	             	        Document xmlDocPelneno = sxb.build(new URL(CONST_LIEN_NETWORK_CONFIGURATION));

    	             	        Element adresseIPDistanteElt = xmlDocPelneno.getRootElement().getChild("ipadress");
    	             	        if (adresseIPDistanteElt!=null && adresseIPDistanteElt.getValue().length()>0) {
    	             	        	adresseIP = adresseIPDistanteElt.getValue();
    	             	        }
                        	}
                        } catch (Exception e) {
                        }

                        if (adresseIP.length() > 0) {
                            //Conversion de l'adresse IP en format byte[]
                            try {
                                // Fewer than four dot-separated parts or a non-numeric part
                                // throws. addr is then reset to null, so the next loop pass tries
                                // the whole resolution again.
                                String[] IPfull = adresseIP.split("\\.");
                                addr = new byte[4];
                                // byteValue keeps the low 8 bits, so "192" is stored as -64, and
                                // Byte_Val turns it back into 192 in getIP. A part above 255
                                // wraps: "256" is stored as 0.
                                addr[0] = (new Integer(IPfull[0])).byteValue();
                                addr[1] = (new Integer(IPfull[1])).byteValue();
                                addr[2] = (new Integer(IPfull[2])).byteValue();
                                addr[3] = (new Integer(IPfull[3])).byteValue();
                                ipServeur = InetAddress.getByAddress(addr);
                            } catch (Exception e) {
                                addr = null;
                                ipServeur = null;
                            }
                        }
                    }

                    // Boucle d'attente des connexions entrantes et traitement
                    new ConnexionSocket_Demon(ipServeur, portServeur, sv, this, demonFrame, progressBarFrame, cryptage, showPbar, modeECF);

                    // Without a usable address the loop waits 1 s before retrying. With one, it
                    // waits 100 ms between connection cycles.
                    if (addr == null) {
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(100);
                    }
                }

                try {
                    if (sv != null) {
                        sv.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        } catch (Exception e) {
            // Catches failures from any startup step and from the main loop, including an
            // interrupted sleep.
            JOptionPane.showMessageDialog(null,
                                          "Impossible de démarrer le programme d'accès au lecteur Sesam-vitale" +
                                          "\nMessage système : " +
                                          e.getMessage(), "ERREUR",
                                          JOptionPane.ERROR_MESSAGE);
        } finally {
            if (sv!=null) 
            	sv.close();

            // Every path out of the constructor ends the process here, once the main loop has
            // stopped or startup has failed.
            System.exit(0);
        }
    }

    /**
     * Cryptage activé ou désacivé pour la communication HTTP
     * @return boolean cryptage activé ou désactivé
     */
    public boolean getCryptage() {
        return cryptage;
    }


    /**
     * Trace l'ensemble des propriétés système
     */
    public static void tracerProprietesSysteme() {
        // Only logs every system property at debug level.
        Enumeration liste = System.getProperties().propertyNames();
        while(liste.hasMoreElements()){
            String cle = (String)liste.nextElement();
            logger.debug(cle +" = " + System.getProperty(cle));
          }
    }

    /* #############################
     * Génération du fichier JS avec le daemonId
     * ############################# */
    private void generateJsDaemonId() {
        try {
            File fic = new File("htdocs");
            if (!fic.exists()) { fic.mkdir(); }
            // Overwritten at each start with the current serial number and version. htdocs is
            // created relative to the working directory.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("htdocs/daemonId.js")));
            out.write("function getDaemonSerialNumber(){return \"" + getSerialNumber() + "\";}\n");
            out.write("function getDaemonVersion() {return \"" + CONST_DAEMON_VERSION + "\";}");
            out.flush();
            out.close();
        }
        catch (Exception e) {
            logger.error("Impossible de générer le script identifiant le lecteur de cartes", e);
        }
    }

    /**
     * Main entry point
     *
     * @param args Arguments
     */
    public static void main(String[] args) {
    	// The first -evpurl= argument rewrites the eVP URL in lecteurSV.xml and exits without
    	// starting the daemon. Other arguments are ignored.
    	if (args.length>0) {

	    	// -evpurl=... : mise à jour de l'URL eVP dans la configuration puis arrêt
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-evpurl=")) {
					String url = args[i].substring(8);
					EvpUrl.changeUrl("lecteurSV.xml", url);
					System.exit(0);
				}
			}
    	}

    	new DemonMain(args);
    }

    /*
         *    Lecture du fichier Galss.ini
         */
        private boolean readGalss(String filenameGalss) {
            try {
                logger.info("Lecture du fichier galss.ini");
                /**N° de protocole PSS*/
                int PROTOCOLE_PSS = -1;
                /**N° de protocole PCSC*/
                int PROTOCOLE_PCSC = -1;
                // Replaced on each call, so readers from a previous read do not remain.
                mapPCSC = new HashMap<Integer, String>();
                int nbCanaux;
                int nbPad = 0;
                int nbLad = 0;
                int lad = 0;
                // Every slot is reset to "" so that unconfigured slots never hold null or values
                // from a previous read.
                for (int i = 0; i < 15; i++) {
                    for (int j = 0; j < 15; j++) {
                    	ressourceLecteur[i][j] = "";
                    	ressourcePS[i][j] = "";
                    	ressourceVitale[i][j] = "";
                    }
                }

                //On charge maintenant le contenu de Galss
                IniUtils ini = new IniUtils();
                ini.load(filenameGalss);

                // Connaitre les numéros des protocoles PSS et PCSC
                for (int i = 0; i < 5; i++) {
                    String valueProtocole = ini.get("PROTOCOLE" + i, "NomLib");
                    if (valueProtocole != null) {
                        if (valueProtocole.toUpperCase().contains("PCSC")) {
                            PROTOCOLE_PCSC = i;
                        } else if (valueProtocole.toUpperCase().contains("PSS")) {
                            PROTOCOLE_PSS = i;
                        }
                    }
                }

                // A missing or non-numeric NbCanaux throws. The catch then leaves all reader
                // tables empty.
                nbCanaux = new Integer(ini.get("CONFIG", "NbCanaux")).intValue();

                // En cas de présence d'un PSS, lire les ressources des canaux
                if (PROTOCOLE_PSS != -1) {
                    // Channels and pads are numbered from 1, so index 0 is never filled. A channel
                    // or pad number of 15 or more throws and stops the reading, keeping only the
                    // slots filled so far.
                    for (int i = 1; i <= nbCanaux; i++) {
                        nbPad = new Integer(ini.get("CANAL" + i, "NbPAD")).intValue();

                        for (int j = 1; j <= nbPad; j++) {
                            nbLad = new Integer(ini.get("CANAL" + i + ".PAD" + j, "NbLAD")).intValue();

                            for (int k = 1; k <= nbLad; k++) {
                                lad = new Integer(ini.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "LAD")).intValue();
                                String nomLad = ini.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "NomLAD");
                                // LAD 0 fills ressourceLecteur, 1 fills ressourcePS and 2 fills
                                // ressourceVitale. Other values are ignored, and a later LAD with
                                // the same number overwrites an earlier one in the same pad.
                                if (lad == 0) {
                                    ressourceLecteur[i][j] = nomLad;
                                }
                                if (lad == 1) {
                                    ressourcePS[i][j] = nomLad;
                                }
                                if (lad == 2) {
                                    ressourceVitale[i][j] = nomLad;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            	logger.warn("Impossible d'accéder au fichier galss.ini");
            }


            /////////////////////////////////////////////////////////////
        	// PCSC : Lecture du fichier pcsc.xml
            /////////////////////////////////////////////////////////////
    		logger.info("Lecture du fichier pcsc.xml");
        	try {
	        	File ficPcscConfig = new File("pcsc.xml");
	        	// pcsc.xml is looked for in the working directory. Without it, mapPCSC stays
	        	// empty.
	        	if (ficPcscConfig.exists()) {
		        	SAXBuilder sxb = new SAXBuilder();
		 	        Document docPcsc = sxb.build(ficPcscConfig);

		 	        // Liste des lecteurs : <lecteur num="...">nom</lecteur>
		        	List<Element> lstLecteursPcscElt = docPcsc.getRootElement().getChildren("lecteur");

		        	for (int i=0;i<lstLecteursPcscElt.size();i++) {
		        		Element lecPcscElt = lstLecteursPcscElt.get(i);
		        		// A missing or non-numeric num throws and shows the error dialog, keeping
		        		// the readers already added. A num of 0 or less is skipped, and a repeated
		        		// num replaces the earlier name.
		        		int numLecteur = new Integer(lecPcscElt.getAttributeValue("num"));
		        		String nomLecteur = lecPcscElt.getValue();

		        		if (numLecteur>0) {
		        			mapPCSC.put(numLecteur, nomLecteur);
		        		}
		        	}

		        	return true;
	        	}
        	} catch (Exception e) {
				JOptionPane.showMessageDialog(null,
						                          "Impossible d'accéder au fichier pcsc.xml\n" +
						                          "ou structure du fichier pcsc.xml incorrecte !", "ERREUR",
						                          JOptionPane.ERROR_MESSAGE);
		    }

            return true;
        }


        /**
         * OS utilisé : 1=Windows, 2=MacOSX, 3=Linux
         * @return int 1=Windows, 2=MacOSX, 3=Linux
         */
        public int getOSType() {
            // Anything that is neither Windows nor Mac, including other Unix systems, is treated
            // as 3.
            String osName = System.getProperty("os.name").toUpperCase();

            // Recherche de l'OS
            if (osName.indexOf("WINDOWS") > -1) {
                return 1;
            } else if (osName.indexOf("MAC") > -1) {
                return 2;
            } else {
                return 3;
            }
        }

        /**
         * Lecture du fichier de configuration
         */
        private void lectureConfiguration() {
            // Répertoire de base
            ///////////////////////////////////////////////////
            String appPath = System.getProperty("user.dir") + System.getProperty("file.separator");
            String ficConfig = appPath + "lecteurSV.xml";
            ///////////////////////////////////////////////////

            // Répertoire utilisateur
            ///////////////////////////////////////////////////
            String ficConfigHome = System.getProperty("user.home") + System.getProperty("file.separator") +
            					   "jFSE" + System.getProperty("file.separator") +
            					   "Lecteur" + System.getProperty("file.separator") +
					               "lecteurSV.xml";

            logger.info("Recherche du fichier de configuration utilisateur : " + ficConfigHome);
            // A copy under the user's home jFSE/Lecteur directory takes precedence over the one in
            // the working directory.
            if (new File(ficConfigHome).exists()) {
            	ficConfig = ficConfigHome;

            	logger.info(" [OK]");
            } else {
            	logger.info(" [FAILED]");
            }
            ///////////////////////////////////////////////////

            logger.info("Lecture du fichier de configuration : " + ficConfig);

            // Contrôle de l'existence du fichier de configuration
            File monFichierConfig = new File(ficConfig);
			boolean ficConfigPresent = false;
			if (monFichierConfig.exists()) {
				ficConfigPresent = true;
			}
			// The classpath copy of lecteurSV.xml is used only when no external file exists.
			InputStream is = null;
			try {
				is = this.getClass().getResourceAsStream("/lecteurSV.xml");
				if (is!=null)
					ficConfigPresent = true;
			} catch (Exception e) {
			}

			if (ficConfigPresent) {
				// Lecture depuis le fichier externe ou la ressource interne
				try {
	                Document document = null;
	                if (monFichierConfig.exists()) {
                        // The address always ends in the separator plus "lecteurSV.xml", which is
                        // 14 characters, so this keeps just the directory with no trailing
                        // separator: "/opt/app/lecteurSV.xml" becomes "/opt/app". Renaming the
                        // file changes this count.
                        repertoireFichierConfigurationUtilisable = monFichierConfig.getAbsolutePath().substring(0,monFichierConfig.getAbsolutePath().length()-14);

	                	FileReader fr1 = new FileReader (ficConfig);

	                	SAXBuilder sxb = new SAXBuilder();
	 	                document = sxb.build(fr1);
	 	                fr1.close();

	 	                logger.info("Utilisation de la configuration externe via fichier trouvé ( répertoire : " + repertoireFichierConfigurationUtilisable +" )");
	                } else {
		 	            SAXBuilder sxb = new SAXBuilder();
		 	            document = sxb.build(is);
	 	                logger.info("Utilisation de la configuration interne...");
	                }
	                if (is!=null) is.close();

                    // The root must contain a configuration element. Without it, racine is null
                    // and the next line throws, which leads to the error dialog and exit.
                    Element racine = document.getRootElement().getChild("configuration");
                    Element noeud = racine.getChild("startup");

                    // Without a startup element, none of the socket settings are read, and the
                    // field defaults stay in place (timeout 200, port 0).
                    if (noeud != null) {
                        /**************************************************
                         * Serveur socket
                         **************************************************/
                        if (noeud.getValue().equalsIgnoreCase("OFF")) {
                            // OFF only disables the socket client loop. The webserver and
                            // webservice sections below are still read.
                            daemonClient_startup = false;
                        } else {
                            // serialNumber and its flag are static, so the serial number is worked
                            // out only once per JVM, even if the configuration is read again. The
                            // %VARIABLE% expansion below still runs on every read.
                            if (!serialNumberInitialized) {
                                // Identifiant de compatibilité pour le calcul du numéro de série
                                noeud = racine.getChild("idcompatibility");
                                if (noeud!=null) {
                                    try {
                                        idCompatibility = Integer.parseInt(noeud.getValue());
                                    } catch (Exception e) {
                                        //idCompatibility reste à sa valeur par défaut
                                    }
                                }

                                noeud = racine.getChild("serialnumber");

                                if (noeud == null) {
                                    // Générer l'adresse MAC comme numéro de série
                                	serialNumber = new AddressMACInfo().getMacAdress(idCompatibility);

                                	if (serialNumber.length()==0) {
                                        // InetAddress.toString gives the host name, a slash and
                                        // the literal address. This call can throw, which leads to
                                        // the configuration error dialog and exit.
                                        serialNumber = InetAddress.getLocalHost().toString();
                                	}
                                } else {
                                    if (noeud.getValue().length() == 0) {
                                        // Générer l'adresse MAC comme numéro de série
                                    	serialNumber = new AddressMACInfo().getMacAdress(idCompatibility);

                                    	if (serialNumber.length()==0) {
                                        	serialNumber = InetAddress.getLocalHost().toString();
                                    	}
                                    } else {
                                        serialNumber = racine.getChild("serialnumber").getValue();
                                    }
                                }

                                if (serialNumber.length() == 0) {
                                    JOptionPane.showMessageDialog(null,
                                                                  "Impossible d'attribuer un numéro de série automatiquement !" +
                                                                  "\nVous devez spécifier ce numéro manuellement.", "ERREUR",
                                                                  JOptionPane.ERROR_MESSAGE);
                                    System.exit(0);
                                }
                            }

                            // Le numéro de série peut désigner une variable d'environnement : %VARIABLE%
                            //////////////////////////////////////////////////////
                        	try {
                                // "%COMPUTERNAME%" is replaced by that variable's value. If the
                                // variable is unset or empty, the text stays as written. "%" alone
                                // and "%%" are left as they are.
                                if (serialNumber.length()>1) {
                                	char firstChar = serialNumber.charAt(0);
                                	char lastChar = serialNumber.charAt(serialNumber.length()-1);
                                	String variableEnv = serialNumber.substring(1,serialNumber.length()-1);
                                	if (firstChar == '%' && lastChar == '%' && variableEnv.length()>0) {
                                		String resultatVEnv = System.getenv(variableEnv);
                                		if (resultatVEnv!=null && resultatVEnv.length()>0) {
                                			logger.info("Conversion noSerie : "+serialNumber+" ==> "+resultatVEnv);
                                			serialNumber = resultatVEnv;
                                		}
                                	}
                                }
                        	} catch (Exception e) {
                        		logger.info("Impossible de récupérer les variables d'environnement du système");
                        	}

                        	serialNumberInitialized = true;
                            logger.info("Numéro de série communication : " + serialNumber);

                            // timeout and port are required whenever startup is not OFF. If either
                            // is missing or not a number, the configuration is rejected and the
                            // program exits.
                            timeout = (new Integer(racine.getChild("timeout").getValue())).intValue();
                            portServeur = (new Integer(racine.getChild("port").getValue())).intValue();
                            // Defaults to 8090 when portXmlrpc is absent or not a number.
                            portServeurXmlRPC = 8090;
                            if (racine.getChild("portXmlrpc") != null) {
                                try {
                                    portServeurXmlRPC = (new Integer(racine.getChild("portXmlrpc").getValue())).
                                            intValue();
                                }catch (Exception e) {
                                    // par défaut
                                    portServeurXmlRPC = 8090;
                                }
                            }

                            // Recherche de l'adresse IP ou du hostname
                            adresseIP = "";
                            // A non-empty ipadress takes precedence, and hostname is read only
                            // when it is empty. The main loop then resolves hostname through DNS.
                            if (racine.getChild("ipadress") != null) {
                                adresseIP = racine.getChild("ipadress").getValue();
                            }

                            if (adresseIP.length() == 0) {
                                if (racine.getChild("hostname") != null) {
                                    hostname = racine.getChild("hostname").getValue();
                                }
                            }

                            // Autorisation de killer les processus GALSS
							allowKillingGalss = false;
							try {
	                            if (racine.getChild("killGalss") != null) {
	                            	if (racine.getChild("killGalss").getValue().equalsIgnoreCase("ON")) {
	                            		allowKillingGalss = true;
	                            		logger.info("Kill Galss on error : ON");
	                            	}
	                            }
							} catch (Exception e) {}

                            // Activer la recherche des cartes virtuelles de CPS & CV
							cartesVirtuelles = false;
							try {
	                            if (racine.getChild("cartesVirtuelles") != null) {
	                            	if (racine.getChild("cartesVirtuelles").getValue().equalsIgnoreCase("ON")) {
	                            		cartesVirtuelles = true;
	                            		logger.info("Activation des cartes virtuelles : ON");
	                            	}
	                            }
							} catch (Exception e) {};

							useMica = true;
							try {
                                if (racine.getChild("mica") != null) {
                                    if (racine.getChild("mica").getValue().equalsIgnoreCase("OFF")) {
                                    	useMica = false;
                                        logger.info("Désactivation de MICA pour la lecture CV : ON");
                                    }
                                }
							} catch (Exception e) {};

							modeECF = 0;
							try {
	                            if (racine.getChild("modeECF") != null) {
	                            	if (racine.getChild("modeECF").getValue().equalsIgnoreCase("ON")) {
	                            		// ON is stored as 2, which is the value passed to
	                            		// ConnexionSocket_Demon. Any other value leaves 0.
	                            		modeECF = 2;
	                            	}
	                            }
							} catch (Exception e) {};


                            /** Récupérer l'URL du module eVP, utilisée dans l'IHM */
							try {
                            	if (racine.getChild("EVP") != null &&
                            		racine.getChild("EVP").getChild("url") != null) {
                            		String urlTrouvee = racine.getChild("EVP").getChild("url").getValue();
                            		if (urlTrouvee.length()>0) {
                            			evpUrl = urlTrouvee;
                            		}
								}
							} catch (Exception e) {
								logger.info("Impossible de récupérer l'adresse du module EVP - Utilisation de l'adresse par défaut : "+evpUrl);
							}

                            // Paramétrage du proxy
							try {
	                            if (racine.getChild("proxy") != null) {
	                            	if (racine.getChild("proxy").getChild("host") != null &&
	                            			racine.getChild("proxy").getChild("host").getValue().length()>0) {
	                            		proxyHost = racine.getChild("proxy").getChild("host").getValue();
	                            		if (proxyHost.length()>0) {
	                            			logger.info("Proxy host : "+proxyHost);
	                            			// These are JVM-wide system properties. They also
	                            			// apply to the later URL download of the network
	                            			// configuration. The non-proxy list is set only
	                            			// together with a host.
	                            			System.setProperty("http.proxyHost", proxyHost);
	                            			System.setProperty("http.nonProxyHosts",nonProxyHosts);
	                            		}
	                            	}

	                            	if (racine.getChild("proxy").getChild("port") != null &&
	                            			racine.getChild("proxy").getChild("port").getValue().length()>0) {
	                            		// A non-numeric port throws, and the rest of the proxy
	                            		// block is skipped with a log message. A value of 0 or
	                            		// less is ignored.
	                            		proxyPort = new Integer(racine.getChild("proxy").getChild("port").getValue()).intValue();
	                            		if (proxyPort>0) {
	                            			logger.info("Proxy port : "+proxyPort);
	                            			System.setProperty("http.proxyPort", new Integer(proxyPort).toString());
	                            		}

	                            	}

	                            }
							} catch (Exception e) {logger.info("Impossible de récupérer les infos de proxy !");};


							// Paramétrage du mode CRYPTAGE
                            cryptage = false;
                            try {
								if (racine.getChild("encryption") != null) {
									if (racine.getChild("encryption").getValue().
											equalsIgnoreCase("ON")) {
										cryptage = true;
									}
								}
							} catch (Exception e) {
							}

                            // Paramétrage de la configuration réseau
                            networkConfiguration = false;
                            try {
								if (racine.getChild("networkConfiguration") != null) {
									if (racine.getChild("networkConfiguration").getValue().equalsIgnoreCase("ON")) {
										networkConfiguration = true;
									}
								}
							} catch (Exception e) {
							}

                            // Paramétrage du mode de communication avec les lecteurs de carte
                            modeLecteur = 0;
                            try {
								if (racine.getChild("modeLecteur") != null) {
									modeLecteur = new Integer(racine.getChild("modeLecteur").getValue()).intValue();
								}
							} catch (Exception e) {
							}

                            if (racine.getChild("showPbar") != null &&
									racine.getChild("showPbar").getValue().
										equalsIgnoreCase("ON")) {
								showPbar = true;
							} else {
								showPbar = false;
							}
                        }
                    }

                    /**************************************************
                     * serveur web
                     **************************************************/
                    noeud = racine.getChild("webserver");
                    if (noeud != null) {
                        // Once the element exists, startup is required, and port is also required
                        // when startup is ON. A missing child ends in the error dialog and exit.
                        // Nothing here sets the flag back to false.
                        if (noeud.getChild("startup").getValue().
                            equalsIgnoreCase("ON")) {
                            webServer_startup = true;
                            webServerPort = (new Integer(noeud.getChild("port").getValue())).intValue();
                        }
                    }

                    /**************************************************
                     * serveur XML-RPC
                     **************************************************/
                    noeud = racine.getChild("webservice");
                    if (noeud != null) {
                        if (noeud.getChild("startup").getValue().
                            equalsIgnoreCase("ON")) {
                            webService_startup = true;
                            webServicePort = (new Integer(noeud.getChild("port").getValue())).intValue();
                        }
                    }

                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null,
                                                  "Impossible de démarrer le programme d'accès au lecteur Sesam-vitale." +
                                                  "\nLe fichier de configuration est illisible !" +
                                                  "\nMessage système : " + e.getMessage(), "ERREUR",
                                                  JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
            } else {
            	// Le fichier de configuration n'existe pas -> contruire la configuration par défaut
                try {
         			logger.info("Utilisation de la configuration par défaut...");

                    // Nom de la machine comme numéro de série
                    serialNumber = InetAddress.getLocalHost().toString();

                    if (serialNumber.length() == 0) {
                        JOptionPane.showMessageDialog(null,
                                                      "Impossible d'attribuer un numéro de série automatiquement !" +
                                                      "\nVous devez spécifier ce numéro manuellement.", "ERREUR",
                                                      JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    }

                    logger.info("Numéro de série communication : " + serialNumber);

                    // 5000 ms here, against 200 ms when the file gives no timeout.
                    timeout = 5000;
                    portServeur = 6001;
                    portServeurXmlRPC = 8090;
                    adresseIP = "127.0.0.1";

                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null,
                                                  "Impossible de démarrer le programme d'accès au lecteur Sesam-vitale." +
                                                  "\nImpossible de charger la configuration !" +
                                                  "\nMessage système : " + e.getMessage(), "ERREUR",
                                                  JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
            }
        }

        /**
         * converts a byte into an unsigned byte
         * @param Octet byte number to convert
         * @return int positive value
         */
        public int Byte_Val(byte Octet) {
            // Adds 256 to negative values to read the byte as unsigned: (byte)0xC0 is -64, which
            // gives 192. The result is always in 0..255.
            int Calcul = Octet;

            if (Calcul < 0) {
                Calcul = Calcul + 256;
            }
            return Calcul;
        }
}
