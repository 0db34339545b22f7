/*
 * Handler methods exposed over XML-RPC under "UTIL", returning the daemon's serial number and
 * version as small XML documents or as a raw string, and stopping the process.
 */
package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DemonMain;
import fr.pelneno.utils.Utilitaires;

public class UTIL {
	public String getID(){
		Utilitaires util=new Utilitaires();
		// A new DemonMain is built on each call just to read the serial.
		String serialNumber = new DemonMain().getSerialNumber();
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"+
		"<stream>"+
		"<serialNumber>"+util.xmlFormat(serialNumber)+"</serialNumber>"+
		"<version>"+DemonMain.CONST_DAEMON_VERSION+"</version>"+
		"</stream>";
	}
	public String getIDStr(){
		return new DemonMain().getSerialNumber();
	}
	public String getVersion(){
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"+
		"<stream>"+
		"<version>"+DemonMain.CONST_DAEMON_VERSION+"</version>"+
		"</stream>";
	}
	public void shutdown(){
		// Ends the whole process, XML-RPC server included.
		System.exit(0);
	}
}
