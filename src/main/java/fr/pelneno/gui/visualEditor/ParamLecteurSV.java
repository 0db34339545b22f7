/*
 * Builds a fixed-size settings dialog with two tabs and persists it as lecteurSV.xml in the
 * configuration directory reported by demonMain. The network tab holds server, service and flag
 * settings; the reader tab chooses how card readers are driven, and in multi-reader mode it also
 * writes lecteurs.properties. The constructor creates every widget through lazy getters called
 * from initialize, then loadXMLConfig fills them from the file, or from demonMain defaults, and
 * loads an optional profils.xml list. Key and click listeners raise the shared modified flag,
 * which the window-closing handler checks before offering to save. Saving runs
 * verificationFormulaire and then saveXMLConfig, which rebuilds the whole XML text from the
 * widgets and may end the process.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.DemonMain;
import fr.pelneno.SesamVitale;
import fr.pelneno.StreamSV;
import fr.pelneno.dataModels.CBOProfil;
import fr.pelneno.dataModels.LimitedTextFieldPro;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.utils.AddressMACInfo;
import fr.pelneno.utils.Utilitaires;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** Interface permettant de paramétrer l'application, à savoir:
 *  <ul>
 * 		<li>adresse et port d'acces à l'application JFSE</li>
 * 		<li>activer le mode paramétrage distant</li>
 * 		<li>afficher l'indicateur de progression lors de l'accès aux cartes</li>
 *      <li>activation du serveur Web de gestion des cartes SESAM-Vitale</li>
 *      <li>activation du service XML/RPC PELNENO de gestion locale des cartes</li>
 *  </ul>
 *  <br\>
 */

public class ParamLecteurSV extends JDialog {
	/**
	 * Class-wide log4j logger. Failures to load profiles, list readers or write
	 * lecteurs.properties are reported here, not in a dialog.
	 */
	static Logger logger=Logger.getLogger(ParamLecteurSV.class);
	static final long serialVersionUID = 0L;
	/**
	 * Connecteur Sesam-Vitale
	 */
	private SesamVitale sv = null;
	/**
	 * Gate for the listeners of the two reader combos: while it is false, selection changes reach
	 * neither demonMain nor lecteurs.properties. It starts false, so nothing is written until
	 * listerLecteurs has finished once. listerLecteurs and the listeners themselves drop it to
	 * false around programmatic refills and cross-selections.
	 */
	private boolean canSaveLecteurs=false;
	/** ID de compatibilité JFSE **/
	private int idCompatibility=1;
	
	/**
	 * Makes the three reader-mode radio buttons mutually exclusive. The buttons are added in the
	 * constructor because they exist only after initialize has built the reader tab.
	 */
	private ButtonGroup buttonGroupMode=new ButtonGroup();
	private JPanel jContentPane = null;
	private JLabel jLabel = null;  //  @jve:decl-index=0:visual-constraint="44,255"
	private JLabel jLabel1 = null;  //  @jve:decl-index=0:visual-constraint="44,330"
	private LimitedTextFieldPro TXT_IPSERVEUR = null;
	private LimitedTextFieldPro TXT_PORTSERVEUR = null;
	private JLabel jLabel2 = null;  //  @jve:decl-index=0:visual-constraint="46,412"
	private LimitedTextFieldPro TXT_TIMEOUTSERVEUR = null;
	private JButton CMD_Sauvegarder = null;  //  @jve:decl-index=0:visual-constraint="350,377"
	
	private JTextField TXT_NUMDAEMON = null;  //  @jve:decl-index=0:visual-constraint="348,242"
	/**
	 * Set by key presses in text fields and by clicks on checkboxes and mode buttons. Programmatic
	 * setText or setSelected calls never set it, so values loaded from the file or applied from a
	 * profile do not, on their own, trigger the save prompt on close.
	 */
	private boolean modified=false;
	/**
	 * Reference to this dialog, used as dialog parent and dispose target inside anonymous
	 * listeners and helper methods. The constructor assigns it before loadXMLConfig runs, because
	 * that method's error path disposes through it.
	 */
	private ParamLecteurSV monForm=null;
	private JPanel jPanel2 = null;
	private JButton CMD_Annuler = null;
	private JPanel PAN_ConfigurationRSX = null;
	/** numéro de série généré automatiquement **/
	private String numeroAutomatique="";
	/**
	 * Supplies the configuration directory, default values, current reader resources and the
	 * ressourcePS table. Every load and save path dereferences it without a null check, so it must
	 * be non-null.
	 */
	private DemonMain demonMain=null;
	private JCheckBox CHK_DemonClientActivation = null;
	private JLabel jLabel5 = null;
	private JLabel jLabel41 = null;
	private JLabel jLabel411 = null;
	private LimitedTextFieldPro TXT_PORTWEBSERVICE = null;
	private JCheckBox CHK_WebServiceActivation = null;
	private JLabel jLabel111 = null;
	private LimitedTextFieldPro TXT_PORTWEBSERVER = null;
	private JCheckBox CHK_WebServerActivation = null;
	private JLabel jLabel6 = null;
	private JTextField TXT_HOSTNAME = null;
	private JLabel jLabel7 = null;
	private JCheckBox CHK_PBar = null;
	private JCheckBox CHK_ConfigDistante = null;
	/** verrouillage des paramètres de configuration **/
	private boolean lockConfiguration=false;
	/** lecture des fichiers de configuration depuis ProgramData (windows) **/
	private boolean readFromProgramData=false;
	/** écriture des fichiers de configuration dans ProgramData (windows) **/
	private boolean saveIntoProgramData=false;
	private JCheckBox CHK_Securisation = null;
	private JCheckBox CHK_ModeECF = null;
	private JLabel jLabel1111 = null;
	private JTextField TXT_URLEVP = null;
	private JLabel jLabel21 = null;  //  @jve:decl-index=0:visual-constraint="19,171"
	private JLabel jLabel8 = null;
	private JLabel jLabel14 = null;
	private JLabel jLabel141 = null;
	private JLabel jLabel4 = null;
	private JLabel jLabel81 = null;
	private JLabel jLabel82 = null;
	private JPanel jPanel = null;
	private JComboBox CBO_Profils = null;  //  @jve:decl-index=0:visual-constraint="192,373"
	private JLabel jLabel11 = null;
	private LimitedTextFieldPro TXT_PORTSERVEURXMLRPC = null;
	private JLabel jLabel811 = null;  //  @jve:decl-index=0:visual-constraint="23,466"
	private JLabel jLabel812 = null;
	private JLabel jLabel813 = null;
	private JTextField TXT_PROXYHOST = null;
	private LimitedTextFieldPro TXT_PROXYPORT = null;
	private JTabbedPane jTabbedPane = null;
	private JPanel jPanel1 = null;
	private JPanel jPanel3 = null;
	private JPanel jPanel4 = null;
	private JPanel jPanel32 = null;
	private JPanel jPanel5 = null;
	private JLabel jLabel83 = null;
	private JRadioButton OPT_ModeStd = null;
	private JTextPane jTextPane = null;
	private JRadioButton OPT_ModePCSC = null;
	private JTextPane jTextPane1 = null;
	private JRadioButton OPT_ModeMulti = null;
	private JTextPane jTextPane11 = null;
	private JPanel jPanel6 = null;
	private JLabel jLabel3 = null;
	private JLabel jLabel42 = null;
	private JComboBox CBO_LecteurCPS = null;
	private JComboBox CBO_LecteurVitale = null;
	private JButton CMD_ListerLecteurs = null;
	private JCheckBox CHK_KillGalss = null;
	private JCheckBox CHK_CartesVirtuelles = null;
	private JCheckBox CHK_Mica = null;
	private JTextField TXT_IDCOMPATIBILITY = null;
	/**
	 * Force l'adresse IP
	 *
	 * @param ipServeur adresse ip forcée
	 */
	public void forceIP(String ipServeur){
		// Changes only the displayed text; modified stays as it was, so closing the window
		// afterwards does not by itself prompt to save this value.
		TXT_IPSERVEUR.setText(ipServeur);
	}
	/**
	 * Panneau de boutons Sauvegarder / Annuler
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel2() {
		// Built once: a right-aligned flow with 10-pixel gaps holding Enregistrer, then Annuler,
		// docked at the bottom of the content pane.
		if (jPanel2 == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			flowLayout.setVgap(10);
			flowLayout.setHgap(10);
			jPanel2 = new JPanel();
			jPanel2.setLayout(flowLayout);
			jPanel2.add(getCMD_Sauvegarder(), null);
			jPanel2.add(getCMD_Annuler(), null);
		}
		return jPanel2;
	}
	/**
	 * This method initializes CMD_Annuler	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCMD_Annuler() {
		if (CMD_Annuler == null) {
			CMD_Annuler = new JButton();
			CMD_Annuler.setText("Annuler");
			CMD_Annuler.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Disposes at once, without validation or a save prompt. This bypasses the
					// windowClosing handler, so any unsaved edits are dropped silently.
					monForm.dispose();
				}
			});
		}
		return CMD_Annuler;
	}
	/**
	 * Construit le panneau de configuration et charge la configuration existante
	 */
	public ParamLecteurSV(DemonMain demonMain, boolean readFromProgramData,boolean saveIntoProgramData, SesamVitale sv) {
		// initialize must run before anything else here: it creates every component, including the
		// radio buttons grouped below and every field loadXMLConfig writes into.
		super();
		initialize();
		// Assigned before loadXMLConfig, whose catch block calls monForm.dispose(); the other way
		// round would throw a NullPointerException there.
		monForm=this;
		this.demonMain=demonMain;
		this.readFromProgramData=readFromProgramData;
		this.saveIntoProgramData=saveIntoProgramData;
		buttonGroupMode.add(OPT_ModeStd);
		buttonGroupMode.add(OPT_ModePCSC);
		buttonGroupMode.add(OPT_ModeMulti);
		setTitle("Panneau de configuration - version "+DemonMain.CONST_DAEMON_VERSION);
		this.sv=sv;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog using the 753x729 size set in initialize. On a 1920x1080 screen the
		// corner lands at ((1920-753)/2, (1080-729)/2) = (583, 175) after integer division.
		this.setLocation( ((screen.width - this.getSize().width)/2), ((screen.height - this.getSize().height)/2));
		// Runs last so that every widget exists. On an unreadable or incomplete file it shows an
		// error and disposes the dialog before the caller gets to show it.
		loadXMLConfig();
	}
	/** Effectue les différentes vérifications dans le formulaire
	 * 
	 * @return true si le formulaire est conforme, false dans le cas contraire
	 */
	private boolean verificationFormulaire() {
		// The server address, server port, XML-RPC port and timeout are checked only when the
		// client checkbox is ticked; otherwise they are saved exactly as typed.
		if(CHK_DemonClientActivation.isSelected()){
			boolean ipVerifEnabled=true;
			// pas de contrôle de l'IP si seul le hostname est saisi, ou si rien n'est saisi en paramétrage automatique
			if((CHK_ConfigDistante.isSelected() && TXT_IPSERVEUR.getText().length()==0 && TXT_HOSTNAME.getText().length()==0) || (TXT_IPSERVEUR.getText().length()==0 && TXT_HOSTNAME.getText().length()>0)) ipVerifEnabled=false;
			if(ipVerifEnabled){
				String[] ip=this.TXT_IPSERVEUR.getText().split("\\.");
				int i=0;
				if(ip.length!=4){
					JOptionPane.showMessageDialog(monForm,"L'adresse IP du serveur saisie est invalide\nFormat attendu : 000.000.000.000","Informations",JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
				try{
					for(i=0;i<4;i++){
						int nb=new Integer(ip[i]);
						if(nb<0 || nb >255){
							JOptionPane.showMessageDialog(monForm,"L'adresse IP du serveur saisie est invalide\nFormat attendu : 000.000.000.000","Informations",JOptionPane.INFORMATION_MESSAGE);
							return false;
						}
					}
				}
				catch(Exception e){
					JOptionPane.showMessageDialog(monForm,"L'adresse IP du serveur saisie est invalide\nFormat attendu : 000.000.000.000","Informations",JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
			int noPort=0;
			try{
				// The port must parse and lie in 1..65535. An empty field throws and is reported
				// through the catch with the raw text, while "0" or "70000" is reported with the
				// parsed number.
				noPort=new Integer(this.TXT_PORTSERVEUR.getText());
				if(noPort<1 || noPort>65535){
					JOptionPane.showMessageDialog(monForm,"Le numéro de port saisi ("+noPort+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(monForm,"Le numéro de port saisi ("+this.TXT_PORTSERVEUR.getText()+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			try{
				// The XML-RPC port follows the same 1..65535 rule; the noPort variable is reused
				// since each check returns on failure.
				noPort=new Integer(this.TXT_PORTSERVEURXMLRPC.getText());
				if(noPort<1 || noPort>65535){
					JOptionPane.showMessageDialog(monForm,"Le numéro de port XML-RPC Serveur saisi ("+noPort+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(monForm,"Le numéro de port XML-RPC Serveur saisi saisi ("+this.TXT_PORTSERVEURXMLRPC.getText()+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			int timeo=0;
			try{
				// The timeout only has to parse and be at least 1; no upper bound is checked here.
				timeo=new Integer(this.TXT_TIMEOUTSERVEUR.getText());
				if(timeo<1){
					JOptionPane.showMessageDialog(monForm,"Le délai de réponse saisi - timeout - ("+timeo+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(monForm,"Le délai de réponse saisi - timeout - ("+this.TXT_TIMEOUTSERVEUR.getText()+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		// The web server and XML-RPC service ports are validated only when their own checkbox is
		// ticked, independently of the client checkbox, with the same 1..65535 rule.
		if(CHK_WebServerActivation.isSelected()){
			try{
				int noPort=new Integer(this.TXT_PORTWEBSERVER.getText());
				if(noPort<1 || noPort>65535){
					JOptionPane.showMessageDialog(monForm,"Le numéro de port saisi ("+noPort+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(monForm,"Le numéro de port saisi ("+this.TXT_PORTWEBSERVER.getText()+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		if(CHK_WebServiceActivation.isSelected()){
			try{
				int noPort=new Integer(this.TXT_PORTWEBSERVICE.getText());
				if(noPort<1 || noPort>65535){
					JOptionPane.showMessageDialog(monForm,"Le numéro de port saisi ("+noPort+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(monForm,"Le numéro de port saisi ("+this.TXT_PORTWEBSERVICE.getText()+") est invalide !","Informations",JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		// Reaching this line means every enabled section passed. The first failing check shows its
		// own message and returns false without looking at the rest.
		return true;
	}
	/** Charge la configuration XML */
	private void loadXMLConfig(){
		SAXBuilder sxb = new SAXBuilder();
		// Defaults used when the file lacks the optional elements: client on, web server and
		// service off, MICA in use (box unticked), every other flag off. They are also what the
		// checkboxes receive when the file does not exist.
		boolean daemonClient_startup=true;
		boolean webServer_startup=false;
		boolean webService_startup=false;
		boolean showPBar=false;
		boolean networkConfiguration=false;
		boolean cryptage=false;
		boolean modeECF=false;
		boolean killGALSS=false;
		boolean activationCartesVirtuelles=false;
		
		boolean useMica=true;
		
		String evpUrl="";
		String proxyPort="";
		String proxyHost="";
		String nomFichier="";
		try{
			// lecteurSV.xml lives in demonMain's configuration directory. Only the profile file
			// path below depends on readFromProgramData.
			nomFichier=demonMain.getRepertoireFichierConfigurationUtilisable()+System.getProperty("file.separator")+"lecteurSV.xml";
			File ficConfig=new File(nomFichier);
			// Without the file, the else branch fills the fields from demonMain and leaves the
			// ports, web ports and proxy empty.
			if(ficConfig.exists())
			{
				FileReader fr1=new FileReader(nomFichier);
				Document document = sxb.build(fr1);
				fr1.close();
				Element racine = document.getRootElement();
				// --------------- Récupération des informations --------------------------
				String serialNumber="";
				// hostname is optional: a missing element clears the field rather than keeping
				// what was there.
				if(racine.getChild("configuration").getChild("hostname")!=null){
					TXT_HOSTNAME.setText(racine.getChild("configuration").getChild("hostname").getValue());
				}
				else{
					TXT_HOSTNAME.setText("");
				}
				// Read before serialnumber because the MAC-based number generated below depends on
				// idCompatibility. An unparsable value is ignored and the previous value,
				// initially 1, is kept.
				Element noeud=racine.getChild("configuration").getChild("idcompatibility");
				//l'élément idcompatibility n'existe pas -> valeur par défaut
				if(noeud==null){
					idCompatibility=1;
				}
				else{
					try{
						idCompatibility=Integer.parseInt(noeud.getValue()); 
					}
					catch(Exception e){}
				}
				noeud=racine.getChild("configuration").getChild("serialnumber");
				//le numéro de série n'existe pas -> il faut le créer à partir de l'adresse MAC
				if(noeud==null){
					AddressMACInfo adr=new AddressMACInfo();
					serialNumber=adr.getMacAdress(idCompatibility);
					//Si aucune adresse MAC détectée -> adresse IP
					if(serialNumber.length()==0){
						InetAddress inetaddress=InetAddress.getLocalHost();
						serialNumber=inetaddress.toString();
					}
					if(serialNumber.length()!=0){
						numeroAutomatique=serialNumber;
					}
				}
				else{
					// An element that is present but empty is handled like a missing one: a number
					// is generated and remembered in numeroAutomatique. A non-empty value is shown
					// as is and never marked as generated.
					if(noeud.getValue().length()==0){
						AddressMACInfo adr=new AddressMACInfo();
						serialNumber=adr.getMacAdress(idCompatibility);
						if(serialNumber.length()==0){
							InetAddress inetaddress=InetAddress.getLocalHost();
							serialNumber=inetaddress.toString();
						}
						if(serialNumber.length()!=0){
							numeroAutomatique=serialNumber;
						}
					}
					else{
						serialNumber=noeud.getValue();
					}
				}
				// configuration, startup, webserver/startup and webservice/startup are mandatory.
				// If one is missing, getChild returns null and the NullPointerException reaches
				// the outer catch, which reports the file as incorrect. Only OFF (any case) stops
				// the client, while only ON starts the web server or the service.
				if(racine.getChild("configuration").getChild("startup").getValue().equalsIgnoreCase("OFF"))daemonClient_startup=false;
				else daemonClient_startup=true;
				if(racine.getChild("configuration").getChild("webserver").getChild("startup").getValue().equalsIgnoreCase("ON"))webServer_startup=true;
				else webServer_startup=false;
				if(racine.getChild("configuration").getChild("webservice").getChild("startup").getValue().equalsIgnoreCase("ON"))webService_startup=true;
				else webService_startup=false;
				// Optional flags: an absent element counts as OFF, and only the value ON, in any
				// case, turns them on. For example, showPbar "on" ticks the box, while "yes"
				// leaves it unticked.
				if(racine.getChild("configuration").getChild("showPbar")==null)showPBar=false;
				else if(racine.getChild("configuration").getChild("showPbar").getValue().equalsIgnoreCase("ON"))showPBar=true;
				else showPBar=false;
				if(racine.getChild("configuration").getChild("networkConfiguration")==null)networkConfiguration=false;
				else if(racine.getChild("configuration").getChild("networkConfiguration").getValue().equalsIgnoreCase("ON"))networkConfiguration=true;
				else networkConfiguration=false;
				// lock goes straight into the field rather than a local variable. It decides
				// further down whether the widgets are frozen, and saveXMLConfig writes it back
				// unchanged.
				if(racine.getChild("configuration").getChild("lock")==null)lockConfiguration=false;
				else if(racine.getChild("configuration").getChild("lock").getValue().equalsIgnoreCase("ON"))lockConfiguration=true;
				else lockConfiguration=false;
				if(racine.getChild("configuration").getChild("encryption")==null)cryptage=false;
				else if(racine.getChild("configuration").getChild("encryption").getValue().equalsIgnoreCase("ON"))cryptage=true;
				else cryptage=false;
				if(racine.getChild("configuration").getChild("killGalss")==null)killGALSS=false;
				else if(racine.getChild("configuration").getChild("killGalss").getValue().equalsIgnoreCase("ON"))killGALSS=true;
				else killGALSS=false;
				if(racine.getChild("configuration").getChild("cartesVirtuelles")==null)activationCartesVirtuelles=false;
				else if(racine.getChild("configuration").getChild("cartesVirtuelles").getValue().equalsIgnoreCase("ON"))activationCartesVirtuelles=true;
				else activationCartesVirtuelles=false;
				// mica works the other way round: absent, or any value other than OFF, means it is
				// used. The inverted checkbox is applied further down.
				if(racine.getChild("configuration").getChild("mica")==null)useMica=true;
				else if(racine.getChild("configuration").getChild("mica").getValue().equalsIgnoreCase("OFF"))useMica=false;
				else useMica=true;
				if(racine.getChild("configuration").getChild("modeECF")==null)modeECF=false;
				else if(racine.getChild("configuration").getChild("modeECF").getValue().equalsIgnoreCase("ON"))modeECF=true;
				else modeECF=false;
				// An EVP/url element with empty text falls back to DemonMain.evpUrl. A file with
				// no EVP or url element at all leaves the field empty.
				if(racine.getChild("configuration").getChild("EVP")!=null && racine.getChild("configuration").getChild("EVP").getChild("url")!=null){
					String urlTrouvee=racine.getChild("configuration").getChild("EVP").getChild("url").getValue();
					if(urlTrouvee.length()>0){
						evpUrl=urlTrouvee;
					}
					else{
						evpUrl=DemonMain.evpUrl;
					}
				}
				if(racine.getChild("configuration").getChild("proxy")!=null){
					if(racine.getChild("configuration").getChild("proxy").getChild("host")!=null){
						proxyHost=racine.getChild("configuration").getChild("proxy").getChild("host").getValue();
					}
					// Only a positive integer is kept, and it is rebuilt from the int. So "08080"
					// becomes "8080", while "0", "-1" or "abc" leave the proxy port empty.
					if(racine.getChild("configuration").getChild("proxy").getChild("port")!=null && racine.getChild("configuration").getChild("proxy").getChild("port").getValue().length()>0){
						try{
							int val=new Integer(racine.getChild("configuration").getChild("proxy").getChild("port").getValue());
							if(val>0)proxyPort=""+val;
						}
						catch(Exception e){}
					}
				}
				// Reader mode: 0 standard, 1 forced PC/SC, 2 multi-reader. A missing or unparsable
				// value stays 0.
				int modeLecteur=0;
				if(racine.getChild("configuration").getChild("modeLecteur")!=null){
					try{
						modeLecteur=new Integer(racine.getChild("configuration").getChild("modeLecteur").getValue());
					}
					catch(Exception e){}
				}
				TXT_URLEVP.setText(evpUrl);
				TXT_PROXYHOST.setText(proxyHost);
				TXT_PROXYPORT.setText(proxyPort);
				// webserver/port, webservice/port, ipadress, port and timeout must exist as well;
				// a missing one throws into the outer catch.
				TXT_PORTWEBSERVER.setText(racine.getChild("configuration").getChild("webserver").getChild("port").getValue());
				TXT_PORTWEBSERVICE.setText(racine.getChild("configuration").getChild("webservice").getChild("port").getValue());
				TXT_NUMDAEMON.setText(serialNumber);
				TXT_IPSERVEUR.setText(racine.getChild("configuration").getChild("ipadress").getValue());
				TXT_PORTSERVEUR.setText(racine.getChild("configuration").getChild("port").getValue());
				TXT_TIMEOUTSERVEUR.setText(racine.getChild("configuration").getChild("timeout").getValue());
				// Starts from demonMain's default and is overridden only when the file has
				// portXmlrpc, so a file without that element still shows a value.
				TXT_PORTSERVEURXMLRPC.setText(demonMain.getPortXmlRpcServeur());
				if(racine.getChild("configuration").getChild("portXmlrpc")!=null) TXT_PORTSERVEURXMLRPC.setText(racine.getChild("configuration").getChild("portXmlrpc").getValue());
				// The reader combos and refresh button start disabled. Only mode 2 re-enables
				// them, through listerLecteurs, and only when a connector was supplied.
				this.CBO_LecteurCPS.setEnabled(false);
				this.CBO_LecteurVitale.setEnabled(false);
				this.CMD_ListerLecteurs.setEnabled(false);
				// A mode outside 0..2 selects no button here, which leaves the standard button
				// selected as set by its getter.
				switch(modeLecteur){
				case 0:OPT_ModeStd.setSelected(true);break;
				case 1:OPT_ModePCSC.setSelected(true);break;
				// Mode 2 fills the reader combos immediately. canSaveLecteurs is still false
				// during this first call, so the refill does not rewrite lecteurs.properties.
				case 2:OPT_ModeMulti.setSelected(true);listerLecteurs();break;
				}
				//Chargement de la liste des profils pré-établis
				try{
					// Without readFromProgramData, the profile file name is relative and is
					// resolved against the process working directory. With it, the path is built
					// under the directory named by the ProgramData environment variable, using
					// backslash separators.
					String nomFichierProfil="profils.xml";
					if(this.readFromProgramData)
					{
						//on récupère le dossier spécifique dans Windows
						String programData=System.getenv("ProgramData");
						nomFichierProfil=programData+"\\RESIPlecteur\\profils.xml";
					}
					File ficConfigProfil=new File(nomFichierProfil);
					if(ficConfigProfil.exists()){
						FileReader frProfils=new FileReader(nomFichierProfil);
						List lstProfils=new SAXBuilder().build(frProfils).getRootElement().getChildren("profil");
						frProfils.close();
						// A CBOProfil wrapping null heads the list. The selection listener treats
						// a null node as the default entry and changes no field.
						CBO_Profils.addItem(new CBOProfil(null));
						for(int i=0;i<lstProfils.size();i++){
							CBO_Profils.addItem(new CBOProfil((Element)lstProfils.get(i)));		
						}
					}
				}
				catch(Exception e){
					// A missing or malformed profile file only loses the list; the rest of the
					// configuration has already been applied.
					logger.warn("Impossible de charger la liste des profils",e);
				}
			}
			else{
				TXT_NUMDAEMON.setText(demonMain.getSerialNumber());
				TXT_IPSERVEUR.setText(demonMain.getIP());
				TXT_PORTSERVEUR.setText(demonMain.getPortServeur());
				TXT_PORTSERVEURXMLRPC.setText(demonMain.getPortXmlRpcServeur());
				TXT_TIMEOUTSERVEUR.setText(demonMain.getTimeOut());
				TXT_PORTWEBSERVER.setText("");
				TXT_PORTWEBSERVICE.setText("");
				TXT_URLEVP.setText(DemonMain.evpUrl);
				TXT_PROXYHOST.setText("");
				TXT_PROXYPORT.setText("");
			}
			// Applied after both branches, so the checkboxes always show either the file values or
			// the defaults set at the top. Setting CHK_ConfigDistante fires its ItemListener,
			// which greys out the IP and hostname fields when remote configuration is on.
			this.CHK_DemonClientActivation.setSelected(daemonClient_startup);
			this.CHK_WebServerActivation.setSelected(webServer_startup);
			this.CHK_WebServiceActivation.setSelected(webService_startup);
			this.CHK_PBar.setSelected(showPBar);
			this.CHK_ConfigDistante.setSelected(networkConfiguration);
			this.CHK_Securisation.setSelected(cryptage);
			this.CHK_ModeECF.setSelected(modeECF);
			this.CHK_KillGalss.setSelected(killGALSS);
			this.CHK_CartesVirtuelles.setSelected(activationCartesVirtuelles);
			// The checkbox means "disable", so it is ticked only when useMica is false; for
			// example, mica OFF in the file shows a ticked box.
			this.CHK_Mica.setSelected(false);
			if(!useMica){
				this.CHK_Mica.setSelected(true);
			}
			// A locked file freezes the editable fields and mode buttons and disables Enregistrer.
			// windowClosing also skips its save prompt while lockConfiguration is true, so the
			// file cannot be rewritten from this dialog.
			if(this.lockConfiguration==true){
				this.TXT_IPSERVEUR.setEditable(false);
				this.TXT_HOSTNAME.setEditable(false);
				this.TXT_PORTSERVEUR.setEditable(false);
				this.TXT_PORTSERVEURXMLRPC.setEditable(false);
				this.TXT_TIMEOUTSERVEUR.setEditable(false);
				this.TXT_PORTWEBSERVER.setEditable(false);
				this.TXT_PORTWEBSERVICE.setEditable(false);
				this.CHK_DemonClientActivation.setEnabled(false);
				this.CHK_ConfigDistante.setEnabled(false);
				this.CHK_PBar.setEnabled(false);
				this.CHK_WebServerActivation.setEnabled(false);
				this.CHK_WebServiceActivation.setEnabled(false);
				this.CHK_Securisation.setEnabled(false);
				this.CMD_Sauvegarder.setEnabled(false);
				this.CHK_ModeECF.setEnabled(false);
				this.CHK_CartesVirtuelles.setEnabled(false);
				this.CHK_Mica.setEnabled(false);
				this.TXT_PROXYHOST.setEnabled(false);
				this.TXT_PROXYPORT.setEnabled(false);
				this.OPT_ModeMulti.setEnabled(false);
				this.OPT_ModePCSC.setEnabled(false);
				this.OPT_ModeStd.setEnabled(false);
			}
		}
		catch(Exception e){
			// Any exception above lands here, including a null element, an unreadable file or a
			// failed host lookup during serial generation. The user is warned and the dialog is
			// disposed.
			JOptionPane.showMessageDialog(this,"Fichier de configuration 'lecteurSV.xml' incorrect ou absent !","Attention",JOptionPane.ERROR_MESSAGE);
			monForm.dispose();
		}
	}
	/**
	 * Ecriture du fichier lecteurs.properties
	 */
	public void ecritureFichierLecteurs(){
		// Does nothing outside multi-reader mode, so lecteurs.properties is only written while
		// that mode is selected.
		if(this.OPT_ModeMulti.isSelected()){
			// Copies each combo's selection into demonMain. Text typed into the editable combo
			// that is not in the list gives index -1, so demonMain keeps its previous value for
			// that card.
			if(this.CBO_LecteurCPS.getSelectedIndex()>-1){
				demonMain.setRessourceLecteurCPS(this.CBO_LecteurCPS.getSelectedItem().toString());
			}
			if(this.CBO_LecteurVitale.getSelectedIndex()>-1){
				demonMain.setRessourceLecteurVitale(this.CBO_LecteurVitale.getSelectedItem().toString());
			}
			//détection automatique de la ressource si sélection d'un PSS -> assignation automatique de la ressource sur le deuxième slot du PSS
			if(demonMain.getRessourceLecteurCPS(false).startsWith("Lecteur PSS bi-fente")){
				demonMain.setRessourceLecteurVitale(demonMain.getRessourceLecteurCPS(false));
			}
			else if(demonMain.getRessourceLecteurVitale(false).startsWith("Lecteur PSS bi-fente")){
				demonMain.setRessourceLecteurCPS(demonMain.getRessourceLecteurVitale(false));
			}
			OutputStream out=null;
			try{
				//Enregistrement des lecteurs utilisés
				out = new FileOutputStream(new File(demonMain.getRepertoireFichierConfigurationUtilisable()+System.getProperty("file.separator")+"lecteurs.properties"));
				Properties propsCPS = new Properties(); 
				Properties propsVitale = new Properties(); 
				propsCPS.setProperty("lecteurCPS", demonMain.getRessourceLecteurCPS(false));
				propsVitale.setProperty("lecteurVitale", demonMain.getRessourceLecteurVitale(false));
				propsCPS.store(out, "");
				propsVitale.store(out, "");
				if(out!=null){
					try{out.close();out=null;}catch(Exception ee){}
				}
			}
			catch(Exception e){
				// A write failure is only logged. The caller is not told, and saveXMLConfig goes
				// on to write the XML.
				logger.error("Impossible de modifier le fichier lecteurs.properties",e);
				if(out!=null){
					try{out.close();}catch(Exception ee){}
				}
			}
		}
	}
	/**  Enregistre la configuration XML, elle enregistrée dans le fichier lecteurSV.xml
	 *   @param afficherMessages true pour afficher des messages à l'utilisation (utilisé dans le cas de l'enregistrement classique.
	 */
	public void saveXMLConfig(boolean afficherMessages, boolean useProgramData){
		Utilitaires util=new Utilitaires();
		String serialNumber=this.TXT_NUMDAEMON.getText();
		// A serial equal, ignoring case, to the one generated at load is saved empty, so the next
		// load generates it again from the machine. A serial read from the file leaves
		// numeroAutomatique empty and is saved unchanged.
		if(serialNumber.equalsIgnoreCase(this.numeroAutomatique) && this.numeroAutomatique.equals("")==false){
			serialNumber="";
		}
		// Each string starts at the value written when its control is in its default state; the
		// tests below switch it.
		String daemonClient_startup="ON";
		String webServer_startup="OFF";
		String webService_startup="OFF";
		String showPBar="OFF";
		String networkConfiguration="OFF";
		String lock="OFF";
		String cryptage="OFF";
		String modeECF="OFF";
		String reinitGALSS="OFF";
		String activationCV="OFF";
		String useMica="ON";
		if(CHK_DemonClientActivation.isSelected()==false)daemonClient_startup="OFF";
		if(CHK_WebServerActivation.isSelected()) webServer_startup="ON";
		if(CHK_WebServiceActivation.isSelected()) webService_startup="ON";
		if(CHK_PBar.isSelected())showPBar="ON";
		if(CHK_ConfigDistante.isSelected())networkConfiguration="ON";
		// lock has no checkbox. The value read at load, or set by a selected profile, is written
		// back.
		if(lockConfiguration==true)lock="ON";
		if(CHK_Securisation.isSelected())cryptage="ON";
		if(CHK_ModeECF.isSelected())modeECF="ON";
		if(CHK_KillGalss.isSelected())reinitGALSS="ON";
		if(CHK_CartesVirtuelles.isSelected())activationCV="ON";
		// Inverted mapping: ticking the "disable" box writes mica OFF.
		if(CHK_Mica.isSelected())useMica="OFF";
		int modeLecteur=0;
		if(this.OPT_ModeStd.isSelected()){
			modeLecteur=0;
		} else if(this.OPT_ModePCSC.isSelected()){
			modeLecteur=1;
		}else if(this.OPT_ModeMulti.isSelected()){
			modeLecteur=2;
			// Multi-reader mode also rewrites lecteurs.properties before the XML is produced.
			// Modes 0 and 1 leave that file as it is.
			ecritureFichierLecteurs();
		}
		// The whole file is rebuilt from the widgets each time, so any element this method does
		// not emit is lost on save. Free-text values (serial, hostname, EVP url, proxy host) pass
		// through util.xmlFormat, and the element names must match those loadXMLConfig reads.
		String out="";
		out+="<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n";
		out+="<stream>\r\n";
		out+="\t<configuration>\r\n";
		out+="\t\t<modeLecteur>"+modeLecteur+"</modeLecteur>\r\n";
		out+="\t\t<serialnumber>"+util.xmlFormat(serialNumber)+"</serialnumber>\r\n";
		out+="\t\t<idcompatibility>"+this.idCompatibility+"</idcompatibility>\r\n";
		out+="\t\t<ipadress>"+TXT_IPSERVEUR.getText()+"</ipadress>\r\n";
		out+="\t\t<hostname>"+util.xmlFormat(this.TXT_HOSTNAME.getText())+"</hostname>\r\n";
		out+="\t\t<port>"+TXT_PORTSERVEUR.getText()+"</port>\r\n";
		out+="\t\t<portXmlrpc>"+this.TXT_PORTSERVEURXMLRPC.getText()+"</portXmlrpc>\r\n";
		out+="\t\t<timeout>"+TXT_TIMEOUTSERVEUR.getText()+"</timeout>\r\n";
		out+="\t\t<startup>"+daemonClient_startup+"</startup>\r\n";
		out+="\t\t<showPbar>"+showPBar+"</showPbar>\r\n";
		out+="\t\t<networkConfiguration>"+networkConfiguration+"</networkConfiguration>\r\n";
		out+="\t\t<lock>"+lock+"</lock>\r\n";
		out+="\t\t<encryption>"+cryptage+"</encryption>\r\n";
		out+="\t\t<modeECF>"+modeECF+"</modeECF>\r\n";
		out+="\t\t<killGalss>"+reinitGALSS+"</killGalss>\r\n";
		out+="\t\t<cartesVirtuelles>"+activationCV+"</cartesVirtuelles>\r\n";
		out+="\t\t<mica>"+useMica+"</mica>\r\n";
		out+="\t\t<webserver>\r\n";
		out+="\t\t\t<startup>"+webServer_startup+"</startup>\r\n";
		out+="\t\t\t<port>"+TXT_PORTWEBSERVER.getText()+"</port>\r\n";
		out+="\t\t</webserver>\r\n";
		out+="\t\t<webservice>\r\n";
		out+="\t\t\t<startup>"+webService_startup+"</startup>\r\n";
		out+="\t\t\t<port>"+TXT_PORTWEBSERVICE.getText()+"</port>\r\n";
		out+="\t\t</webservice>\r\n";
		out+="\t\t<EVP>\r\n";
		out+="\t\t\t<url>"+util.xmlFormat(this.TXT_URLEVP.getText())+"</url>\r\n";
		out+="\t\t</EVP>\r\n";
		out+="\t\t<proxy>\r\n";
		out+="\t\t\t<host>"+util.xmlFormat(this.TXT_PROXYHOST.getText())+"</host>\r\n";
		out+="\t\t\t<port>"+this.TXT_PROXYPORT.getText()+"</port>\r\n";
		out+="\t\t</proxy>\r\n";
		out+="\t</configuration>\r\n";
		out+="</stream>";
		try{
			//Initialisation du fichier de sauvegarde
			String nomFic=this.demonMain.getRepertoireFichierConfigurationUtilisable()+System.getProperty("file.separator")+"lecteurSV.xml";
			PrintWriter fileout = new PrintWriter( new BufferedWriter( new FileWriter(nomFic)));  
			fileout.write(out);
			fileout.close();
			// PrintWriter does not throw on I/O errors, so checkError is consulted to raise one
			// and reach the error dialog below.
			if (fileout.checkError()) throw new IOException("Erreur d'écriture de "+nomFic);
		
			// Only interactive saves ask about restarting. Yes closes the connector, when there is
			// one, and ends the JVM with status 0, so callers continue only after No.
			if(afficherMessages==true){
				//Message d'enregistrement des modifications
				String messageAvertissement="Un redémarrage de l\'application est nécessaire afin de prendre en compte les modifications !\nVoulez-vous quitter immédiatement cette application ?";
				int rep=JOptionPane.showConfirmDialog(this,messageAvertissement,"Informations",JOptionPane.YES_NO_OPTION);
				if(rep==JOptionPane.YES_OPTION){
					if(sv!=null){
						sv.close();
					}
					System.exit(0);
				}
			}
		}
		catch(Exception e){
			// Any failure, including the one raised from checkError, only shows this dialog. When
			// called from Enregistrer, the form is still disposed afterwards.
			JOptionPane.showMessageDialog(this,"Impossible de sauvegarder le fichier de configuration\nVérifiez que vous avez accès en écriture sur le disque.","Attention",JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * This method initializes TXT_IPSERVEUR	
	 * 	
	 * @return fr.pelneno.dataModels.LimitedTextFieldPro
	 */
	private LimitedTextFieldPro getTXT_IPSERVEUR() {
		if (TXT_IPSERVEUR == null) {
			TXT_IPSERVEUR = new LimitedTextFieldPro();
			// A maximum of 15 characters matches the longest dotted address, 255.255.255.255.
			TXT_IPSERVEUR.setMaxLength(15);
			TXT_IPSERVEUR.setBounds(new Rectangle(216,51,178,20));
			// Only typing marks the form modified; setText from load, a profile or forceIP does
			// not.
			TXT_IPSERVEUR.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_IPSERVEUR;
	}
	/**
	 * This method initializes TXT_PORTSERVEUR	
	 * 	
	 * @return fr.pelneno.dataModels.LimitedTextFieldPro
	 */
	private LimitedTextFieldPro getTXT_PORTSERVEUR() {
		if (TXT_PORTSERVEUR == null) {
			TXT_PORTSERVEUR = new LimitedTextFieldPro();
			// A maximum of 5 characters matches the largest port number, 65535.
			TXT_PORTSERVEUR.setMaxLength(5);
			TXT_PORTSERVEUR.setBounds(new Rectangle(216,98,63,20));
			TXT_PORTSERVEUR.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_PORTSERVEUR;
	}
	/**
	 * This method initializes TXT_TIMEOUTSERVEUR	
	 * 	
	 * @return fr.pelneno.dataModels.LimitedTextFieldPro
	 */
	private LimitedTextFieldPro getTXT_TIMEOUTSERVEUR() {
		if (TXT_TIMEOUTSERVEUR == null) {
			TXT_TIMEOUTSERVEUR = new LimitedTextFieldPro();
			TXT_TIMEOUTSERVEUR.setMaxLength(5);
			// Placed near the bottom of the absolute-layout panel, next to its label and the
			// client checkbox.
			TXT_TIMEOUTSERVEUR.setBounds(new Rectangle(234,682,63,20));
			TXT_TIMEOUTSERVEUR.setHorizontalAlignment(JTextField.LEFT);
			TXT_TIMEOUTSERVEUR.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_TIMEOUTSERVEUR;
	}
	/**
	 * This method initializes CMD_Sauvegarder	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCMD_Sauvegarder() {
		if (CMD_Sauvegarder == null) {
			CMD_Sauvegarder = new JButton();
			CMD_Sauvegarder.setText("Enregistrer");
			CMD_Sauvegarder.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The dialog closes only after a successful check; on failure the message has
					// been shown and the dialog stays open. saveXMLConfig may end the process
					// before dispose is reached.
					if (verificationFormulaire()){
						saveXMLConfig(true, saveIntoProgramData);
						monForm.dispose();
					}
				}
			});
		}
		return CMD_Sauvegarder;
	}
	/**
	 * This method initializes TXT_NUMDAEMON	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTXT_NUMDAEMON() {
		if (TXT_NUMDAEMON == null) {
			TXT_NUMDAEMON = new JTextField();
			TXT_NUMDAEMON.setPreferredSize(new Dimension(200, 20));
			// Read-only: the serial shown comes from the file or is generated at load, never
			// typed, so its key listener has nothing to catch.
			TXT_NUMDAEMON.setEditable(false);
			TXT_NUMDAEMON.setBounds(new Rectangle(216,150,417,20));
			TXT_NUMDAEMON.setEnabled(true);
			TXT_NUMDAEMON.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_NUMDAEMON;
	}
	/**
	 * This method initializes this fenetre	
	 */
	private void initialize() {
		// Fixed size, used by the constructor to centre the dialog; resizing is disabled, so the
		// absolute coordinates stay valid.
		this.setSize(753, 729);
		// Closing from the title bar does nothing by itself; the listener below decides whether to
		// save and whether to dispose.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setResizable(false);
		this.setTitle("Panneau de configuration");
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/ico_parametrage.png")));
		this.setContentPane(getJContentPane());
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				boolean canClose=true;
				// Prompts only when something was typed or clicked and the configuration is not
				// locked. Yes with a valid form saves, which may exit; Yes with an invalid form
				// keeps the dialog open; No closes without saving.
				if(modified && lockConfiguration==false){
					int rep=JOptionPane.showConfirmDialog(monForm,"Voulez-vous enregistrer les modification effectuées ?","Attention",JOptionPane.YES_NO_OPTION);
					if(rep==JOptionPane.YES_OPTION){
						if(verificationFormulaire()){
							saveXMLConfig(true,saveIntoProgramData);
						}
						else canClose=false;
					}
				}
				if(canClose) monForm.dispose();
			}
		});
	}
	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// Button bar at the bottom and tabs in the centre; the tabs build both panels, and
			// with them every field loadXMLConfig fills.
			jContentPane.add(getJPanel2(), BorderLayout.SOUTH);
			jContentPane.add(getJTabbedPane(), BorderLayout.CENTER);
		}
		return jContentPane;
	}
	/**
	 * This method initializes PAN_ConfigurationRSX	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPAN_ConfigurationRSX() {
		if (PAN_ConfigurationRSX == null) {
			jLabel813 = new JLabel();
			jLabel813.setBounds(new Rectangle(46, 520, 167, 20));
			jLabel813.setText("Port :");
			jLabel812 = new JLabel();
			jLabel812.setBounds(new Rectangle(46, 497, 167, 20));
			jLabel812.setText("Host :");
			jLabel811 = new JLabel();
			jLabel811.setBounds(new Rectangle(17, 467, 401, 22));
			jLabel811.setText("Paramétrage du proxy :");
			jLabel811.setFont(new Font(jLabel811.getFont().getFontName(), Font.BOLD, jLabel811.getFont().getSize()));
			jLabel11 = new JLabel();
			jLabel11.setBounds(new Rectangle(46, 124, 166, 19));
			jLabel11.setText("Port XML-RPC serveur :");
			jLabel11.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel82 = new JLabel();
			jLabel82.setBounds(new Rectangle(17, 553, 563, 25));
			jLabel82.setText("Profil d'aide au paramétrage :");
			jLabel82.setFont(new Font(jLabel82.getFont().getFontName(), Font.BOLD, jLabel82.getFont().getSize()));
			jLabel81 = new JLabel();
			jLabel81.setBounds(new Rectangle(17, 376, 401, 22));
			jLabel81.setText("Paramétrage local du lecteur de cartes :");
			jLabel81.setFont(new Font(jLabel81.getFont().getFontName(), Font.BOLD, jLabel81.getFont().getSize()));
			jLabel8 = new JLabel();
			jLabel21 = new JLabel();
			jLabel21.setText("url EVP :");
			jLabel21.setBounds(new Rectangle(46, 173, 167, 20));
			jLabel21.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel7 = new JLabel();
			jLabel7.setFont(new Font("Dialog", Font.PLAIN, 10));
			jLabel7.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel7.setBounds(new Rectangle(401, 77, 217, 17));
			jLabel7.setText("L\'adresse IP est prioritaire au hostname");
			jLabel6 = new JLabel();
			jLabel6.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel6.setBounds(new Rectangle(46, 74, 167, 18));
			jLabel6.setText("Hostname : ");
			jLabel5 = new JLabel();
			jLabel5.setText("ID Communication :");
			jLabel5.setBounds(new Rectangle(46, 149, 167, 20));
			jLabel5.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel2 = new JLabel();
			jLabel2.setText("TimeOut :");
			jLabel2.setBounds(new Rectangle(109, 682, 121, 20));
			jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
			jLabel1 = new JLabel();
			jLabel1.setText("Port :");
			jLabel1.setBounds(new Rectangle(46, 99, 167, 20));
			jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel = new JLabel();
			jLabel.setText("Adresse IP du serveur :");
			jLabel.setBounds(new Rectangle(46, 51, 167, 20));
			jLabel.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel1111 = new JLabel();
			jLabel1111.setText("Port :");
			jLabel1111.setBounds(new Rectangle(323, 431, 46, 20));
			jLabel1111.setHorizontalAlignment(SwingConstants.RIGHT);
			jLabel111 = new JLabel();
			jLabel111.setText("Port :");
			jLabel111.setBounds(new Rectangle(321, 405, 46, 20));
			jLabel111.setHorizontalAlignment(SwingConstants.RIGHT);
			jLabel8.setBounds(new Rectangle(17, 15, 564, 24));
			jLabel8.setFont(new Font(jLabel8.getFont().getFontName(), Font.BOLD, jLabel8.getFont().getSize()));
			jLabel8.setText("Paramétrage réseau pour l\'accès au serveur JFSE :");
			PAN_ConfigurationRSX = new JPanel();
			// Null layout: every widget added here relies on the bounds set on it, so a new
			// control needs its own setBounds to appear.
			PAN_ConfigurationRSX.setLayout(null);
			PAN_ConfigurationRSX.setBackground(Color.white);
			PAN_ConfigurationRSX.add(jLabel8, null);
			PAN_ConfigurationRSX.add(jLabel, null);
			PAN_ConfigurationRSX.add(getTXT_IPSERVEUR(), null);
			PAN_ConfigurationRSX.add(jLabel6, null);
			PAN_ConfigurationRSX.add(getTXT_HOSTNAME(), null);
			PAN_ConfigurationRSX.add(jLabel1, null);
			PAN_ConfigurationRSX.add(getTXT_PORTSERVEUR(), null);
			PAN_ConfigurationRSX.add(jLabel5, null);
			PAN_ConfigurationRSX.add(getTXT_NUMDAEMON(), null);
			PAN_ConfigurationRSX.add(jLabel21, null);
			PAN_ConfigurationRSX.add(getTXT_URLEVP(), null);
			PAN_ConfigurationRSX.add(getCHK_WebServerActivation(), null);
			PAN_ConfigurationRSX.add(getTXT_PORTWEBSERVER(), null);
			PAN_ConfigurationRSX.add(jLabel111, null);
			PAN_ConfigurationRSX.add(getCHK_WebServiceActivation(), null);
			PAN_ConfigurationRSX.add(jLabel1111, null);
			PAN_ConfigurationRSX.add(getTXT_PORTWEBSERVICE(), null);
			PAN_ConfigurationRSX.add(jLabel7, null);
			PAN_ConfigurationRSX.add(jLabel2, null);
			PAN_ConfigurationRSX.add(getTXT_TIMEOUTSERVEUR(), null);
			PAN_ConfigurationRSX.add(getCHK_DemonClientActivation(), null);
			PAN_ConfigurationRSX.add(jLabel81, null);
			PAN_ConfigurationRSX.add(jLabel82, null);
			PAN_ConfigurationRSX.add(getJPanel(), null);
			PAN_ConfigurationRSX.add(getCBO_Profils(), null);
			PAN_ConfigurationRSX.add(jLabel11, null);
			PAN_ConfigurationRSX.add(getTXT_PORTSERVEURXMLRPC(), null);
			PAN_ConfigurationRSX.add(jLabel811, null);
			PAN_ConfigurationRSX.add(jLabel812, null);
			PAN_ConfigurationRSX.add(jLabel813, null);
			PAN_ConfigurationRSX.add(getTXT_PROXYHOST(), null);
			PAN_ConfigurationRSX.add(getTXT_PROXYPORT(), null);
		}
		return PAN_ConfigurationRSX;
	}
	/**
	 * This method initializes CHK_DemonClientActivation	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_DemonClientActivation() {
		if (CHK_DemonClientActivation == null) {
			CHK_DemonClientActivation = new JCheckBox();
			// Always disabled, so the user cannot toggle it. Its state comes only from the file or
			// a profile, and it decides whether verificationFormulaire checks the client section.
			CHK_DemonClientActivation.setEnabled(false);
			CHK_DemonClientActivation.setText("Activation du client");
			CHK_DemonClientActivation.setBounds(new Rectangle(153, 659, 160, 21));
			CHK_DemonClientActivation.setVisible(true);
		}
		return CHK_DemonClientActivation;
	}
	/**
	 * This method initializes TXT_PORTWEBSERVICE	
	 * 	
	 * @return fr.pelneno.dataModels.LimitedTextFieldPro	
	 */
	private LimitedTextFieldPro getTXT_PORTWEBSERVICE() {
		if (TXT_PORTWEBSERVICE == null) {
			TXT_PORTWEBSERVICE = new LimitedTextFieldPro();
			TXT_PORTWEBSERVICE.setMaxLength(5);
			TXT_PORTWEBSERVICE.setBounds(new Rectangle(373, 431, 63, 20));
			TXT_PORTWEBSERVICE.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_PORTWEBSERVICE;
	}
	/**
	 * This method initializes CHK_WebServiceActivation	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_WebServiceActivation() {
		if (CHK_WebServiceActivation == null) {
			CHK_WebServiceActivation = new JCheckBox();
			CHK_WebServiceActivation.setText("Activation du service XML-RPC local");
			CHK_WebServiceActivation.setBounds(new Rectangle(41, 431, 270, 20));
			CHK_WebServiceActivation.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_WebServiceActivation;
	}
	/**
	 * This method initializes TXT_PORTWEBSERVER	
	 * 	
	 * @return fr.pelneno.dataModels.LimitedTextFieldPro	
	 */
	private LimitedTextFieldPro getTXT_PORTWEBSERVER() {
		if (TXT_PORTWEBSERVER == null) {
			TXT_PORTWEBSERVER = new LimitedTextFieldPro();
			TXT_PORTWEBSERVER.setMaxLength(5);
			TXT_PORTWEBSERVER.setBounds(new Rectangle(372, 405, 63, 20));
			TXT_PORTWEBSERVER.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_PORTWEBSERVER;
	}
	/**
	 * This method initializes CHK_WebServerActivation	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_WebServerActivation() {
		if (CHK_WebServerActivation == null) {
			CHK_WebServerActivation = new JCheckBox();
			CHK_WebServerActivation.setText("Activation du serveur web local");
			CHK_WebServerActivation.setBounds(new Rectangle(41, 405, 273, 20));
			CHK_WebServerActivation.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_WebServerActivation;
	}
	/**
	 * This method initializes TXT_HOSTNAME	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTXT_HOSTNAME() {
		if (TXT_HOSTNAME == null) {
			TXT_HOSTNAME = new JTextField();
			TXT_HOSTNAME.setBounds(new Rectangle(216,75,178,20));
			TXT_HOSTNAME.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_HOSTNAME;
	}
	/**
	 * This method initializes CHK_PBar	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_PBar() {
		if (CHK_PBar == null) {
			CHK_PBar = new JCheckBox();
			CHK_PBar.setText("Affichage d'une barre de progression lors d'une action sur le lecteur");
			CHK_PBar.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_PBar;
	}
	/**
	 * This method initializes CHK_ConfigDistante	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_ConfigDistante() {
		if (CHK_ConfigDistante == null) {
			CHK_ConfigDistante = new JCheckBox();
			CHK_ConfigDistante.setText("Paramétrage de l'adresse IP automatique pour E-FSE");
			// ItemListener fires on programmatic setSelected too, so loading the file or choosing
			// a profile also greys out or restores the IP and hostname fields. Enabled state and
			// editability are always toggled together.
			CHK_ConfigDistante.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if(CHK_ConfigDistante.isSelected()){
						TXT_IPSERVEUR.setEnabled(false);
						TXT_IPSERVEUR.setEditable(false);
						TXT_HOSTNAME.setEnabled(false);
						TXT_HOSTNAME.setEditable(false);
					}
					else{
						TXT_IPSERVEUR.setEnabled(true);
						TXT_IPSERVEUR.setEditable(true);
						TXT_HOSTNAME.setEnabled(true);
						TXT_HOSTNAME.setEditable(true);
					}
				}
			});
			// A separate ActionListener, which fires only on user clicks, marks the form modified;
			// programmatic changes do not.
			CHK_ConfigDistante.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_ConfigDistante;
	}
	/**
	 * This method initializes CHK_Securisation	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_Securisation() {
		if (CHK_Securisation == null) {
			CHK_Securisation = new JCheckBox();
			CHK_Securisation.setText("Chiffrement des données échangées");
			CHK_Securisation.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_Securisation;
	}
	/**
	 * This method initializes CHK_ModeECF	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_ModeECF() {
		if (CHK_ModeECF == null) {
			CHK_ModeECF = new JCheckBox();
			CHK_ModeECF.setText("Mode envoi constant de flux (non recommandé - à activer si problèmes de connexions)");
			CHK_ModeECF.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_ModeECF;
	}
	/**
	 * This method initializes TXT_URLEVP	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTXT_URLEVP() {
		if (TXT_URLEVP == null) {
			TXT_URLEVP = new JTextField();
			// Read-only; filled from the file, a profile or DemonMain.evpUrl.
			TXT_URLEVP.setEditable(false);
			TXT_URLEVP.setBounds(new Rectangle(216,173,417,20));
		}
		return TXT_URLEVP;
	}
	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			GridLayout gridLayout = new GridLayout();
			// Seven rows for the seven checkboxes added below. With the row count fixed,
			// GridLayout adds a column when more components are added.
			gridLayout.setRows(7);
			gridLayout.setColumns(1);
			jPanel = new JPanel();
			jPanel.setBounds(new Rectangle(41, 209, 591, 154));
			jPanel.setLayout(gridLayout);
			jPanel.add(getCHK_Securisation(), null);
			jPanel.add(getCHK_ConfigDistante(), null);
			jPanel.add(getCHK_PBar(), null);
			jPanel.add(getCHK_ModeECF(), null);
			jPanel.add(getCHK_KillGalss(), null);
			jPanel.add(getCHK_Mica(), null);
			jPanel.add(getCHK_CartesVirtuelles(), null);
		}
		return jPanel;
	}
	/**
	 * This method initializes CBO_Profils	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getCBO_Profils() {
		if (CBO_Profils == null) {
			CBO_Profils = new JComboBox();
			CBO_Profils.setBounds(new Rectangle(45, 586, 376, 28));
			CBO_Profils.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Handles every selection change, including programmatic ones; the cast
					// assumes every item is a CBOProfil, as added in loadXMLConfig.
					if(CBO_Profils.getSelectedIndex()>-1)
					{
						CBOProfil profil=(CBOProfil)CBO_Profils.getSelectedItem();
						// A null node is the placeholder default entry; selecting it only logs and
						// leaves every field as it was.
						if(profil.getProfilNode()!=null)
						{
							Element racine=profil.getProfilNode();
							// Applying a profile always resets the seven local flags to these
							// defaults and overwrites their checkboxes, even when the profile
							// lacks the element. Ports, IP and timeout change only when present;
							// hostname, EVP url and proxy are always replaced. Kill, virtual-card,
							// mica and reader-mode settings are not touched.
							boolean daemonClient_startup=true;
							boolean webServer_startup=false;
							boolean webService_startup=false;
							boolean showPBar=false;
							boolean networkConfiguration=false;
							boolean cryptage=false;
							boolean modeECF=false;
							String evpUrl="";
							String proxyHost="";
							String proxyPort="";
							logger.info("Sélection profil : "+racine.getAttributeValue("name"));
							if(racine.getChild("hostname")!=null){
								TXT_HOSTNAME.setText(racine.getChild("hostname").getValue());
							}
							else{
								TXT_HOSTNAME.setText("");
							}
							if(racine.getChild("startup")!=null){
								if(racine.getChild("startup").getValue().equalsIgnoreCase("OFF"))daemonClient_startup=false;
								else daemonClient_startup=true;
							}
							if(racine.getChild("webserver")!=null && racine.getChild("webserver").getChild("startup")!=null){
								if(racine.getChild("webserver").getChild("startup").getValue().equalsIgnoreCase("ON"))webServer_startup=true;
								else webServer_startup=false;
							}
							if(racine.getChild("webservice")!=null && racine.getChild("webservice").getChild("startup")!=null){
								if(racine.getChild("webservice").getChild("startup").getValue().equalsIgnoreCase("ON"))webService_startup=true;
								else webService_startup=false;
							}
							if(racine.getChild("showPbar")==null)showPBar=false;
							else if(racine.getChild("showPbar").getValue().equalsIgnoreCase("ON"))showPBar=true;
							else showPBar=false;
							if(racine.getChild("networkConfiguration")==null)networkConfiguration=false;
							else if(racine.getChild("networkConfiguration").getValue().equalsIgnoreCase("ON"))networkConfiguration=true;
							else networkConfiguration=false;
							// A profile can change lockConfiguration. The widgets are not frozen
							// here, but saveXMLConfig writes the new value, and windowClosing
							// consults it.
							if(racine.getChild("lock")==null)lockConfiguration=false;
							else if(racine.getChild("lock").getValue().equalsIgnoreCase("ON"))lockConfiguration=true;
							else lockConfiguration=false;
							if(racine.getChild("encryption")==null)cryptage=false;
							else if(racine.getChild("encryption").getValue().equalsIgnoreCase("ON"))cryptage=true;
							else cryptage=false;
							if(racine.getChild("modeECF")==null)modeECF=false;
							else if(racine.getChild("modeECF").getValue().equalsIgnoreCase("ON"))modeECF=true;
							else modeECF=false;
							if(racine.getChild("EVP")!=null && racine.getChild("EVP").getChild("url")!=null){
								String urlTrouvee=racine.getChild("EVP").getChild("url").getValue();
								if(urlTrouvee.length()>0){
									evpUrl=urlTrouvee;
								}
								else{
									evpUrl=DemonMain.evpUrl;
								}
							}
							if(racine.getChild("proxy")!=null){
								if(racine.getChild("proxy").getChild("host")!=null){
									proxyHost=racine.getChild("proxy").getChild("host").getValue();
								}
								if(racine.getChild("proxy").getChild("port")!=null && racine.getChild("proxy").getChild("port").getValue().length()>0){
									try{
										int val=new Integer(racine.getChild("proxy").getChild("port").getValue());
										if(val>0)proxyPort=""+val;
									}
									catch(Exception e1){}
								}
							}
							TXT_URLEVP.setText(evpUrl);
							TXT_PROXYHOST.setText(proxyHost);
							TXT_PROXYPORT.setText(proxyPort);
							if(racine.getChild("webserver")!=null && racine.getChild("webserver").getChild("port")!=null){
								TXT_PORTWEBSERVER.setText(racine.getChild("webserver").getChild("port").getValue());
							}
							if(racine.getChild("webservice")!=null && racine.getChild("webservice").getChild("port")!=null){
								TXT_PORTWEBSERVICE.setText(racine.getChild("webservice").getChild("port").getValue());
							}
							if(racine.getChild("ipadress")!=null){
								TXT_IPSERVEUR.setText(racine.getChild("ipadress").getValue());
							}
							if(racine.getChild("port")!=null){
								TXT_PORTSERVEUR.setText(racine.getChild("port").getValue());
							}
							if(racine.getChild("portXmlrpc")!=null){
								TXT_PORTSERVEURXMLRPC.setText(racine.getChild("portXmlrpc").getValue());
							}
							if(racine.getChild("timeout")!=null){
								TXT_TIMEOUTSERVEUR.setText(racine.getChild("timeout").getValue());
							}
							// setSelected does not fire ActionListeners, so applying a profile
							// leaves modified unchanged. The ItemListener of CHK_ConfigDistante
							// still runs and updates the IP and hostname fields.
							CHK_DemonClientActivation.setSelected(daemonClient_startup);
							CHK_WebServerActivation.setSelected(webServer_startup);
							CHK_WebServiceActivation.setSelected(webService_startup);
							CHK_PBar.setSelected(showPBar);
							CHK_ConfigDistante.setSelected(networkConfiguration);
							CHK_Securisation.setSelected(cryptage);
							CHK_ModeECF.setSelected(modeECF);
						}
						else{
							logger.info("Profil par défaut");
						}
					}
				}
			});
		}
		return CBO_Profils;
	}
	/**
	 * This method initializes TXT_PORTSERVEURXMLRPC	
	 * 	
	 * @return fr.pelneno.dataModels.LimitedTextFieldPro	
	 */
	private LimitedTextFieldPro getTXT_PORTSERVEURXMLRPC() {
		if (TXT_PORTSERVEURXMLRPC == null) {
			TXT_PORTSERVEURXMLRPC = new LimitedTextFieldPro();
			TXT_PORTSERVEURXMLRPC.setMaxLength(5);
			// No key listener is attached, so editing only this field does not mark the form
			// modified.
			TXT_PORTSERVEURXMLRPC.setSize(new Dimension(63, 20));
			TXT_PORTSERVEURXMLRPC.setLocation(new Point(216, 124));
		}
		return TXT_PORTSERVEURXMLRPC;
	}
	/**
	 * This method initializes TXT_PROXYHOST	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTXT_PROXYHOST() {
		if (TXT_PROXYHOST == null) {
			TXT_PROXYHOST = new JTextField();
			TXT_PROXYHOST.setBounds(new Rectangle(216, 498, 178, 20));
			TXT_PROXYHOST.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_PROXYHOST;
	}
	/**
	 * This method initializes TXT_PROXYPORT	
	 * 	
	 * @return fr.pelneno.dataModels.LimitedTextFieldPro	
	 */
	private LimitedTextFieldPro getTXT_PROXYPORT() {
		if (TXT_PROXYPORT == null) {
			TXT_PROXYPORT = new LimitedTextFieldPro();
			TXT_PROXYPORT.setMaxLength(5);
			TXT_PROXYPORT.setBounds(new Rectangle(216, 520, 63, 20));
			TXT_PROXYPORT.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					modified=true;
				}
			});
		}
		return TXT_PROXYPORT;
	}
	/**
	 * This method initializes jTabbedPane	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	private JTabbedPane getJTabbedPane() {
		if (jTabbedPane == null) {
			jTabbedPane = new JTabbedPane();
			// The first tab holds the network settings and the second the reader modes.
			jTabbedPane.addTab("Paramétrage réseau", null, getJPanel4(), null);
			jTabbedPane.addTab("Gestion des lecteurs", null, getJPanel1(), null);
		}
		return jTabbedPane;
	}
	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setLayout(new BorderLayout());
			jPanel1.add(getJPanel3(), BorderLayout.WEST);
			jPanel1.add(getJPanel5(), BorderLayout.CENTER);
		}
		return jPanel1;
	}
	/**
	 * This method initializes jPanel3	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel3() {
		if (jPanel3 == null) {
			jPanel3 = new JPanel();
			jPanel3.setLayout(new GridBagLayout());
			// A grey strip 97 pixels wide on the left of the reader tab; jPanel32 plays the same
			// role on the network tab.
			jPanel3.setBackground(new Color(204, 204, 204));
			jPanel3.setPreferredSize(new Dimension(97, 600));
		}
		return jPanel3;
	}
	/**
	 * This method initializes jPanel4	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel4() {
		if (jPanel4 == null) {
			jPanel4 = new JPanel();
			jPanel4.setLayout(new BorderLayout());
			jPanel4.add(getJPanel32(), BorderLayout.WEST);
			jPanel4.add(getPAN_ConfigurationRSX(), BorderLayout.CENTER);
		}
		return jPanel4;
	}
	/**
	 * This method initializes jPanel32	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel32() {
		if (jPanel32 == null) {
			jPanel32 = new JPanel();
			jPanel32.setLayout(new GridBagLayout());
			jPanel32.setBackground(new Color(204, 204, 204));
			jPanel32.setPreferredSize(new Dimension(97, 600));
		}
		return jPanel32;
	}
	/**
	 * This method initializes jPanel5	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel5() {
		if (jPanel5 == null) {
			jLabel83 = new JLabel();
			jLabel83.setText("Paramétrage des lecteurs de cartes :");
			jLabel83.setSize(new Dimension(508, 28));
			jLabel83.setLocation(new Point(17, 15));
			jLabel83.setFont(new Font(jLabel83.getFont().getFontName(), Font.BOLD, jLabel83.getFont().getSize()));
			jPanel5 = new JPanel();
			// Null layout: the mode buttons, their explanations and the reader panel are placed by
			// absolute bounds.
			jPanel5.setLayout(null);
			jPanel5.setBackground(Color.white);
			jPanel5.add(jLabel83, null);
			jPanel5.add(getOPT_ModeStd(), null);
			jPanel5.add(getJTextPane(), null);
			jPanel5.add(getOPT_ModePCSC(), null);
			jPanel5.add(getJTextPane1(), null);
			jPanel5.add(getOPT_ModeMulti(), null);
			jPanel5.add(getJTextPane11(), null);
			jPanel5.add(getJPanel6(), null);
		}
		return jPanel5;
	}
	/**
	 * This method initializes OPT_ModeStd	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getOPT_ModeStd() {
		if (OPT_ModeStd == null) {
			OPT_ModeStd = new JRadioButton();
			OPT_ModeStd.setBounds(new Rectangle(62, 61, 440, 21));
			// Selected by default, so it remains the choice when no file exists or the loaded mode
			// is outside 0..2.
			OPT_ModeStd.setSelected(true);
			OPT_ModeStd.setText("Mode standard (recommandé par défaut)");
			OPT_ModeStd.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					modified=true;
					// Standard and forced PC/SC modes both disable manual reader choice.
					// lecteurs.properties is left as it is until a save in multi-reader mode.
					CBO_LecteurCPS.setEnabled(false);
					CBO_LecteurVitale.setEnabled(false);
					CMD_ListerLecteurs.setEnabled(false);
				}
			});
		}
		return OPT_ModeStd;
	}
	/**
	 * This method initializes jTextPane	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getJTextPane() {
		if (jTextPane == null) {
			jTextPane = new JTextPane();
			jTextPane.setBounds(new Rectangle(40, 90, 505, 93));
			jTextPane.setText("En mode standard, les lecteurs de cartes sont pilotés par une application externe. Il s'agit du mode de fonctionnement par défaut du module FSE. Il est possible de piloter plusieurs lecteurs via ce mode ainsi que des lecteurs PSS et PC/SC.");
		}
		return jTextPane;
	}
	/**
	 * This method initializes OPT_ModePCSC	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getOPT_ModePCSC() {
		if (OPT_ModePCSC == null) {
			OPT_ModePCSC = new JRadioButton();
			OPT_ModePCSC.setBounds(new Rectangle(62, 187, 442, 21));
			OPT_ModePCSC.setText("Mode PC/SC forcé (2 lecteurs PC/SC)");
			OPT_ModePCSC.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					modified=true;
					CBO_LecteurCPS.setEnabled(false);
					CBO_LecteurVitale.setEnabled(false);
					CMD_ListerLecteurs.setEnabled(false);
				}
			});
		}
		return OPT_ModePCSC;
	}
	/**
	 * This method initializes jTextPane1	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getJTextPane1() {
		if (jTextPane1 == null) {
			jTextPane1 = new JTextPane();
			jTextPane1.setBounds(new Rectangle(40, 215, 505, 93));
			jTextPane1.setText("En mode PC/SC forcé, cette application force l'utilisation de 2 lecteurs PC/SC quelles que soient les informations envoyées par l'application externe. Ce mode nécessite exactement 2 lecteurs PC/SC sur votre machine. Il n'est pas possible de piloter plus de 2 lecteurs PC/SC via ce mode, ni des lecteurs PSS.");
		}
		return jTextPane1;
	}
	/**
	 * This method initializes OPT_ModeMulti	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getOPT_ModeMulti() {
		if (OPT_ModeMulti == null) {
			OPT_ModeMulti = new JRadioButton();
			OPT_ModeMulti.setBounds(new Rectangle(62, 328, 505, 21));
			OPT_ModeMulti.setText("Mode multi-lecteurs gérés par le PS");
			OPT_ModeMulti.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					modified=true;
					// Choosing multi-reader mode refreshes the reader list immediately, which
					// enables the combos when a connector exists.
					listerLecteurs();
				}
			});
		}
		return OPT_ModeMulti;
	}
	/**
	 * liste les lecteurs compatibles au mode multi-lecteurs
	 */
	private void listerLecteurs(){
		// Blocks the combo listeners while the lists are refilled. The finally block sets it back
		// to true even on failure, which also arms the listeners the first time.
		canSaveLecteurs=false;
		try{
			monForm.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Without a connector, the combos and refresh button are disabled and their contents
			// are left untouched.
			if (this.sv!=null){
				CBO_LecteurCPS.setEnabled(true);
				CBO_LecteurVitale.setEnabled(true);
				CMD_ListerLecteurs.setEnabled(true);

				// The connector returns a Base64 buffer that is decoded into information groups. A
				// non-zero error skips the refill, so the combos keep their previous contents.
				StreamSV rep=sv.ssvLireConfiguration();
				if (rep.getError()==0){
					Base64 b64=new Base64();
					DecodageAPI decodeAPI=new DecodageAPI();
					ObjGrpInfo grps=decodeAPI.decodeBufferComplet(b64.decode(rep.getBuffer()));
					ObjGrpInfo grps67PCSC=grps.getFromType(67);
					ObjGrpInfo grps61PSS=grps.getFromType(61);
					CBO_LecteurCPS.removeAllItems();
					CBO_LecteurVitale.removeAllItems();
					// When any type-61 group is present, each non-empty
					// demonMain.ressourcePS[c][l] adds one "Lecteur PSS bi-fente
					// [CANAL:c/LECTEUR:l]" entry to both combos. Both loops start at 1, so index 0
					// never produces an entry; for example, ressourcePS[1][2] gives
					// "[CANAL:1/LECTEUR:2]". That prefix is what the pairing logic tests.
					if(grps61PSS.size()>0){
						for(int idxCanal=1;idxCanal<demonMain.ressourcePS.length;idxCanal++){
							for(int idxLecteur=1;idxLecteur<demonMain.ressourcePS[idxCanal].length;idxLecteur++){
								if(demonMain.ressourcePS[idxCanal][idxLecteur]!=null && demonMain.ressourcePS[idxCanal][idxLecteur].length()>0){
									CBO_LecteurCPS.addItem("Lecteur PSS bi-fente [CANAL:"+idxCanal+"/LECTEUR:"+idxLecteur+"]");
									CBO_LecteurVitale.addItem("Lecteur PSS bi-fente [CANAL:"+idxCanal+"/LECTEUR:"+idxLecteur+"]");
								}
							}
						}
					}
					// Each type-67 group supplies one reader name through GRP_0067.NomLecteurPCSC;
					// these entries follow the bi-fente entries in both combos.
					for (int i=0;i<grps67PCSC.size();i++){
						GRP_0067 grp67=(GRP_0067)grps67PCSC.elementAt(i);
						CBO_LecteurCPS.addItem(grp67.NomLecteurPCSC);		
						CBO_LecteurVitale.addItem(grp67.NomLecteurPCSC);		
					}
					// Restores demonMain's current choices. Because the combos are editable, a
					// value missing from the new list is still shown as the selected text.
					CBO_LecteurCPS.setSelectedItem(demonMain.getRessourceLecteurCPS(false));
					CBO_LecteurVitale.setSelectedItem(demonMain.getRessourceLecteurVitale(false));
				}
			}
			else{
				CBO_LecteurCPS.setEnabled(false);
				CBO_LecteurVitale.setEnabled(false);
				CMD_ListerLecteurs.setEnabled(false);
			}

		}
		catch(Exception e){
			// lecture de la configuration impossible : la liste reste en l'état
			logger.warn("Impossible de lister les lecteurs",e);
		}
		finally{
			// Restores the normal cursor and re-arms the combo listeners whatever happened above.
			monForm.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			canSaveLecteurs=true;
		}
	}
	/**
	 * This method initializes jTextPane11	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getJTextPane11() {
		if (jTextPane11 == null) {
			jTextPane11 = new JTextPane();
			jTextPane11.setBounds(new Rectangle(40, 357, 505, 88));
			jTextPane11.setText("En mode multi-lecteurs, le PS est invité à choisir sur quel lecteur déclencher la lecture. Ce mode outrepasse les informations envoyées par l'application externe. Ce mode est réservé  à des configurations très spécifiques mélangeant plusieurs lecteurs PC/SC et PSS.");
		}
		return jTextPane11;
	}
	/**
	 * This method initializes jPanel6	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel6() {
		if (jPanel6 == null) {
			jLabel42 = new JLabel();
			jLabel42.setBounds(new Rectangle(13, 56, 92, 26));
			jLabel42.setText("Carte Vitale :");
			jLabel3 = new JLabel();
			jLabel3.setBounds(new Rectangle(13, 16, 92, 26));
			jLabel3.setText("Carte CPS :");
			jPanel6 = new JPanel();
			jPanel6.setLayout(null);
			jPanel6.setBounds(new Rectangle(84, 446, 483, 133));
			jPanel6.add(jLabel3, null);
			jPanel6.add(jLabel42, null);
			jPanel6.add(getCBO_LecteurCPS(), null);
			jPanel6.add(getCBO_LecteurVitale(), null);
			jPanel6.add(getCMD_ListerLecteurs(), null);
		}
		return jPanel6;
	}
	/**
	 * This method initializes CBO_LecteurCPS	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getCBO_LecteurCPS() {
		if (CBO_LecteurCPS == null) {
			CBO_LecteurCPS = new JComboBox();
			CBO_LecteurCPS.setBounds(new Rectangle(107, 14, 364, 30));
			// Editable, so a resource name can be typed. A typed value not in the list gives index
			// -1, so the listener below does not copy it into demonMain.
			CBO_LecteurCPS.setEditable(true);
			CBO_LecteurCPS.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The flag is cleared while this handler runs, so the setSelectedItem on the
					// Vitale combo below does not re-enter through that combo's listener. For
					// example, picking a bi-fente entry here sets both resources and both combos
					// to it with a single file write.
					if(canSaveLecteurs){
						canSaveLecteurs=false;
						//Ecriture du nouveau lecteur CPS si mode sélectionné
						if(CBO_LecteurCPS.getSelectedIndex()>-1){
							demonMain.setRessourceLecteurCPS(CBO_LecteurCPS.getSelectedItem().toString());
							// --------------------- détection automatique de la ressource si sélection d'un PSS -> ASSIGNATION automatique de la ressource sur le deuxième slot du PSS
							if(demonMain.getRessourceLecteurCPS(false).startsWith("Lecteur PSS bi-fente")){
								demonMain.setRessourceLecteurVitale(demonMain.getRessourceLecteurCPS(false));
								CBO_LecteurVitale.setSelectedItem(demonMain.getRessourceLecteurCPS(false));
							}
						}
						// Called even when nothing was copied. Outside multi-reader mode it
						// returns without writing.
						ecritureFichierLecteurs();
						canSaveLecteurs=true;
					}
				}
			});
		}
		return CBO_LecteurCPS;
	}
	/**
	 * This method initializes CBO_LecteurVitale	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getCBO_LecteurVitale() {
		if (CBO_LecteurVitale == null) {
			CBO_LecteurVitale = new JComboBox();
			CBO_LecteurVitale.setBounds(new Rectangle(107, 56, 364, 30));
			CBO_LecteurVitale.setEditable(true);
			CBO_LecteurVitale.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Mirror of the CPS handler: the flag blocks re-entry from the CPS combo when
					// a bi-fente choice here is copied across.
					if(canSaveLecteurs){
						canSaveLecteurs=false;
						//Ecriture du nouveau lecteur Vitale si mode sélectionné
						if(CBO_LecteurVitale.getSelectedIndex()>-1){
							demonMain.setRessourceLecteurVitale(CBO_LecteurVitale.getSelectedItem().toString());
							// --------------------- détection automatique de la ressource si sélection d'un PSS -> ASSIGNATION automatique de la ressource sur le deuxième slot du PSS
							if(demonMain.getRessourceLecteurVitale(false).startsWith("Lecteur PSS bi-fente")){
								demonMain.setRessourceLecteurCPS(demonMain.getRessourceLecteurVitale(false));
								CBO_LecteurCPS.setSelectedItem(demonMain.getRessourceLecteurVitale(false));
							}
						}
						// Persists the pair straight away. This file is written independently of
						// lecteurSV.xml, so it changes even if the dialog is later cancelled.
						ecritureFichierLecteurs();
						canSaveLecteurs=true;
					}
				}
			});
		}
		return CBO_LecteurVitale;
	}
	/**
	 * This method initializes CMD_ListerLecteurs	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCMD_ListerLecteurs() {
		if (CMD_ListerLecteurs == null) {
			CMD_ListerLecteurs = new JButton();
			CMD_ListerLecteurs.setText("Rafraichir la liste des lecteurs");
			CMD_ListerLecteurs.setBounds(new Rectangle(206, 96, 265, 30));
			CMD_ListerLecteurs.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Manual refresh with the same behaviour as selecting multi-reader mode,
					// including restoring demonMain's current choices.
					listerLecteurs();
				}
			});
		}
		return CMD_ListerLecteurs;
	}
	/**
	 * This method initializes CHK_KillGalss	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_KillGalss() {
		if (CHK_KillGalss == null) {
			CHK_KillGalss = new JCheckBox();
			CHK_KillGalss.setText("Réinitialiser le Galss en cas de problèmes détectés sur le lecteur (non recommandé)");
			CHK_KillGalss.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_KillGalss;
	}
	/**
	 * This method initializes CHK_CartesVirtuelles	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_CartesVirtuelles() {
		if (CHK_CartesVirtuelles == null) {
			CHK_CartesVirtuelles = new JCheckBox();
			CHK_CartesVirtuelles.setText("Utilisation des cartes virtuelles (mode de tests pour le CNDA)");
			CHK_CartesVirtuelles.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_CartesVirtuelles;
	}
	/**
	 * This method initializes CHK_Mica	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCHK_Mica() {
		if (CHK_Mica == null) {
			CHK_Mica = new JCheckBox();
			// A ticked box means disabled: saveXMLConfig writes mica OFF, and loadXMLConfig ticks
			// the box only when the file says OFF.
			CHK_Mica.setText("Désactiver MICA pour la lecture des cartes vitales");
			CHK_Mica.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    modified=true;
				}
			});
		}
		return CHK_Mica;
	}
}
