package fr.pelneno.dataModels;

import javax.swing.JPasswordField;

/**
 * Champ mot de passe qui prend au plus le nombre de caractères donné
 */
public class LimitedPasswordField extends JPasswordField {
	private static final long serialVersionUID = 1L;

	public LimitedPasswordField(int maxLength) {
		LimitedTextFieldPro limite = new LimitedTextFieldPro();
		limite.setMaxLength(maxLength);
		setDocument(limite.getDocument());
	}
}
