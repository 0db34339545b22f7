package fr.pelneno.xmlRPCServeur;

import com.cegedim.clm.generic.GenericCall;

import fr.pelneno.StreamSV;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Appel générique de la librairie CLM (CLM_GENERICCALL) : le buffer est le base64 de la requête
 * XML (UTF-8) ; la réponse, base64 du XML rendu, et le code retour de la librairie.
 */
public class CLM {
	public StreamSV genericCall(String buffer) {
		Base64 b64 = new Base64();
		StringBuffer reponse = new StringBuffer();
		int code = GenericCall.execute(new String(b64.decode(buffer), StandardCharsets.UTF_8), reponse);
		StreamSV str = new StreamSV();
		str.setBuffer(b64.encode(reponse.toString().getBytes(StandardCharsets.UTF_8)));
		str.setError(code);
		return str;
	}
}
