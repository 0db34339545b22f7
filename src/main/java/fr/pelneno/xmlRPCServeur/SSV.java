package fr.pelneno.xmlRPCServeur;

import fr.pelneno.SesamVitale;
import fr.pelneno.StreamSV;

/**
 * Handler XML-RPC "SSV" : lectures de cartes pour un client local. Réponse :
 * &lt;stream&gt;&lt;erreurApi&gt;code de l'API&lt;/erreurApi&gt;&lt;buffer&gt;buffer de l'API&lt;/buffer&gt;&lt;/stream&gt;
 * Une seule session SesamVitale pour le processus (un handler est créé par requête).
 */
public class SSV {
	private static SesamVitale sv = null;

	private static synchronized SesamVitale getSesamVitale() {
		if (sv == null) {
			sv = new SesamVitale();
		}
		return sv;
	}

	private String reponse(StreamSV str) {
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
		"<stream>" +
		"<erreurApi>" + str.getError() + "</erreurApi>" +
		"<buffer>" + str.getBuffer() + "</buffer>" +
		"</stream>";
	}

	public String lireConfig() {
		return reponse(getSesamVitale().ssvLireConfiguration());
	}

	public String lireDateLecteur(String ressourceLecteur) {
		return reponse(getSesamVitale().ssvLireDateHeure(ressourceLecteur));
	}

	public String lireCartePS(String ressourcePS, String ressourceLecteur, String codePorteur) {
		return reponse(getSesamVitale().ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteur));
	}

	public String lireDroitsVitale(String ressourcePS, String ressourceLecteur, String codePorteur, String dateConsultation) {
		return reponse(getSesamVitale().ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteur, dateConsultation));
	}
}
