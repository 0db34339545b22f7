package fr.pelneno.dataModels;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Champ texte qui refuse les caractères au-delà de sa longueur maximale
 */
public class LimitedTextFieldPro extends JTextField {
	private static final long serialVersionUID = 1L;
	private int maxLength = Integer.MAX_VALUE;

	public LimitedTextFieldPro() {
		setDocument(new DocumentLimite());
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/** Document qui coupe les insertions à la longueur maximale du champ */
	class DocumentLimite extends PlainDocument {
		private static final long serialVersionUID = 1L;

		public void insertString(int offset, String texte, AttributeSet attr) throws BadLocationException {
			if (texte == null) return;
			int place = maxLength - getLength();
			if (place <= 0) return;
			super.insertString(offset, texte.length() > place ? texte.substring(0, place) : texte, attr);
		}
	}
}
