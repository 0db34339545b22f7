/*
 * Builds a borderless, always-on-top window centred on the screen that shows an icon, a status
 * text and a progress bar. Callers drive it through setters: setIco swaps the icon by index and
 * setInfos sets the text. The bar either runs indeterminate or shows a value against a set
 * maximum.
 */
package fr.pelneno.gui.visualEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Petite fenêtre d'attente pendant les accès au lecteur : une icône, un texte et une barre.
 */
public class FRM_ProgressBar extends JFrame {
	private static final long serialVersionUID = 1L;
	/** Icônes : 0 factures, 1 carte PS, 2 carte Vitale, 3 TLA, 4 mise à jour */
	private static final String[] CONST_ICONES = { "/img/pbar_facture.png", "/img/pbar_cps.png",
			"/img/pbar_vitale.png", "/img/pbar_tla.png", "/img/pbar_maj.png" };

	private JLabel LBL_Ico = new JLabel();
	/**
	 * Starts as a single space so the label keeps a text height before any message is set.
	 */
	private JLabel LBL_Infos = new JLabel(" ");
	private JProgressBar PBR_Progression = new JProgressBar();

	public FRM_ProgressBar() {
		setTitle("Lecteur SESAM-Vitale");
		setUndecorated(true);
		setAlwaysOnTop(true);
		// Closing only hides the window, so the same instance can be shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout(10, 5));
		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.add(LBL_Ico, BorderLayout.WEST);
		panel.add(LBL_Infos, BorderLayout.CENTER);
		panel.add(PBR_Progression, BorderLayout.SOUTH);
		setContentPane(panel);
		setIco(0);
		setSize(360, 70);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centring uses the fixed size. On a 1920×1080 screen, (1920−360)/2 = 780 and (1080−70)/2
		// = 505.
		setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
	}

	public void setInfos(String infos) {
		LBL_Infos.setText(infos);
	}

	public void setIco(int ico) {
		// The index must be 0 to 4. Any other value throws ArrayIndexOutOfBoundsException.
		LBL_Ico.setIcon(new ImageIcon(getClass().getResource(CONST_ICONES[ico])));
	}

	public void setIndeterminatedMode(boolean mode) {
		PBR_Progression.setIndeterminate(mode);
	}

	public void setProgressBarMaxValue(int valeur) {
		PBR_Progression.setMaximum(valeur);
	}

	public void setProgressBarValue(int valeur) {
		PBR_Progression.setValue(valeur);
	}
}
