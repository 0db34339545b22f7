/*
 * Runs the status window and system tray icon of the card reader daemon, and in reader mode 2 lets
 * the user pick which reader holds the CPS card and which holds the Vitale card. The constructor
 * first calls initialize(), which lazily builds the whole component tree through the getJ*
 * helpers. It then fills the library version table, builds the Swing and AWT menus and installs
 * the tray icon. Afterwards other code drives the labels and tray image through setStatut,
 * setFonctionExecutee and setErreur. Menu actions share the sv session and demonMain, and
 * actionTester replaces sv with a new session. Reader choices round-trip through
 * lecteurs.properties in demonMain's configuration directory: they are read once at construction
 * and rewritten on every selection.
 */
package fr.pelneno.gui.visualEditor;

import com.cegedim.clm.security.CLMVersionsReader;

import e.gui.ETable;

import fr.pelneno.DemonMain;
import fr.pelneno.SesamVitale;
import fr.pelneno.StreamSV;
import fr.pelneno.dataModels.DatasTableModel;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.log4j.Logger;

public class DemonFrame extends JFrame {
	static Logger logger=Logger.getLogger(DemonFrame.class);
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanel = null;

	private JLabel jLabel1 = null;
	private JLabel LBL_Statut = null;
	private JLabel jLabel2 = null;
	private JLabel LBL_Fonction = null;
	private JLabel LBL_Erreur = null;
	private JPanel jPanel1 = null;
	private JPanel jPanel2 = null;
	/**
	 * Holds this frame so the anonymous listeners can use it as dialog parent and cursor target;
	 * it is set right after initialize(), before any event can fire.
	 */
	private DemonFrame monForm = null;

	private JMenuItem menuItemOuvrir, menuItemQuitter, menuItemTester, menuItemParametrer;
	private MenuItem menuItemOuvrirAwt, menuItemQuitterAwt, menuItemTesterAwt, menuItemParametrerAwt;
	private PopupMenu menuCPS, menuVitale;
	private MenuItem menuItemRefreshLecteur;
	/**
	 * Kept as the first entry of menuCPS and re-added, with its label refreshed, each time
	 * listerLecteurs rebuilds the submenu, so it always shows the current CPS choice.
	 */
	private MenuItem menuItemRessourceCPSDeclaree = new MenuItem("Déclaré : AUCUN");
	private MenuItem menuItemRessourceVitaleDeclaree = new MenuItem("Déclaré : AUCUN");

	JPopupMenu menu;
	PopupMenu menuAwt;
	/**
	 * Stays null when the tray icon could not be installed, because the constructor's try block
	 * then leaves it unassigned.
	 */
	private SystemTray trayAwt = null;

	/**
	 * Null when tray setup failed; setStatut and actionTester check it before use.
	 */
	TrayIcon tiJava=null;

	private SesamVitale sv=null;
	private DemonMain demonMain=null;

	/**
	 * True only while the user has opened the window through actionOuvrir; actionQuitter and
	 * actionTester read it to hide the frame again when it was not meant to be visible.
	 */
	private boolean formVisible=false;

	/**
	 * Passed unchanged to ParamLecteurSV by actionParametrer, together with saveIntoProgramData.
	 */
	private boolean readFromProgramData=false;
	private boolean saveIntoProgramData=false;
	private boolean cryptage =false ;
	
	public void setSessionSesamVitale(SesamVitale sv) {
		this.sv=sv;
	}
	

	
	/**
	 * Maps 1 to disconnected, 2 to operational and 3 to busy, each with its own tray image; any
	 * other value changes nothing. The icon resource is reloaded on each call, and the tray image
	 * changes only if the tray icon exists.
	 */
	public void setStatut(int mode) {
		
		switch (mode) {
		case 1:
			LBL_Statut.setText("Déconnecté du serveur");
			String nomImageW = "/img/warning.png";
			ImageIcon icon1 = new ImageIcon(getClass()
					.getResource(nomImageW));
			if (tiJava != null) {
				tiJava.setImage(icon1.getImage());
			}
			break;
		case 2:
			LBL_Statut.setText("Opérationnel");

			String nomImageOp = "/img/fonctionnel.png";
			ImageIcon icon2 = new ImageIcon(getClass()
					.getResource(nomImageOp));
			if (tiJava != null) {
				tiJava.setImage(icon2.getImage());
			}
			break;
		case 3:
			LBL_Statut.setText("Occupé");
			String nomImageOc = "/img/connexion.png";
			ImageIcon icon3 = new ImageIcon(getClass()
					.getResource(nomImageOc));
			if (tiJava != null) {
				tiJava.setImage(icon3.getImage());
			}
			break;
		default:
		}
	}
	/**
	 * Clears the error label, so a caller that wants an error shown must call setErreur after
	 * this.
	 */
	public void setFonctionExecutee(String nomFct) {
		LBL_Fonction.setText(nomFct);
		LBL_Erreur.setText("");
	}
	/**
	 * Zero clears the label; any other code is shown in parentheses, for example 12 becomes
	 * "(12)".
	 */
	public void setErreur(int erreur) {
		if (erreur!=0) {
			LBL_Erreur.setText("("+erreur+")");
		} else {
			LBL_Erreur.setText("");
		}
	}
	
	/**
	 * Constructeur : Mise en place des composants et formatage de la forme
	 */
	public DemonFrame(SesamVitale sv,DemonMain demonMain,boolean readFromPD,boolean saveIntoPD) {
		// Must run first: LBL_Version, TAB_VersionsTSV and the status labels are created inside
		// initialize(), and the lines below dereference them. The action listener fields are field
		// initializers, so they already exist when the menu items below register them.
		initialize();
		monForm = this;
		this.sv=sv;
		// Overrides the setResizable(true) made in initialize(), so the frame ends up fixed size.
		this.setResizable(false);
		this.demonMain=demonMain;
		this.readFromProgramData=readFromPD;
		this.saveIntoProgramData=saveIntoPD;
		this.cryptage=demonMain.getCryptage();
		
		// Mode 2 means the user chooses readers; the saved choice is pushed into demonMain before
		// the tray menu shows it. If the file is missing or incomplete, both resources are set to
		// empty strings.
		if (demonMain.getModeLecteur()==2) {
			String[] lecteurs=lireConfigurationLecteurs();
			demonMain.setRessourceLecteurCPS(lecteurs[0]);
			demonMain.setRessourceLecteurVitale(lecteurs[1]);
			
			logger.info("Ressources utilisées :");
			logger.info("CPS    : "+lecteurs[0]);
			logger.info("Vitale : "+lecteurs[1]);
		}

		// Centers the frame using the 805x442 size from initialize(); on a 1920x1080 screen this
		// gives (557, 319), because integer division drops the half pixel.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screen.width - getSize().width) / 2,
				(screen.height - getSize().height) / 2);
		
		LBL_Version.setText("Version "+DemonMain.CONST_DAEMON_VERSION);
		
		// The table data is one flat vector that alternates library name and version, with names
		// indented by three spaces; colonnes supplies the two headers.
		Vector<String> colonnes=new Vector<String>();
		Vector<String> datas=new Vector<String>();
		colonnes.addElement("Librairie");colonnes.addElement("version");
		
		// Any failure of the version reader is swallowed, so the table keeps whatever pairs were
		// added before the exception, possibly none.
		try {
			Map<String,String> mapVersionTsv=CLMVersionsReader.execute();
			Set<String> cleTsv=mapVersionTsv.keySet();
			Iterator<String> itKey=cleTsv.iterator();
			while(itKey.hasNext()) {
				String cle=itKey.next();
				String version=mapVersionTsv.get(cle);
				datas.addElement("   "+cle);
				datas.addElement(version);
			}
		} catch(Exception e) {
			
		}
		
		
		DatasTableModel modelTable = new DatasTableModel(datas,colonnes);
		TAB_VersionsTSV.setModel(modelTable);

		// Mise en place du menu de la fenetre
		menu = new JPopupMenu("Menu");
	
		menuItemOuvrir = new JMenuItem("Informations sur le lecteur de cartes");
		menuItemOuvrir.setIcon(new ImageIcon(getClass().getResource("/img/ico_open.png")));
		menuItemOuvrir.addActionListener(actionOuvrir);
		menu.add(menuItemOuvrir);
		menuItemParametrer = new JMenuItem("Paramétrage");
		menuItemParametrer.setIcon(new ImageIcon(getClass().getResource("/img/ico_parametrage.png")));
		menuItemParametrer.addActionListener(actionParametrer);
		menu.add(menuItemParametrer);
	
		menuItemTester = new JMenuItem("Tester les lecteurs");
		menuItemTester.setIcon(new ImageIcon(getClass().getResource("/img/ico_question.png")));
		menuItemTester.addActionListener(actionTester);
		menu.add(menuItemTester);
		menu.addSeparator();
		menuItemQuitter = new JMenuItem("Quitter");
		menuItemQuitter.setIcon(new ImageIcon(getClass().getResource("/img/ico_fermer.png")));
		menuItemQuitter.addActionListener(actionQuitter);
		menu.add(menuItemQuitter);

		menu.addSeparator();
		menu.add(new JMenuItem("SESAM Vitale - Lecteur de cartes v"+DemonMain.CONST_DAEMON_VERSION));

		// Fin de mise en place du menu
			
		// Mise en place du menu de la trayIcon Java
		menuAwt = new PopupMenu("Menu");

		menuItemOuvrirAwt = new MenuItem("Informations sur le lecteur de cartes");
		menuItemOuvrirAwt.addActionListener(actionOuvrir);
		menuAwt.add(menuItemOuvrirAwt);
	
		menuItemParametrerAwt = new MenuItem("Paramétrage");
		menuItemParametrerAwt.addActionListener(actionParametrer);
		menuAwt.add(menuItemParametrerAwt);
	
		menuItemTesterAwt = new MenuItem("Tester les lecteurs");
		menuItemTesterAwt.addActionListener(actionTester);
		menuAwt.add(menuItemTesterAwt);


		// The reader submenus exist only in mode 2; at this point each holds only its declared
		// entry and a separator, and listerLecteurs fills in the detected readers.
		if (demonMain.getModeLecteur()==2) {
			menuAwt.addSeparator();

			menuItemRefreshLecteur = new MenuItem("Rafraichir la liste des lecteurs");
			menuItemRefreshLecteur.addActionListener(actionRafraichirListeLecteurs);

			menuCPS = new PopupMenu("Lecteur avec CPS");
			menuVitale = new PopupMenu("Lecteur avec Vitale");

			menuAwt.add(menuItemRefreshLecteur);
			menuAwt.add(menuCPS);
			menuAwt.add(menuVitale);
	
			menuItemRessourceCPSDeclaree.setLabel("Déclaré : "+demonMain.getRessourceLecteurCPS(false));
			menuItemRessourceVitaleDeclaree.setLabel("Déclaré : "+demonMain.getRessourceLecteurVitale(false));
			menuCPS.add(menuItemRessourceCPSDeclaree);
			menuVitale.add(menuItemRessourceVitaleDeclaree);
			
			menuCPS.addSeparator();
			menuVitale.addSeparator();
			
			
		}
		menuAwt.addSeparator();
		menuItemQuitterAwt = new MenuItem("Quitter");
		menuItemQuitterAwt.addActionListener(actionQuitter);
		menuAwt.add(menuItemQuitterAwt);

		// Gives the AWT items the fonts of their Swing counterparts so both menus look alike.
		menuItemOuvrirAwt.setFont(menuItemOuvrir.getFont());
		menuItemParametrerAwt.setFont(menuItemParametrer.getFont());
		menuItemTesterAwt.setFont(menuItemTester.getFont());
		menuItemQuitterAwt.setFont(menuItemQuitter.getFont());

		// Fin de mise en place du menu

		// Mise en place du symbole et du menu pour la barre de tache java
		ImageIcon icon = new ImageIcon(getClass().getResource("/img/warning.png"));
		String toolTip = "Lecteur SESAM-Vitale > "+demonMain.getAdresse();
		// An unsupported tray or a failing add is only printed; the frame still works, and tiJava
		// may be left set but not installed.
		try {
			tiJava = new TrayIcon(icon.getImage(), toolTip);
			trayAwt = SystemTray.getSystemTray();
			tiJava.setImageAutoSize(true);
			tiJava.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					// Only the right button opens the AWT menu. PopupMenu.show needs a visible
					// parent, so each click creates a new undecorated utility frame at its default
					// location (0,0) and adds the menu to it. With that origin, the click's screen
					// coordinates can be passed as frame-relative coordinates. The frame of the
					// previous click is disposed of first.
					if (e.getButton() == MouseEvent.BUTTON3) {
						if (menuAwt.getParent() instanceof Frame) ((Frame) menuAwt.getParent()).dispose();
						Frame framePopup=new Frame("");
						framePopup.setUndecorated(true);
						framePopup.setType(Window.Type.UTILITY);
						framePopup.add(menuAwt);
						framePopup.setVisible(true);
						
						
						menuAwt.show(framePopup,e.getXOnScreen(),e.getYOnScreen());
					}
				}
			});
			
			trayAwt.add(tiJava);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fin de mise en place du système Java tray

		} // fin constructeur

	/**
	 * Returns {CPS reader, Vitale reader}. On any failure both are empty strings, including a
	 * missing key: if lecteurVitale is absent, the NPE from trim() also resets an already read
	 * lecteurCPS to "".
	 */
	private String[] lireConfigurationLecteurs () {
		String[] lecteurs=new String[2];
		
		String propFileName=demonMain.getRepertoireFichierConfigurationUtilisable()+System.getProperty("file.separator")+"lecteurs.properties";
		FileInputStream fis=null;
		lecteurs[0]="";
		lecteurs[1]="";
		
		try {
			Properties prop=new Properties();
			fis=new FileInputStream(new File(propFileName));
			
			prop.load(fis);
			
			// The stream is closed and nulled before the keys are read, so the catch block does
			// not close it a second time.
			if (fis!=null) {try {fis.close();fis=null;} catch(Exception e){}}
			
			lecteurs[0]=prop.getProperty("lecteurCPS").trim();
			lecteurs[1]=prop.getProperty("lecteurVitale").trim();
			
			
			
		} catch(Exception e) {
			if (fis!=null) {try {fis.close();} catch(Exception e2){}}
			lecteurs[0]="";
			lecteurs[1]="";
			
		} 
		
		
		return lecteurs;
		
	}
	
	/**
	 * Uses the clicked item's label as the resource name, so the label text must be exactly the
	 * reader name. A "Lecteur PSS bi-fente" label is copied to the Vitale side too, because one
	 * dual-slot reader serves both cards. The choice is then persisted.
	 */
	ActionListener actionChoixLecteurCPS = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			MenuItem source = (MenuItem) e.getSource();
			logger.info("Switch Ressource CPS : "+source.getLabel());
			demonMain.setRessourceLecteurCPS(source.getLabel());
			menuItemRessourceCPSDeclaree.setLabel("Déclaré : "+source.getLabel());

			
			if (demonMain.getRessourceLecteurCPS(false).startsWith("Lecteur PSS bi-fente")) {
				demonMain.setRessourceLecteurVitale(demonMain.getRessourceLecteurCPS(false));
				menuItemRessourceVitaleDeclaree.setLabel("Déclaré : "+source.getLabel());

			}
			ecritureFichierGestionLecteur();
		}			
	};

	/**
	 * Same logic as actionChoixLecteurCPS with the roles swapped; a dual-slot choice is mirrored
	 * onto the CPS resource.
	 */
	ActionListener actionChoixLecteurVitale = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			MenuItem source = (MenuItem) e.getSource();
			logger.info("Switch Ressource Vitale : "+source.getLabel());
			demonMain.setRessourceLecteurVitale(source.getLabel());
			menuItemRessourceVitaleDeclaree.setLabel("Déclaré : "+source.getLabel());

			if (demonMain.getRessourceLecteurVitale(false).startsWith("Lecteur PSS bi-fente")) {
				demonMain.setRessourceLecteurCPS(demonMain.getRessourceLecteurVitale(false));
				menuItemRessourceCPSDeclaree.setLabel("Déclaré : "+source.getLabel());

			}
			ecritureFichierGestionLecteur();
		}			
	};

	/**
	 * Overwrites lecteurs.properties with two consecutive Properties blocks on the same stream,
	 * one key each and each with its own comment header; Properties.load in
	 * lireConfigurationLecteurs reads both keys back. Failures are logged and the in-memory choice
	 * is kept.
	 */
	private void ecritureFichierGestionLecteur() {
		OutputStream out=null;
		try {
			out=new FileOutputStream(new File(demonMain.getRepertoireFichierConfigurationUtilisable()+System.getProperty("file.separator")+"lecteurs.properties"));
			
			Properties propsCPS=new Properties();
			Properties propsVitale=new Properties();
			
			propsCPS.setProperty("lecteurCPS", demonMain.getRessourceLecteurCPS(false));
			propsVitale.setProperty("lecteurVitale", demonMain.getRessourceLecteurVitale(false));
			
			propsCPS.store(out,"");
			propsVitale.store(out,"");
			
			if (out!=null) {try {out.close();out=null;} catch(Exception e1) {}}
		} catch(Exception e) {
			logger.error("Impossible de modifier le fichier lecteurs.properties", e);
			if (out!=null) {try {out.close();} catch(Exception e1) {}}
		}
		
		
	}
	
	/**
	 * Rebuilds both reader submenus from sv's configuration in this order: declared item,
	 * separator, PSS entries, then PC/SC names. Nothing changes when sv is null. menuCPS and
	 * menuVitale exist only in reader mode 2. Dialogs appear only when showPopup is true, for an
	 * exception too, and the finally block always restores the cursor.
	 */
	public void listerLecteurs(boolean showPopup) {
		StreamSV rep;
		String lstLecteurs="";

		try {
			monForm.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			if (sv!=null) {
			
				// The configuration is fetched before the menus are cleared, so an exception here
				// leaves the previous submenu contents in place.
				rep = sv.ssvLireConfiguration();
				
				menuCPS.removeAll();
				menuVitale.removeAll();
				
				menuItemRessourceCPSDeclaree.setLabel("Déclaré : "+demonMain.getRessourceLecteurCPS(false));
				menuItemRessourceVitaleDeclaree.setLabel("Déclaré : "+demonMain.getRessourceLecteurVitale(false));
				menuCPS.add(menuItemRessourceCPSDeclaree);
				menuCPS.addSeparator();
				menuVitale.add(menuItemRessourceVitaleDeclaree);
				menuVitale.addSeparator();


				if (rep.getError() == 0) {
					
					Base64 b64 = new Base64();// Objet transcodage b64
					DecodageAPI decodeAPI = new DecodageAPI();
					// Decoupe la chaine de configuration pour fabrication des
					// infos
					ObjGrpInfo grps = decodeAPI.decodeBufferComplet(b64
							.decode(rep.getBuffer()));
	
					// Type 67 groups carry PC/SC reader names; type 61 groups only act as a flag
					// that enables the PSS entries, which come from demonMain.ressourcePS.
					ObjGrpInfo grps67PCSC = grps.getFromType(67);
					ObjGrpInfo grps61PSS = grps.getFromType(61);
					
					if (grps61PSS.size()>0) {		// LISTE DES LECTEURS PSS
						// Both indices start at 1, so row 0 and column 0 of ressourcePS are never
						// listed; null or empty slots are skipped. The label format matches the
						// "Lecteur PSS bi-fente" prefix tested by the choice listeners.
						for (int idxCanal=1;idxCanal<demonMain.ressourcePS.length;idxCanal++){
							for (int idxLecteur=1;idxLecteur<demonMain.ressourcePS[idxCanal].length;idxLecteur++) {
									if (demonMain.ressourcePS[idxCanal][idxLecteur]!=null && demonMain.ressourcePS[idxCanal][idxLecteur].length()>0) {
									
									MenuItem itemCPS = new MenuItem("Lecteur PSS bi-fente [CANAL:"+idxCanal+"/LECTEUR:"+idxLecteur+"]");
									MenuItem itemVitale = new MenuItem("Lecteur PSS bi-fente [CANAL:"+idxCanal+"/LECTEUR:"+idxLecteur+"]");
									itemCPS.addActionListener(actionChoixLecteurCPS);
									itemVitale.addActionListener(actionChoixLecteurVitale);
									menuCPS.add(itemCPS);
									menuVitale.add(itemVitale);
									lstLecteurs+="Lecteur PSS bi-fente [CANAL:"+idxCanal+"/LECTEUR:"+idxLecteur+"]"+"\n";
								}
							}
						}
					}
	
					
					for (int i=0;i<grps67PCSC.size();i++) {
						GRP_0067 grp67=(GRP_0067) grps67PCSC.elementAt(i);
						
						MenuItem itemCPS = new MenuItem(grp67.NomLecteurPCSC);
						MenuItem itemVitale = new MenuItem(grp67.NomLecteurPCSC);
						itemCPS.addActionListener(actionChoixLecteurCPS);
						itemVitale.addActionListener(actionChoixLecteurVitale);
						menuCPS.add(itemCPS);
						menuVitale.add(itemVitale);
						
						lstLecteurs+=grp67.NomLecteurPCSC+"\n";
					}
					
					// No dialog appears when nothing was detected, even if showPopup is true.
					if (lstLecteurs.length()>0 && showPopup) JOptionPane.showMessageDialog(monForm,"Les lecteurs suivants ont été détectés sur le poste : \n"+lstLecteurs);
				
				} // error = 0
				else {
					if (showPopup) JOptionPane.showMessageDialog(monForm,"Erreur lors de la détection des lecteurs\nCode erreur : "+rep.getError());
				}
	
			} // fin sv!=null

		} catch (Exception e) {
			if (showPopup) JOptionPane.showMessageDialog(monForm,"Erreur lors de la détection des lecteurs\n"+e);
		} finally {
			monForm.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	}

	/**
	 * Initialisation de la forme Hauteur, largeur, icone standard, etc...
	 */
	private void initialize() {
		this.setSize(805, 442);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(
				getClass().getResource("/img/ico_parametrage.png")));
	    // Closing the window only hides it through the listener below; the process ends only
	    // through actionQuitter.
	    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.setResizable(true);
		this.setTitle("Lecteur de carte");
		this.setContentPane(getJContentPane());
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				monForm.setVisible(false);
				formVisible=false;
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
			jContentPane.add(getJPanel(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		// The labels that getJPanel1 and getJPanel2 put into their flow panels are created here
		// before those getters run; otherwise they would add nulls.
		if (jPanel == null) {
			
			jLabel3 = new JLabel();
			jLabel3.setBounds(new Rectangle(442, 35, 325, 27));
			jLabel3.setText("Téléservices : ");
			LBL_Socle = new JLabel();
			LBL_Socle.setBounds(new Rectangle(181, 68, 223, 33));
			LBL_Socle.setText("");
			LBL_Socle.setFont(new Font(LBL_Socle.getFont().getFontName(), Font.BOLD, LBL_Socle.getFont().getSize()));
			LBL_Version = new JLabel();
			LBL_Version.setBounds(new Rectangle(181, 34, 223, 31));
			LBL_Version.setText("Version --");
			LBL_Version.setFont(new Font(LBL_Version.getFont().getFontName(), Font.BOLD, LBL_Version.getFont().getSize()));
			jLabel81 = new JLabel();
			jLabel81.setBounds(new Rectangle(110, 133, 296, 27));
			jLabel81.setText("Informations sur le lecteur de cartes :");
			jLabel81.setFont(new Font(jLabel81.getFont().getFontName(), Font.BOLD, jLabel81.getFont().getSize()));
			jLabel42 = new JLabel();
			jLabel42.setOpaque(true);
			jLabel42.setText("");
			// A grey full-height strip at the left edge, 97 pixels wide.
			jLabel42.setLocation(new Point(0, 0));
			jLabel42.setSize(new Dimension(97, 419));
			jLabel42.setBackground(new Color(204, 204, 204));
			jLabel = new JLabel();
			jLabel.setIcon(new ImageIcon(getClass()
					.getResource("/img/cv.png")));
			jLabel.setLocation(new Point(27, 22));
			jLabel.setSize(new Dimension(128, 91));
			jLabel.setText("");
			LBL_Erreur = new JLabel();
			LBL_Erreur.setText("");
			LBL_Fonction = new JLabel();
			LBL_Fonction.setText("N/A");
			jLabel2 = new JLabel();
			jLabel2.setText("Fonction :");
			LBL_Statut = new JLabel();
			LBL_Statut.setText("N/A");
			jLabel1 = new JLabel();
			jLabel1.setText("Statut :");
			jPanel = new JPanel();
			// Null layout: every child is placed by its bounds. Swing paints earlier-added
			// children on top, so the card image jLabel, added before jLabel42, appears over the
			// grey strip.
			jPanel.setLayout(null);
			jPanel.setSize(new Dimension(415, 245));
			jPanel.add(getJPanel1(), null);
			jPanel.add(getJPanel2(), null);
			jPanel.add(jLabel, null);
			jPanel.add(jLabel42, null);
			jPanel.add(jLabel81, null);
			jPanel.add(LBL_Version, null);
			jPanel.add(LBL_Socle, null);
			jPanel.add(jLabel3, null);
			jPanel.add(getJScrollPane(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes jPanel1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			jPanel1 = new JPanel();
			jPanel1.setOpaque(false);
			// Status row, placed just below the function row that getJPanel2 puts at y=165.
			jPanel1.setBounds(new Rectangle(134, 198, 272, 29));
			jPanel1.setLayout(flowLayout);
			jPanel1.add(jLabel1, null);
			jPanel1.add(LBL_Statut, null);
		}
		return jPanel1;
	}

	/**
	 * This method initializes jPanel2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setAlignment(FlowLayout.LEFT);
			jPanel2 = new JPanel();
			jPanel2.setOpaque(false);
			jPanel2.setBounds(new Rectangle(134, 165, 272, 29));
			jPanel2.setLayout(flowLayout1);
			jPanel2.add(jLabel2, null);
			jPanel2.add(LBL_Fonction, null);
			// LBL_Erreur follows LBL_Fonction in the flow layout, so an error code appears right
			// after the function name.
			jPanel2.add(LBL_Erreur, null);
		}
		return jPanel2;
	}

	ActionListener actionQuitter = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The answer is compared with OK_OPTION, which has the same value as YES_OPTION, so
			// Yes quits.
			int rep = JOptionPane.showConfirmDialog(monForm,
					"Attention ! Si vous quittez ce programme, vous ne pourrez plus réaliser\n"+
					"de feuilles de soins électroniques ou accéder au lecteur de carte SESAM-Vitale !\n"+
					"Souhaitez vous réellement fermer ce programme ?", "Accès au lecteur Sesam-Vitale", JOptionPane.YES_NO_OPTION);
			if (rep==JOptionPane.OK_OPTION) {
				try {
					
					// The shutdown flag is set and the session closed before exiting; errors there
					// are ignored so exit always happens once confirmed.
					demonMain.setShutdown(true);
					if (sv!=null) sv.close();
				} catch(Exception e1) {
				}
				System.exit(0);
			}
			// On No, the frame is hidden unless the user had opened it.
			if (!formVisible) monForm.setVisible(false);
		}

	};

	ActionListener actionOuvrir = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Clears the label first so a failing getSocle() call leaves it empty instead of
			// showing stale data.
			LBL_Socle.setText("");
			if (sv!=null) {
				try {LBL_Socle.setText("Socle : "+sv.getSocle());} catch(Exception e1) {}
			}
			monForm.setVisible(true);
			formVisible=true;
		}

	};

	/**
	 * Closes the current session and optionally kills the GALSS processes. It then opens a new
	 * SesamVitale into sv and queries every declared reader. Any exception ends the test with an
	 * error dialog.
	 */
	ActionListener actionTester = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String message="";
			try {
				if (tiJava!=null) {
					tiJava.displayMessage("Lecteur Sesam Vitale", "Test des lecteurs de cartes en cours.\nVeuillez patienter quelques intants...", TrayIcon.MessageType.INFO);
				}
				
				monForm.setCursor(new Cursor(Cursor.WAIT_CURSOR));

				if (sv!=null) {
					
					sv.close();
				}
				
				// Killing the GALSS processes forces the new session below to start from a fresh
				// reader service. Windows kills both executable names, other systems use killall,
				// and each path waits one second; any failure here is ignored.
				if (DemonMain.allowKillingGalss) {
					logger.info("Destruction des processus GALSS pour initialisation lecteur");
					Runtime rt=Runtime.getRuntime();
					try {
						if (System.getProperty("os.name").toLowerCase().indexOf("windows")>-1) {
							rt.exec("taskkill /F /IM galsvw32.exe");
							rt.exec("taskkill /F /IM galsvw64.exe");
							Thread.sleep(1000);
						} else {
							rt.exec("killall galsvosx");
							Thread.sleep(1000);
						}
					} catch(Exception e3) {
						
					}
				}
				
				// Replaces the shared session, so later calls to listerLecteurs, actionOuvrir and
				// actionParametrer use this new one.
				sv=new SesamVitale();
				
				message="";
				
				if (!sv.getModeAPI131()) message+="- API SV 1.40 -\n";
				else message+="- API SV 1.31 -\n";
				monForm.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				// Assumes ressourceLecteur is at least 15 by 15 with no null entries. An empty
				// string marks an unused slot and is skipped. A smaller array or a null entry
				// throws and ends the test with an error dialog.
				for (int i=0;i<15;i++) {
					for (int j=0;j<15;j++) {
						if (!demonMain.ressourceLecteur[i][j].equals("")) {
							StreamSV dateReponse = sv.ssvLireDateHeure(demonMain.ressourceLecteur[i][j]);
							if (dateReponse.getError()==0) {
								message+="Lecteur "+i+","+j+" ["+demonMain.ressourceLecteur[i][j]+"] opérationnel - "+convertDatetoString(dateReponse.getBuffer())+"\n";
							} else {
								message+="Lecteur "+i+","+j+" ["+demonMain.ressourceLecteur[i][j]+"] inactif - Erreur "+dateReponse.getError()+"\n";										
							}
						}
					}
				}
				

				monForm.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(monForm,message,"Test des lecteurs",JOptionPane.INFORMATION_MESSAGE);
				// The frame is hidden again unless the user opened it through actionOuvrir.
				if (!formVisible) monForm.setVisible(false);
		
			} catch (Exception e2) {
				JOptionPane.showMessageDialog(monForm,"Erreur lors du test des lecteurs\n"+e2,"Test des lecteurs",JOptionPane.ERROR_MESSAGE);
			} finally {
				monForm.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}

	};

	ActionListener actionParametrer = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Passes sv as it is at click time, which may be the session that actionTester
			// created; setModal before setVisible makes the call block until the dialog closes.
			ParamLecteurSV formParam=new ParamLecteurSV(demonMain,readFromProgramData,saveIntoProgramData,sv);
			formParam.setModal(true);
			formParam.setVisible(true);
		}

	};
	ActionListener actionRafraichirListeLecteurs = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// showPopup is true here so the user sees the detected list or the error; other
			// callers can refresh silently with false.
			listerLecteurs(true);
		}

	};
	
	/**
	 * Characters 0-3 are taken as the year, 4-5 as the month and 6-7 as the day, and are reordered
	 * into day/month/year. A 12-character input has its last four characters dropped, a
	 * 10-character input is returned unchanged and any other length gives "". A null argument
	 * throws.
	 */
	public String convertDatetoString(String maDate) {
		String buffer= "";
		if (maDate.length() == 8) {
			buffer = maDate.substring(6, 8) + "/"
					+ maDate.substring(4, 6) + "/"
					+ maDate.substring(0, 4);
		}
		if (maDate.length() == 12) {
			buffer = maDate.substring(6, 8) + "/"
					+ maDate.substring(4, 6) + "/"
					+ maDate.substring(0, 4);
		}
		if (maDate.length() == 10) {
			buffer = maDate;
		}
		return buffer;
	}
	private JLabel jLabel32 = null;
	private JPanel jPanel3 = null;
	private JLabel jLabel = null;
	private JLabel jLabel42 = null;
	private JLabel jLabel81 = null;
	private JLabel LBL_Version = null;
	private JLabel LBL_Socle = null;
	private JLabel jLabel3 = null;
	private JScrollPane jScrollPane = null;
	private JTable TAB_VersionsTSV = null;
	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		// Created once and given fixed bounds in the right column under the "Téléservices" label;
		// the table built by getTAB_VersionsTSV is its viewport.
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setBounds(new Rectangle(442, 68, 325, 310));
			jScrollPane.setViewportView(getTAB_VersionsTSV());
		}
		return jScrollPane;
	}
	/**
	 * This method initializes TAB_VersionsTSV	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getTAB_VersionsTSV() {
		// Created once here; the constructor later gives it its DatasTableModel, so the table
		// stays without version rows until then.
		if (TAB_VersionsTSV == null) {
			TAB_VersionsTSV = new ETable();
		}
		return TAB_VersionsTSV;
	}

}
