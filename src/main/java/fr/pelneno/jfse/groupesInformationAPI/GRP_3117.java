package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Information group 3117: an amount in cents.
 */
public class GRP_3117 extends GrpInfo {
    public String Montant;

    private String fieldsName[] = {"Montant"};

    /**
     * constructeur
     */
    public GRP_3117() {
       numGroupe = 3117;
       this.setFieldName(fieldsName);
    }
}
