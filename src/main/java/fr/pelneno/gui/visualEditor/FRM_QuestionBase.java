package fr.pelneno.gui.visualEditor;

import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Question posée par le serveur (POSERQUESTION, 2, 3), fenêtre non modale.
 * Buffer de la commande : &lt;titre&gt;, &lt;question&gt;, &lt;bouton1&gt;.. (libellés des boutons).
 * Un clic renvoie &lt;buffer&gt;&lt;reponse&gt;N&lt;/reponse&gt;&lt;/buffer&gt; (N : n° du bouton, à partir de 1)
 * puis masque la fenêtre ; TraitementSV attend qu'elle ne soit plus visible.
 */
abstract class FRM_QuestionBase extends JDialog {
	static Logger logger = Logger.getLogger(FRM_QuestionBase.class);
	private static final long serialVersionUID = 1L;

	private ConnexionSocket_Demon sckDemon;
	private String nomReponse;

	FRM_QuestionBase(Element root, ConnexionSocket_Demon sckDemon, String nomReponse, String[] libellesDefaut) {
		this.sckDemon = sckDemon;
		this.nomReponse = nomReponse;
		Element buffer = root.getChild("function").getChild("buffer");

		setTitle(texte(buffer, "titre", "Lecteur SESAM-Vitale"));
		setModal(false);
		setAlwaysOnTop(true);
		// seul un bouton ferme la fenêtre : le serveur attend une réponse
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		JTextArea question = new JTextArea(texte(buffer, "question", ""));
		question.setEditable(false);
		question.setOpaque(false);
		question.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		for (int i = 0; i < libellesDefaut.length; i++) {
			final int numero = i + 1;
			JButton bouton = new JButton(texte(buffer, "bouton" + numero, libellesDefaut[i]));
			bouton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					repondre(numero);
				}
			});
			boutons.add(bouton);
		}
		getContentPane().add(question, BorderLayout.CENTER);
		getContentPane().add(boutons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	private static String texte(Element buffer, String nom, String defaut) {
		if (buffer != null && buffer.getChild(nom) != null) {
			return buffer.getChildText(nom);
		}
		return defaut;
	}

	private void repondre(int numero) {
		logger.info("Réponse à la question : " + numero);
		ExchangeMessage message = new ExchangeMessage();
		message.setNomFonction(nomReponse);
		message.setBuffer("<buffer><reponse>" + numero + "</reponse></buffer>");
		message.setErreurApi("0");
		message.setErreurglobale("0");
		sckDemon.sendCommand(message);
		setVisible(false);
		dispose();
	}
}
