/*
 * A two-button question that answers under poserQuestion2. The buttons are labelled 1 and 2 unless
 * the buffer supplies bouton1 or bouton2.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.socket.ConnexionSocket_Demon;

import org.jdom.Element;

/**
 * Question à deux boutons (POSERQUESTION2) : libellés &lt;bouton1&gt;, &lt;bouton2&gt;.
 */
public class FRM_Question2 extends FRM_QuestionBase {
	private static final long serialVersionUID = 1L;

	public FRM_Question2(Element root, ConnexionSocket_Demon sckDemon) {
		super(root, sckDemon, "poserQuestion2", new String[] { "1", "2" });
	}
}
