/*
 * Encodes one group of three text fields. Each field becomes a length block followed by its bytes,
 * and the fields are joined in order. The group header and a length block for the joined total
 * come before them.
 */
package fr.pelneno.jfse.groupesInformationAPI;

import fr.pelneno.jfse.serveur.decodageAPI.EncodageAPI;

import java.util.Vector;

/**
 * Information group 3102: a CCAM act code with its activity and phase.
 */
public class GRP_3102 extends GrpInfo {
    public String CodeActeCCAM;
    public String CodeActivite;
    public String CodePhase;

    private String fieldsName[] = {"Code CCAM", "Activité", "Phase"};

    /**
     * constructeur
     */
    public GRP_3102() {
       numGroupe = 3102;
       this.setFieldName(fieldsName);
    }

    /**
     * retourne les données du Groupe sous la forme d'un tableau d'octets 
     * Aucune donnée n'est modifiée
     */
    @Override
    public byte[] genererGroupe(){
        Vector<Object> tableauChamp = new Vector<Object>();
        byte out[]= new byte[0];
        EncodageAPI utilAPI = new EncodageAPI();

        byte entete[] = utilAPI.DebutGroupe(numGroupe);
        // Every field must be non-null or length() throws. The block records the character count,
        // while getBytes uses the platform charset.
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeActeCCAM.length()));
        tableauChamp.addElement(CodeActeCCAM.getBytes());
        tableauChamp.addElement(utilAPI.LG_Bloc(CodeActivite.length()));
        tableauChamp.addElement(CodeActivite.getBytes());
        tableauChamp.addElement(utilAPI.LG_Bloc(CodePhase.length()));
        tableauChamp.addElement(CodePhase.getBytes());

        for(int i=0;i<tableauChamp.size();i++){
            out = utilAPI.ConcatByteTab(out, (byte[])tableauChamp.elementAt(i));
        }
        // With a 7-character code and 1-character activity and phase, the total covers three
        // length blocks plus 9 field bytes.
        out = utilAPI.ConcatByteTab(utilAPI.ConcatByteTab(entete, utilAPI.LG_Bloc(out.length)),out);

        return out;
    }
}
