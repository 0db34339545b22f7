package fr.pelneno.jfse.serveur.decodageAPI;

/**
 * Ecriture des groupes d'informations : [n° de groupe sur 2 octets][bloc longueur][champs], chaque
 * champ étant [bloc longueur][octets].
 */
public class EncodageAPI {

	/** En-tête d'un groupe : son numéro sur deux octets, poids fort en tête */
	public byte[] DebutGroupe(int numGroupe) {
		return new byte[] {(byte) (numGroupe >> 8), (byte) numGroupe};
	}

	/** Bloc longueur : un octet sous 128, sinon 0x80|k suivi de la longueur sur k octets */
	public byte[] LG_Bloc(int longueur) {
		if (longueur < 128) return new byte[] {(byte) longueur};
		int k = 1;
		while (k < 4 && (longueur >>> (8 * k)) != 0) k++;
		byte[] out = new byte[k + 1];
		out[0] = (byte) (0x80 | k);
		for (int i = 0; i < k; i++) {
			out[k - i] = (byte) (longueur >>> (8 * i));
		}
		return out;
	}

	public byte[] ConcatByteTab(byte[] tab1, byte[] tab2) {
		byte[] out = new byte[tab1.length + tab2.length];
		System.arraycopy(tab1, 0, out, 0, tab1.length);
		System.arraycopy(tab2, 0, out, tab1.length, tab2.length);
		return out;
	}
}
