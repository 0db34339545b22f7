package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Information group 67: a reader the API sees, with the type of card it holds ("2" CPS, "1" Vitale).
 */
public class GRP_0067 extends GrpInfo {
    public String NomLecteurPCSC;
    public String TypeCarte;

    private String fieldsName[] = {"Lecteur PCSC", "Type carte"};

    /**
     * constructeur
     */
    public GRP_0067() {
       numGroupe = 67;
       this.setFieldName(fieldsName);
    }
}
