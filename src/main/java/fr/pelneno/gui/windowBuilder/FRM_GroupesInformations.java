/*
 * Shows the information groups decoded from an SV API response in a modal, always-on-top dialog,
 * along with the called function and its error code. The constructor builds the whole layout
 * first, then setGroupes fills the two header labels and the text pane, and only then makes the
 * dialog visible. setGroupes decodes the base64 buffer and passes the bytes to DecodageAPI, whose
 * debug text becomes the read-only monospaced body.
 */
package fr.pelneno.gui.windowBuilder;

import fr.pelneno.StreamSV;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class FRM_GroupesInformations extends JDialog {
	// Controles
	JTextPane textPane = null;
	/**
	 * These labels, like textPane, are created in the constructor before setGroupes runs, because
	 * setGroupes writes to all three.
	 */
	JLabel LBL_Fonction = null;
	JLabel LBL_ErreurSV = null;

	/* Remplissage de la fenetre
	 * streamSV contient le buffer en base64 retourné par l'API SV
	 * fonction contient la fonction sous la forme LeLot.laFonction
	 * */
	private void setGroupes(String fonction, StreamSV streamSV) {
		Base64 b64 = new Base64();
		String groupesInfosStr = "";
		
		// An empty buffer skips decoding, so the text pane stays blank while the function name and
		// error code are still shown.
		if (streamSV.getBuffer().length() > 0) {
			DecodageAPI decodeApi = new DecodageAPI();
			// The base64 text is turned into bytes, the whole buffer is parsed, and only then is
			// its debug summary of groups read.
			decodeApi.decodeBufferComplet(b64.decode(streamSV.getBuffer()));
			groupesInfosStr += decodeApi.getChaineDebugGroupeInfo();
		}
		LBL_Fonction.setText(fonction);
		// The integer error code is shown as decimal text; for example, 0 is displayed as "0".
		LBL_ErreurSV.setText(new Integer(streamSV.getError()).toString());
		textPane.setText(groupesInfosStr);
	}

	/* Création et affichage de la fenetre
	 * streamSV contient le buffer en base64 retourné par l'API SV
	 * fonction contient la fonction sous la forme LeLot.laFonction
	 * */
	public FRM_GroupesInformations(String fonction, StreamSV streamSV) {
		setAlwaysOnTop(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(FRM_GroupesInformations.class.getResource("/img/ico_48_cv.png")));
		setType(Window.Type.POPUP);
		// Because the dialog is modal, the final setVisible(true) blocks the caller until the
		// dialog is disposed.
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Visualisation des groupes d'informations");
		setBounds(100, 100, 548, 679);
		getContentPane().setLayout(new BorderLayout());
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			JButton okButton = new JButton("Fermer");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Fermeture de la fenetre
					FRM_GroupesInformations.this.dispose();
				}
			});
			okButton.setActionCommand("OK");
			buttonPane.add(okButton);
			// As the default button, it lets Enter close the dialog.
			getRootPane().setDefaultButton(okButton);
		}
		JScrollPane scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		textPane = new JTextPane();
		textPane.setContentType("text/plain");
		textPane.setFont(new Font("Courier New", Font.BOLD, 11));
		textPane.setEditable(false);
		scrollPane.setViewportView(textPane);

		{
			JPanel panel = new JPanel();
			getContentPane().add(panel, BorderLayout.NORTH);
			// The header has no layout manager, so its children need the fixed bounds below. The
			// 80-pixel preferred height is what BorderLayout.NORTH gives it, and the two rows at
			// y=11 and y=46, each 24 high, end at 70 and fit inside it.
			panel.setLayout(null);
			// Dimension du panneau d'en-tete
			panel.setPreferredSize(new Dimension(100, 80));
			panel.setSize(new Dimension(100, 80));
			{
				JPanel panelFonction = new JPanel();
				// alignement à gauche
				FlowLayout flowLayoutFonction = (FlowLayout) panelFonction.getLayout();
				flowLayoutFonction.setAlignment(FlowLayout.LEFT);
				panelFonction.setBounds(10, 11, 414, 24);
				panel.add(panelFonction);
				{
					JLabel lbl1 = new JLabel("Fonction :");
					panelFonction.add(lbl1);
				}
				{
					LBL_Fonction = new JLabel("-");
					LBL_Fonction.setFont(new Font(LBL_Fonction.getFont().getFontName(), Font.BOLD, LBL_Fonction.getFont().getSize()));
					panelFonction.add(LBL_Fonction);
				}
			}
			{
				// Panneau d'affichage du code erreur retourné par l'API Sesam Vitale
				JPanel panelErreur = new JPanel();
				// alignement à gauche
				FlowLayout flowLayoutErreur = (FlowLayout) panelErreur.getLayout();
				flowLayoutErreur.setAlignment(FlowLayout.LEFT);
				panelErreur.setBounds(10, 46, 414, 24);
				panel.add(panelErreur);
				{
					JLabel lbl2 = new JLabel("Erreur API Sesam Vitale  :");
					panelErreur.add(lbl2);
				}
				{
					LBL_ErreurSV = new JLabel("-");
					LBL_ErreurSV.setFont(new Font(LBL_ErreurSV.getFont().getFontName(), Font.BOLD, LBL_ErreurSV.getFont().getSize()));
					panelErreur.add(LBL_ErreurSV);
				}
			}
		}

		// This call must come after the controls above exist and before setVisible, since the
		// modal display blocks until the window closes.
		this.setGroupes(fonction, streamSV);
		this.setVisible(true);
	}
}
