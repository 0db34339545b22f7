package fr.pelneno.jfse.serveur;

/**
 * Réponse envoyée au serveur de facturation :
 * &lt;stream&gt;&lt;function&gt;&lt;name&gt;..&lt;/name&gt;&lt;buffer&gt;..&lt;/buffer&gt;&lt;erreurApi&gt;..&lt;/erreurApi&gt;&lt;erreurGlobale&gt;..&lt;/erreurGlobale&gt;&lt;/function&gt;&lt;/stream&gt;
 */
public class ExchangeMessage {
	private String nomFonction = "";
	private String buffer = "";
	private String erreurApi = "0";
	private String erreurGlobale = "0";

	public String getNomFonction() {
		return nomFonction;
	}

	public void setNomFonction(String nomFonction) {
		this.nomFonction = nomFonction;
	}

	public String getBuffer() {
		return buffer;
	}

	/** Le texte arrive déjà entouré de ses éléments &lt;buffer&gt; */
	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	public void setErreurApi(String erreurApi) {
		this.erreurApi = erreurApi;
	}

	public void setErreurglobale(String erreurGlobale) {
		this.erreurGlobale = erreurGlobale;
	}

	/** XML envoyé sur la connexion ; buffers est le texte à mettre à la place des buffers en clair */
	public String toXml(String buffers) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stream><function>"
				+ "<name>" + nomFonction + "</name>" + buffers
				+ "<erreurApi>" + erreurApi + "</erreurApi>"
				+ "<erreurGlobale>" + erreurGlobale + "</erreurGlobale>"
				+ "</function></stream>";
	}

	public String toXml() {
		return toXml(buffer);
	}
}
