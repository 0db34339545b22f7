package fr.pelneno.gui.visualEditor;

import fr.pelneno.socket.ConnexionSocket_Demon;

import org.jdom.Element;

/**
 * Question à trois boutons (POSERQUESTION3) : libellés &lt;bouton1&gt; à &lt;bouton3&gt;.
 */
public class FRM_Question3 extends FRM_QuestionBase {
	private static final long serialVersionUID = 1L;

	public FRM_Question3(Element root, ConnexionSocket_Demon sckDemon) {
		super(root, sckDemon, "poserQuestion3", new String[] { "1", "2", "3" });
	}
}
