package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Information group 3112: a text, such as the label of an act.
 */
public class GRP_3112 extends GrpInfo {
    public String Texte;

    private String fieldsName[] = {"Texte"};

    /**
     * constructeur
     */
    public GRP_3112() {
       numGroupe = 3112;
       this.setFieldName(fieldsName);
    }
}
