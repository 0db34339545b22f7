/*
 * Shows a modal dialog in which the user types the four-digit holder code of the PS card,
 * optionally preceded by a Sesam Vitale error code and description. The caller shows the dialog,
 * which blocks until it hides, then reads getCancel() and, if that is false, getCodePorteur(). OK
 * hides the dialog only when verificationCodePorteur accepts the input; Cancel, Escape and closing
 * the window set cancel. Each time the dialog is shown, setVisible starts a background thread that
 * clicks into the code field with a Robot and then puts the mouse pointer back.
 */
package fr.pelneno.gui.windowBuilder;

import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.dataModels.LimitedPasswordField;
import fr.pelneno.utils.Utilitaires;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Formulaire qui permet d'entrer le code porteur de la carte PS
 * 
 */
public class FRM_CodePorteur extends JDialog {

	/**
	 * Attributs de la classe
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * Cancel, Escape and closing the window set it to true; only an accepted OK sets it to false.
	 */
	private boolean cancel = false;
	/**
	 * Holds this dialog, so the anonymous listeners can hide it and use it as the parent of
	 * message boxes.
	 */
	private FRM_CodePorteur monForm = null;
	private JPasswordField TXT_CodePorteur;
	JTextPane txtpnMessageErreur;

	/**
	 * getter
	 * 
	 * @return
	 */
	public boolean getCancel() {
		return this.cancel;
	}

	/**
	 * getter
	 * 
	 * @return
	 */
	public String getCodePorteur() {
		// Reads the field as it is now, so after a cancel it may hold an unchecked or partial
		// code.
		return new String(TXT_CodePorteur.getPassword());
	}

	/**
	 * Vérification de la saisie du code porteur
	 */
	private boolean verificationCodePorteur() {
		String codePorteurPS = new String(TXT_CodePorteur.getPassword());
		// An empty field is rejected without a message, so OK simply does nothing.
		if (codePorteurPS.length() == 0) {
			return false;
		} else {
			// The code must be exactly 4 characters, all of them digits 0 to 9.
			if (codePorteurPS.length() < 4) {
				JOptionPane.showMessageDialog(
						monForm,
						"Erreur avec le code porteur : il comporte moins de 4 chiffres.",
						"Erreur!", JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				if (codePorteurPS.length() > 4) {
					JOptionPane.showMessageDialog(
							monForm,
							"Erreur avec le code porteur : il comporte plus de 4 chiffres.",
							"Erreur!", JOptionPane.ERROR_MESSAGE);
					return false;
				} else {
					// The regex failure is raised as NumberFormatException so that the non-digit
					// case shares the catch block's message; for example "12a4" has length 4 but
					// fails here.
					try {
						// vérifie que la saisie est numérique
						if (!codePorteurPS.matches("[0-9]+")) throw new NumberFormatException(codePorteurPS);
					} catch (NumberFormatException expt) {
						JOptionPane.showMessageDialog(
								monForm,
								"Erreur avec le code porteur : il ne comporte pas que des chiffres.",
								"Erreur!", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * JDialog's constructor calls this; Escape sets cancel and hides the dialog from any focused
	 * component, like the Cancel button.
	 */
	@Override
	/**
	 * Capture de la touche "Escape"
	 */
	protected JRootPane createRootPane() {
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke("ESCAPE");
		Action actionListener = new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				cancel = true;
				setVisible(false);
			}
		};
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(stroke, "ESCAPE");
		rootPane.getActionMap().put("ESCAPE", actionListener);

		return rootPane;
	}

	/**
	 * Rendre le champ texte du code porteur actif
	 */
	public void setVisible(boolean b) {
		// Runs on every call, hiding included, so the dialog always keeps the always-on-top flag.
		setAlwaysOnTop(true);  // la fenêtre reste toujours par dessus les autres
		if (b) requestFocus();
		// The click thread must start before super.setVisible(true), because showing a modal
		// dialog blocks this caller until the dialog is hidden.
		if (TXT_CodePorteur.isVisible() && b) {
		    // cliquer dans le champ
			Thread clicChamp = new Thread(new Runnable() {
				public void run() {
					try {
					    
						GraphicsConfiguration config = getGraphicsConfiguration();
						GraphicsDevice myScreen = config.getDevice();
						GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
				        GraphicsDevice [] allScreens = env.getScreenDevices();
				        // Finds the index of the dialog's own screen among all screens, so the
				        // Robot works in that screen's coordinates.
				        int myScreenIndex = -1;
				        for (int i=0; i<allScreens.length; i++) {
				            if (allScreens[i].equals(myScreen)) myScreenIndex = i;
				        }
											    
					    Point oldMouse = MouseInfo.getPointerInfo().getLocation();
						Robot r = new Robot(allScreens[myScreenIndex]);
                        r.setAutoDelay(10);
						// Aims at the field's centre; a field at (200,150) that is 80 by 20 pixels
						// is clicked at (240,160).
						r.mouseMove(TXT_CodePorteur.getLocationOnScreen().x+TXT_CodePorteur.getWidth()/2, TXT_CodePorteur.getLocationOnScreen().y+TXT_CodePorteur.getHeight()/2);
						r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
						r.delay(20);
						r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
						r.delay(20);
                        // The pointer returns to where it was, so the synthetic click does not
                        // move the user's mouse.
                        r.mouseMove(oldMouse.x, oldMouse.y);
					} catch (Exception e) {
						// Any failure, such as a field not yet on screen, is only printed, and the
						// dialog still opens without the automatic click.
						e.printStackTrace();
					}
				}
			});
			clicChamp.start();
		}
		super.setVisible(b);
	}

	/**
	 * Construction du formulaire
	 * 
	 * @param owner
	 * @param errorAPIChecked
	 */
	public FRM_CodePorteur(Frame owner, ErrorApi errorAPIChecked) {
		super(owner, Dialog.ModalityType.TOOLKIT_MODAL);
		setAlwaysOnTop(true);
		this.monForm = this;
		// setModal(true) resets the modality to application modal, so the next line is needed to
		// restore toolkit modality.
		setModal(true);
		setModalityType(ModalityType.TOOLKIT_MODAL);
		// This listener is what makes closing the window count as a cancel.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				cancel = true;
				monForm.setVisible(false);
			}

			@Override
			public void windowOpened(WindowEvent event) {
			}
		});
		setResizable(false);
		setTitle("Code porteur de la carte");
		setBounds(100, 100, 432, 325);
		getContentPane().setLayout(new BorderLayout());
		FlowLayout fl_contentPanel = new FlowLayout();
		fl_contentPanel.setVgap(20);
		contentPanel.setLayout(fl_contentPanel);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		{
			JLabel lblSaisissezLeCode = new JLabel(
					"Saisissez le code porteur de la carte PS :");
			contentPanel.add(lblSaisissezLeCode);
		}
		{
			// Champ du code porteur
			TXT_CodePorteur = new LimitedPasswordField(4);
			TXT_CodePorteur.setHorizontalAlignment(SwingConstants.CENTER);
			contentPanel.add(TXT_CodePorteur);
			TXT_CodePorteur.setColumns(7);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1, 0, 0, 0, Color.lightGray),
					BorderFactory.createMatteBorder(1, 0, 0, 0, Color.white)));
			FlowLayout fl_buttonPane = new FlowLayout(FlowLayout.RIGHT);
			fl_buttonPane.setVgap(10);
			fl_buttonPane.setHgap(10);
			buttonPane.setLayout(fl_buttonPane);
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton CMD_OK = new JButton("OK");
				CMD_OK.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						if (verificationCodePorteur()) {
							// The flag is reset because the same dialog may be shown again after
							// an earlier cancel.
							cancel = false;
							monForm.setVisible(false);
						}
					}
				});
				CMD_OK.setActionCommand("OK");
				{
					JButton CMD_Annuler = new JButton("Annuler");
					CMD_Annuler.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							cancel = true;
							monForm.setVisible(false);
						}
					});
					CMD_Annuler.setActionCommand("Cancel");
					buttonPane.add(CMD_OK);
					buttonPane.add(CMD_Annuler);
					Utilitaires util = new Utilitaires();
					// On macOS the buttons are added again with Annuler first and OK last.
					if (util.isMacOs()) {
						buttonPane.removeAll();
						buttonPane.add(CMD_Annuler);
						buttonPane.add(CMD_OK);
					}
				}
				// Enter runs the same check as clicking OK.
				getRootPane().setDefaultButton(CMD_OK);
			}
		}

		{
			JPanel panel = new JPanel();
			panel.setPreferredSize(new Dimension(0, 180));
			getContentPane().add(panel, BorderLayout.NORTH);
			panel.setLayout(new BorderLayout(0, 0));
			{
				JScrollPane scrollPane = new JScrollPane();
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				panel.add(scrollPane, BorderLayout.CENTER);
				{
					txtpnMessageErreur = new JTextPane();
					txtpnMessageErreur.setContentType("text/html");
					txtpnMessageErreur.setText("");
					scrollPane.setViewportView(txtpnMessageErreur);
				}
				// The HTML banner shows the error code and description, and it is read-only.
				if (errorAPIChecked != null) {
					String messageHTML = "<html><body bgcolor='#FFFFFF' style='font-family:tahoma;font-size:11pt;'><table cellpadding='5'>"
							+ "<TR><TD><BR><center>Code erreur Sesam Vitale : "
							+ errorAPIChecked.getCode()
							+ "<BR><BR>Une erreur s'est produite sur le lecteur de cartes et nécessite à nouveau la saisie de votre code porteur !</BR>"
							+ "<BR><BR>"
							+ errorAPIChecked.getDescription()
							+ "</TR></TD></body></html>";
					txtpnMessageErreur.setText(messageHTML);
					txtpnMessageErreur.setEditable(false);
					panel.setPreferredSize(new Dimension(0, 180));
				} else {
					txtpnMessageErreur.setText("");
					panel.setPreferredSize(new Dimension(0, 0));
					this.setSize(this.getWidth(), 150);
				}
			}
		}

		// Centring comes after all sizing, so the final height (325 or 150) is used.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation((screen.width - this.getSize().width) / 2, (screen.height - this
				.getSize().height) / 2);

	}
}
