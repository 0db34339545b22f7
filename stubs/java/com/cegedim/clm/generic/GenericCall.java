/*
 * Stand-in for the CLM library's generic-call entry and for the teleservice servers behind it
 * (ADRi: a beneficiary's rights, IMTi: the declared physician). The answers come from the small
 * table below, keyed by the identity given in the request (NIR and date of birth).
 *
 * Request (UTF-8 XML):
 *   <requete service="ADRi|IMTi" [ressourcePS=".." ressourceLecteur=".."]>
 *     <beneficiaire><nir>13 chiffres</nir><dateNaissance>AAAAMMJJ</dateNaissance><rang>1</rang></beneficiaire>
 *     [<dateReference>AAAAMMJJ</dateReference>]   (ADRi, défaut : aujourd'hui)
 *   </requete>
 * Answer: <reponse service=".." statut="0|1"> (1: bénéficiaire inconnu) with the beneficiary,
 *   ADRi: <droits><regime/><caisse/><centre/><debut/><fin/><ouverts>0|1</ouverts></droits>
 *   IMTi: <medecinTraitant><rpps/><nom/><prenom/><dateDeclaration/></medecinTraitant> (absent: aucun)
 * Return code: 0 done, 1 unreadable request, 2 unknown service.
 */
package com.cegedim.clm.generic;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class GenericCall {
	public static final String VERSION = "1.0-substitut";
	public static final String[] SERVICES = { "ADRi", "IMTi" };
	public static final int OK = 0;
	public static final int REQUETE_ILLISIBLE = 1;
	public static final int SERVICE_INCONNU = 2;

	/** nir, date de naissance, nom, prénom, régime, caisse, centre, début et fin des droits,
	 *  médecin traitant : RPPS, nom, prénom, date de déclaration (vide : aucun) */
	private static final String[][] BENEFICIAIRES = {
		{ "1800175123456", "19800115", "MARTIN", "PAUL", "01", "751", "0001", "20240101", "20271231",
		  "10001234567", "DURAND", "SOPHIE", "20190304" },
		{ "2850769387012", "19850712", "BERNARD", "CLAIRE", "01", "691", "0004", "20230101", "20241231",
		  "10009876543", "PETIT", "MARC", "20210917" },
		{ "1120333063145", "20120321", "THOMAS", "LUCAS", "02", "331", "0002", "20250101", "20281231",
		  "", "", "", "" },
	};

	/** Exécute la requête ; la réponse est ajoutée à reponse */
	public static int execute(String requete, StringBuffer reponse) {
		Element racine;
		try {
			racine = new SAXBuilder().build(new StringReader(requete)).getRootElement();
		} catch (Exception e) {
			return REQUETE_ILLISIBLE;
		}
		String service = racine.getAttributeValue("service", "");
		if (!service.equals("ADRi") && !service.equals("IMTi")) {
			return SERVICE_INCONNU;
		}
		Element beneficiaire = racine.getChild("beneficiaire");
		if (beneficiaire == null) {
			return REQUETE_ILLISIBLE;
		}
		String nir = beneficiaire.getChildTextTrim("nir");
		String dateNaissance = beneficiaire.getChildTextTrim("dateNaissance");

		Element sortie = new Element("reponse").setAttribute("service", service);
		Element benef = new Element("beneficiaire");
		benef.addContent(new Element("nir").setText(nir));
		benef.addContent(new Element("dateNaissance").setText(dateNaissance));
		benef.addContent(new Element("rang").setText(beneficiaire.getChildTextTrim("rang") == null ? "1" : beneficiaire.getChildTextTrim("rang")));
		sortie.addContent(benef);

		String[] ligne = null;
		for (String[] b : BENEFICIAIRES) {
			if (b[0].equals(nir) && b[1].equals(dateNaissance)) {
				ligne = b;
			}
		}
		if (ligne == null) {
			sortie.setAttribute("statut", "1");
			sortie.addContent(new Element("message").setText("Bénéficiaire inconnu"));
		} else {
			sortie.setAttribute("statut", "0");
			benef.addContent(new Element("nom").setText(ligne[2]));
			benef.addContent(new Element("prenom").setText(ligne[3]));
			if (service.equals("ADRi")) {
				String dateReference = racine.getChildTextTrim("dateReference");
				if (dateReference == null || dateReference.length() == 0) {
					dateReference = new SimpleDateFormat("yyyyMMdd").format(new Date());
				}
				boolean ouverts = dateReference.compareTo(ligne[7]) >= 0 && dateReference.compareTo(ligne[8]) <= 0;
				Element droits = new Element("droits");
				droits.addContent(new Element("regime").setText(ligne[4]));
				droits.addContent(new Element("caisse").setText(ligne[5]));
				droits.addContent(new Element("centre").setText(ligne[6]));
				droits.addContent(new Element("debut").setText(ligne[7]));
				droits.addContent(new Element("fin").setText(ligne[8]));
				droits.addContent(new Element("ouverts").setText(ouverts ? "1" : "0"));
				sortie.addContent(droits);
			} else if (ligne[9].length() > 0) {
				Element mt = new Element("medecinTraitant");
				mt.addContent(new Element("rpps").setText(ligne[9]));
				mt.addContent(new Element("nom").setText(ligne[10]));
				mt.addContent(new Element("prenom").setText(ligne[11]));
				mt.addContent(new Element("dateDeclaration").setText(ligne[12]));
				sortie.addContent(mt);
			}
		}
		reponse.append(new XMLOutputter().outputString(new Document(sortie)));
		return OK;
	}
}
