/*
 * Stand-in for the CLM library's CryptoLib entry (PIN typed on the keypad of a card reader).
 * Here the PIN is typed in a small dialog titled with the reader's name.
 */
package com.cegedim.clm.cryptolib;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class CryptoLibWrapper {
	public static final String VERSION = "1.0-substitut";
	private static String ressource = "";

	/** Lecteur sur lequel le code sera saisi */
	public static void setResource(String nomRessource) {
		ressource = nomRessource;
	}

	/** Code porteur saisi sur le lecteur ; "" si la saisie est abandonnée */
	public static String getPin() {
		JPasswordField champ = new JPasswordField(4);
		int rep = JOptionPane.showConfirmDialog(null, champ, ressource, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (rep != JOptionPane.OK_OPTION) {
			return "";
		}
		return new String(champ.getPassword());
	}
}
