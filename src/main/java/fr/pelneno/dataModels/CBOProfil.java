package fr.pelneno.dataModels;

import org.jdom.Element;

/**
 * Profil de profils.xml dans la liste du paramétrage, affiché par son nom ; le profil null est
 * l'entrée vide.
 */
public class CBOProfil {
	private Element profil;

	public CBOProfil(Element profil) {
		this.profil = profil;
	}

	public Element getProfilNode() {
		return profil;
	}

	public String toString() {
		return profil == null ? "" : profil.getAttributeValue("name");
	}
}
