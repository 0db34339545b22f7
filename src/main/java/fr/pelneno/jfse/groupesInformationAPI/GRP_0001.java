/*
 * Encodes group 1, which holds the PS card type, the national identification number and key, the
 * civility code and the PS name fields, into one byte array, and supplies display labels for those
 * fields. The constructor sets the group number and registers seven labels in the same order in
 * which genererGroupe writes the fields. This lets GrpInfo.getFieldName(n) name the n-th encoded
 * field.
 */
package fr.pelneno.jfse.groupesInformationAPI;

import fr.pelneno.jfse.serveur.decodageAPI.EncodageAPI;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class GRP_0001 extends GrpInfo {
    public String TypeCartePS;
    public String TypeIdentificationNationale;
    public String NoIdentificationNationalNIR;
    public String ClefNIR;
    public String CodeCivilite;
    public String NomPS;
    public String PrenomPS;

    private String fieldsName[] = {"Type CPS    ", "Type ID nat.", 
    		                         "Num ID nat. ", "Clé ID nat. ",
    		                         "C. civilité ", "Nom PS",
    		                         "Prénom PS"};
  
    /**
     * constructeur
     */
    public GRP_0001() {
       numGroupe = 1;
       this.setFieldName(fieldsName);
    }

    /**
     * retourne les données du Groupe sous la forme d'un tableau d'octets 
     * Aucune donnée n'est modifiée
     */
    @Override
    public byte[] genererGroupe(){
        // Every element is a byte[], and the loop below joins them in insertion order, so the
        // order of the addElement calls fixes the output layout.
        Vector<Object> tableauChamp = new Vector<Object>();
        byte out[]= new byte[0];
        EncodageAPI utilAPI = new EncodageAPI();
        
        byte entete[] = utilAPI.DebutGroupe(numGroupe);
        // Each field comes after the LG_Bloc of its char count. ISO-8859-1 writes one byte per
        // Latin-1 char, so for such text the count matches the bytes written. Every field must be
        // non-null, or length() throws.
        tableauChamp.addElement(utilAPI.LG_Bloc(TypeCartePS.length()));
        tableauChamp.addElement(TypeCartePS.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(TypeIdentificationNationale.length()));
        tableauChamp.addElement(TypeIdentificationNationale.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(NoIdentificationNationalNIR.length()));
        tableauChamp.addElement(NoIdentificationNationalNIR.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(ClefNIR.length()));
        tableauChamp.addElement(ClefNIR.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeCivilite.length()));
        tableauChamp.addElement(CodeCivilite.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(NomPS.length()));
        tableauChamp.addElement(NomPS.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(PrenomPS.length()));
        tableauChamp.addElement(PrenomPS.getBytes(StandardCharsets.ISO_8859_1));
        
        for(int i=0;i<tableauChamp.size();i++){
            out = utilAPI.ConcatByteTab(out, (byte[])tableauChamp.elementAt(i));
        }
        // The result is the DebutGroupe header, then the LG_Bloc of the body size, then the body.
        // For example, with seven one-char fields, the body holds seven length blocks interleaved
        // with seven bytes.
        out = utilAPI.ConcatByteTab(utilAPI.ConcatByteTab(entete, utilAPI.LG_Bloc(out.length)),out);

        return out;
    }

}
