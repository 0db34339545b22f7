package fr.pelneno.gui.visualEditor;

import fr.pelneno.socket.ConnexionSocket_Demon;

import org.jdom.Element;

/**
 * Question oui / non (POSERQUESTION) : Oui = 1, Non = 2 ; libellés &lt;bouton1&gt;, &lt;bouton2&gt; si présents.
 */
public class FRM_Question extends FRM_QuestionBase {
	private static final long serialVersionUID = 1L;

	public FRM_Question(Element root, ConnexionSocket_Demon sckDemon) {
		super(root, sckDemon, "poserQuestion", new String[] { "Oui", "Non" });
	}
}
