package fr.pelneno.jfse.serveur.decodageAPI;

/**
 * Transcodage base64 des buffers échangés avec le serveur et les API.
 */
public class Base64 {
	public String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Texte (XML rendu au serveur) encodé en UTF-8 */
	public String encode(String data) {
		return encode(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Les blancs (retours à la ligne d'un buffer XML) sont ignorés */
	public byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
