/*
 * Starts an XML-RPC web server on the given port, with client calls routed to the SSV and UTIL
 * handler classes, and builds a popup menu offering a settings dialog and a quit action. All setup
 * happens in the constructor: any exception during menu building or server start shows an error
 * dialog and ends the process. The two listener fields are set by field initializers, which run
 * before the constructor body, so they are already non-null when attached to the menu items.
 */
package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DemonMain;
import fr.pelneno.gui.visualEditor.ParamLecteurSV;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

public class DemonXMLRPCServeur {
	static Logger logger = Logger.getLogger(DemonXMLRPCServeur.class);
	private JMenuItem menuItemQuitter;
	private JMenuItem menuItemParametrer;
	private JPopupMenu menu;
	private DemonMain demonMain;
	private boolean useProgramData;
	private boolean readFromProgramData = false;
	private boolean saveIntoProgramData = false;
	public DemonXMLRPCServeur(int port,DemonMain demonMain,boolean readFromPD, boolean saveIntoPD){
		this.demonMain=demonMain;
		this.readFromProgramData=readFromPD;
		this.saveIntoProgramData=saveIntoPD;
		try{
			//Construction MenuPopup
			menu = new JPopupMenu("Menu");
			// A plain string entry acts as the menu's title line.
			menu.add("SESAM-Vitale Web Service");
			menu.addSeparator();
			menuItemParametrer = new JMenuItem("Paramétrage");
			menuItemParametrer.addActionListener(actionParametrer);
			menu.add(menuItemParametrer);
			menu.addSeparator();
			menuItemQuitter = new JMenuItem("Quitter");
			menuItemQuitter.addActionListener(actionQuitter);
			menu.add(menuItemQuitter);
			WebServer webServer = new WebServer(port);
			XmlRpcServer xmlRpcServer = webServer.getXmlRpcServer();
			PropertyHandlerMapping phm = new PropertyHandlerMapping();
			// Clients call methods as "SSV.name" or "UTIL.name", which map to the public methods
			// of those classes.
			phm.addHandler("SSV", SSV.class);
			phm.addHandler("UTIL", UTIL.class);
			xmlRpcServer.setHandlerMapping(phm);
			XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) xmlRpcServer.getConfig();
			// With extensions off and Content-Length required, the server handles only standard
			// XML-RPC messages.
			serverConfig.setEnabledForExtensions(false);
			serverConfig.setContentLengthOptional(false);
			// Binding the port happens here, so a port already in use ends up in the catch block.
			webServer.start();
			logger.info("Serveur XML-RPC actif sur le port "+port);
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(null,"Impossible de démarrer le programme d'accès au lecteur Sesam-vitale"+
					"\nMessage système : "+e.getMessage(),"ERREUR",JOptionPane.ERROR_MESSAGE);
			// The process exits with status 0 even though startup failed.
			System.exit(0);
		}

	}
	ActionListener actionQuitter=new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			int rep=JOptionPane.showConfirmDialog(
					null,
					"Attention ! Si vous quittez ce programme, vous ne pourrez plus réaliser"+
					"\nde feuilles de soins électroniques ou accéder au lecteur de carte SESAM-Vitale !"+
					"\nSouhaitez vous réellement fermer ce programme ?",
					"Accès au lecteur Sesam-Vitale",
					JOptionPane.YES_NO_OPTION);
			// 0 is JOptionPane.YES_OPTION; No or closing the dialog keeps the program running.
			if (rep==0){
				System.exit(0);
			}

		}
	};
	ActionListener actionParametrer=new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// The read and save flags passed to the constructor are forwarded to the dialog, and
			// setModal makes setVisible block until it closes.
			ParamLecteurSV formParam = new ParamLecteurSV(demonMain,readFromProgramData,saveIntoProgramData,null);
			formParam.setModal(true);
			formParam.setVisible(true);
		}
	};
}
