package fr.pelneno.dataModels;

/**
 * Code d'erreur des API Sesam Vitale et son explication pour l'utilisateur
 */
public class ErrorApi {
	private int code;
	private String description;

	public ErrorApi(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
