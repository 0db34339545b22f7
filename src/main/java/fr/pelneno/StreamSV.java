package fr.pelneno;

/**
 * Réponse d'un appel aux API du lecteur : buffer (base64 des octets de sortie, ou date du
 * lecteur en texte) et code retour de l'API.
 */
public class StreamSV {
	private String buffer = "";
	private int error = 0;

	public String getBuffer() {
		return buffer;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}
}
