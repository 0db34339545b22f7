package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Information group 3000: the number of CCAM acts found, then one field per act code.
 */
public class GRP_3000 extends GrpInfo {
    public String NombreCodesActes;
    public String CodeNiemeActeTrouve[];

    private String fieldsName[] = {"Nb actes"};

    /**
     * constructeur
     */
    public GRP_3000() {
       numGroupe = 3000;
       this.setFieldName(fieldsName);
    }
}
