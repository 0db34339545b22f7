/*
 * Base for information groups: it holds the group number and the display labels. Its default
 * genererGroupe logs a warning and returns an empty array unless a subclass overrides it.
 */
package fr.pelneno.jfse.groupesInformationAPI;

import org.apache.log4j.Logger;

 abstract public class GrpInfo {
    public int numGroupe;
    static Logger logger = Logger.getLogger(GrpInfo.class);
	private String[] fieldsName = null;

    public byte[] genererGroupe(){
        byte out[]= new byte[0];
        logger.warn("La fonction genererGroupe n'est pas disponible pour le groupe "+String.valueOf(numGroupe));
        return out;
    }

    public void setFieldName(String temp[]){
    	fieldsName = temp;
    }
    
    // Libellé du champ (index à partir de 1) sur 12 caractères
    public String getFieldName(int index){
    	// The index counts from 1. A missing table or an index past the end gives a 12-char
    	// fallback, and otherwise the label is trimmed, then cut or space-padded to 12; for
    	// example, "Nom PS" gets six spaces.
    	if ((fieldsName==null) || (fieldsName.length<index)) return "Champ num.  ";
    	String tmpValue = fieldsName[index-1].trim();
    	if (tmpValue.length()>12) return tmpValue.substring(0, 12);
    	else {
    		int tmpLength = tmpValue.length();
    		for(int i=tmpLength;i<12;i++){
    			tmpValue += " ";
    		}
    		return tmpValue;
    	}
    }
}
