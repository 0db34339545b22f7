/*
 * Encodes group 1120 into one byte array and supplies a label for each of its fields. The group
 * holds the billing identification and key, the holder's name, the conventional, specialty, zone
 * and agreement codes, the practice condition and the RPPS number and key. The fourteen labels in
 * fieldsName follow the order in which genererGroupe writes the fields, so GrpInfo.getFieldName(n)
 * names the n-th field. Callers fill the public string fields first, then call genererGroupe,
 * which only reads them.
 */
package fr.pelneno.jfse.groupesInformationAPI;

import fr.pelneno.jfse.serveur.decodageAPI.EncodageAPI;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class GRP_1120 extends GrpInfo{
    public String NoIdentificationFacturation;
    public String ClefNoIdentificationFacturation;
    public String NomPS_Titulaire;
    public String PrenomPS_Titulaire;
    public String CodeConventionnel;
    public String CodeSpecialite;
    public String CodeZoneTarifaire;
    public String CodeZoneIK;
    public String CodeAgrement1;
    public String CodeAgrement2;
    public String CodeAgrement3;
    public String ConditionExercice;
    public String NoRPPS;
    public String CleRPPS;

    /**
     * getFieldName trims each label and pads or cuts it to 12 characters, so the trailing space in
     * "Nom PS " does not change what is displayed.
     */
    private String fieldsName[] = {"No facturat.", "Clé fact.", 
                                     "Nom PS ", "Prénom PS",
                                     "C. conventio", "Spécialité",
                                     "Zone tarif.", "Zone IK",
                                     "C. agrément1", "C. agrément2",
                                     "C. agrément3", "Cond. exerci",
                                     "No RPPS", "Clé RPPS"};
    /**
     * constructeur
     */
    public GRP_1120() {
       numGroupe = 1120;
       this.setFieldName(fieldsName);
    }

    /**
     * retourne les données du Groupe sous la forme d'un tableau d'octets 
     * Aucune donnée n'est modifiée
     */
    @Override
    public byte[] genererGroupe(){
        // Holds only byte[] values, alternating a length block and that field's bytes. They are
        // joined later in exactly this order.
        Vector<Object> tableauChamp = new Vector<Object>();
        byte out[]= new byte[0];
        EncodageAPI utilAPI = new EncodageAPI();
        
        byte entete[] = utilAPI.DebutGroupe(numGroupe);
        // Every String field must be set before this call, because a null one makes length() throw
        // a NullPointerException and no array is returned. An empty string still emits LG_Bloc(0),
        // followed by no bytes.
        tableauChamp.addElement(utilAPI.LG_Bloc(NoIdentificationFacturation.length()));
        tableauChamp.addElement(NoIdentificationFacturation.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(ClefNoIdentificationFacturation.length())); //Clé identification
        tableauChamp.addElement(ClefNoIdentificationFacturation.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(NomPS_Titulaire.length()));
        tableauChamp.addElement(NomPS_Titulaire.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(PrenomPS_Titulaire.length()));
        tableauChamp.addElement(PrenomPS_Titulaire.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeConventionnel.length()));
        tableauChamp.addElement(CodeConventionnel.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeSpecialite.length()));
        tableauChamp.addElement(CodeSpecialite.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeZoneTarifaire.length()));
        tableauChamp.addElement(CodeZoneTarifaire.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeZoneIK.length()));
        tableauChamp.addElement(CodeZoneIK.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeAgrement1.length()));
        tableauChamp.addElement(CodeAgrement1.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeAgrement2.length()));
        tableauChamp.addElement(CodeAgrement2.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeAgrement3.length()));
        tableauChamp.addElement(CodeAgrement3.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(ConditionExercice.length()));
        tableauChamp.addElement(ConditionExercice.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(NoRPPS.length()));
        tableauChamp.addElement(NoRPPS.getBytes(StandardCharsets.ISO_8859_1));
        tableauChamp.addElement(utilAPI.LG_Bloc(CleRPPS.length()));
        tableauChamp.addElement(CleRPPS.getBytes(StandardCharsets.ISO_8859_1));
        
        // Concatenation starts from the empty array, so after the loop, out holds the fourteen
        // length/value pairs back to back.
        for(int i=0;i<tableauChamp.size();i++){
            out = utilAPI.ConcatByteTab(out, (byte[])tableauChamp.elementAt(i));
        }
        // The body size is taken after the loop, so it covers every pair. The final layout is the
        // DebutGroupe header, then the LG_Bloc of that size, then the body; for example, with
        // one-char fields, the body is fourteen length blocks interleaved with fourteen bytes.
        out = utilAPI.ConcatByteTab(utilAPI.ConcatByteTab(entete, utilAPI.LG_Bloc(out.length)),out);

        return out;
    }
}
