package fr.pelneno.teleservices;

import com.cegedim.clm.generic.GenericCall;

import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Téléservices ADRi (droits d'un bénéficiaire) et IMTi (médecin traitant déclaré) par l'appel
 * générique de la librairie CLM. Buffer reçu : base64 (UTF-8) de
 * &lt;requete&gt;&lt;beneficiaire&gt;&lt;nir/&gt;&lt;dateNaissance/&gt;&lt;rang/&gt;&lt;/beneficiaire&gt;&lt;/requete&gt; ;
 * le service et les lecteurs (CPS de ressourcePS) sont ajoutés en attributs. Les fichiers
 * d'homologation sont la même requête, passée sans lecteur. Rendu : base64 de la réponse XML.
 */
public class TeleservicesSV {
	public String teleserviceAdri(String buffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return appeler("ADRi", buffer, ressourcePS, ressourceLecteur);
	}

	public String teleserviceImti(String buffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return appeler("IMTi", buffer, ressourcePS, ressourceLecteur);
	}

	public String teleserviceAdriHomologationFile(String buffer) throws Exception {
		return appeler("ADRi", buffer, null, null);
	}

	public String teleserviceImtiHomologationFile(String buffer) throws Exception {
		return appeler("IMTi", buffer, null, null);
	}

	private String appeler(String service, String buffer, String ressourcePS, String ressourceLecteur) throws Exception {
		Base64 b64 = new Base64();
		Document requete = new SAXBuilder().build(new ByteArrayInputStream(b64.decode(buffer)));
		Element racine = requete.getRootElement();
		racine.setAttribute("service", service);
		if (ressourcePS != null) {
			racine.setAttribute("ressourcePS", ressourcePS);
		}
		if (ressourceLecteur != null) {
			racine.setAttribute("ressourceLecteur", ressourceLecteur);
		}
		StringBuffer reponse = new StringBuffer();
		int code = GenericCall.execute(new XMLOutputter().outputString(requete), reponse);
		if (code != GenericCall.OK) {
			throw new Exception("Téléservice " + service + " : code " + code);
		}
		return b64.encode(reponse.toString().getBytes(StandardCharsets.UTF_8));
	}
}
