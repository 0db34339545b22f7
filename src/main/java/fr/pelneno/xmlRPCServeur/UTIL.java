package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DemonMain;
import fr.pelneno.utils.Utilitaires;

public class UTIL {
	public String getID(){
		Utilitaires util=new Utilitaires();
		String serialNumber = new DemonMain().getSerialNumber();
		String output="<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"+
		"<stream>"+
		"<serialNumber>"+util.xmlFormat(serialNumber)+"</serialNumber>"+
		"<version>"+DemonMain.CONST_DAEMON_VERSION+"</version>"+
		"</stream>";

		return output;
	}
	public String getIDStr(){
		String serialNumber = new DemonMain().getSerialNumber();
		return serialNumber;
	}
	public String getVersion(){
		String output="<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"+
		"<stream>"+
		"<version>"+DemonMain.CONST_DAEMON_VERSION+"</version>"+
		"</stream>";
		return output;
	}
	public void shutdown(){
		System.exit(0);
	}
}
