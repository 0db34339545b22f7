/*
 * Shows a modal dialog that lets the user choose a virtual Sesam Vitale card from a list read from
 * the XML file cartesVirtuelles.xml in the working directory. The caller constructs the dialog,
 * calls initialize(), shows it, and then reads getSelectedVCard(). initialize() first fills
 * mapVCard from the XML file, grouping cards by their type attribute. It then builds the table and
 * puts the sorted type names in the combo box. Choosing a type calls refreshTab, which lists that
 * type's cards. OK, Enter or a double click stores the selected card's file plus ".IN" in card.
 * Cancel, Escape or closing the window leaves card null.
 */
package fr.pelneno.gui.windowBuilder;

import e.gui.ETable;

import fr.pelneno.dataModels.CarteVirtuelle;
import fr.pelneno.dataModels.DatasTableModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Boite de dialogue de sélection des cartes virtuelles Sesam Vitale utilisées en
 * l'absence de carte
 * 
 */
public class FRM_CartesVirtuelles extends JDialog {

	/**
	 * static attributes
	 */
	static Logger logger = Logger.getLogger(FRM_CartesVirtuelles.class);

	/**
	 * Attributs de la classe
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * Created only in initTabAndCbo, so it is null until initialize() runs; the OK handler and
	 * refreshTab depend on it.
	 */
	private ETable tabCV;
	private JComboBox CBO_TypeVCard;
	private JScrollPane scrollPane;
	/**
	 * Maps each type attribute to its cards, in XML order until refreshTab sorts that list in
	 * place; loadCVFromXml fills it.
	 */
	private Map<String, List<CarteVirtuelle>> mapVCard = new HashMap<String, List<CarteVirtuelle>>();
	/**
	 * Result read by the caller after the dialog hides; it is non-null only after a successful OK.
	 */
	private String card = null;
	private JTable table;

	/**
	 * Carte virtuelle sélectionnée (null en cas d'annulation)
	 * 
	 * @return
	 */
	public String getSelectedVCard() {
		return card;
	}

	/**
	 * Chargement des cartes virtuelles et remplissage du tableau et de la liste des types
	 */
	public void initialize() {
		// Loading must come first, because initTabAndCbo builds the combo items from mapVCard's
		// keys.
		loadCVFromXml("cartesVirtuelles.xml");
		initTabAndCbo();
	}

	/**
	 * Annuler la sélection de la carte virtuelle
	 */
	private void cancelButtonAction() {
		card = null;
		this.setVisible(false);
	}

	/**
	 * Valider la sélection d'une carte virtuelle
	 */
	private void okButtonAction() {
		if (tabCV.getSelectedRow() > -1) {
			// Column 0 holds the card's file attribute, so a selected row with file "01" gives
			// "01.IN".
			card = (String) tabCV.getValueAt(tabCV.getSelectedRow(), 0) + ".IN";
			this.setVisible(false);
		} else {
			// With no row selected the dialog stays open and card keeps its previous value.
			JOptionPane.showMessageDialog(this,
					"Vous n'avez pas sélectionné une carte virtuelle ! ",
					"Informations", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Tableau des cartes virtuelles
	 */
	private void initTabAndCbo() {
		// A fresh table and model are built on each call, replacing whatever the scroll pane
		// showed before.
		tabCV = new ETable();
		scrollPane.setViewportView(tabCV);

		Vector<String> donnees = new Vector<String>();
		Vector<String> colonnes = new Vector<String>();  
		colonnes.addElement("Numéro");
		colonnes.addElement("Libellé");
		colonnes.addElement("Type");
		DatasTableModel model = new DatasTableModel(donnees, colonnes);
		tabCV.setModel(model);

		tabCV.getTableHeader().setReorderingAllowed(false);
		tabCV.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(JLabel.CENTER);

		// Column 0 (the file) is pinned at 120 pixels by equal min, max and preferred widths, and
		// its text is centred.
		TableColumn col0 = tabCV.getColumnModel().getColumn(0);
		col0.setCellRenderer(renderer);
		col0.setMinWidth(120);
		col0.setMaxWidth(120);
		col0.setPreferredWidth(120);
		
		// The type column stays in the model but has zero width, so it is hidden from the user.
		TableColumn col2 = tabCV.getColumnModel().getColumn(2);
		col2.setMinWidth(0);
		col2.setMaxWidth(0);
		col2.setPreferredWidth(0);
		
		// The keys are sorted alphabetically so the combo lists types in a stable order, since
		// HashMap iteration order is undefined.
		Set<String> keySet = mapVCard.keySet();
		List<String> keyList = new ArrayList<String>(keySet);
		Collections.sort(keyList);
		
		// The table model must already be set before this point, because adding the first item to
		// an empty combo selects it, which fires the combo listener and runs refreshTab for that
		// type.
		for (int i=0; i<keyList.size(); i++) {
		  String key = keyList.get(i);
		  CBO_TypeVCard.addItem(key);
		}
		
		// A double click is handled as a press on OK, using the row that the click has just
		// selected.
		tabCV.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent event) {
				if (event.getClickCount() == 2) {
					okButtonAction();
				}
			}
		});
		
	}

	/**
	 * JDialog's constructor calls this, so the Escape binding exists from the start;
	 * WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever component has focus.
	 */
	@Override
	/**
	 * Evénement Windows
	 * Capture de la touche "Esc"
	 */
	protected JRootPane createRootPane() {
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke("ESCAPE");
		Action actionListener = new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				cancelButtonAction();
			}
		};
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(stroke, "ESCAPE");
		rootPane.getActionMap().put("ESCAPE", actionListener);

		return rootPane;
	}

    /**
     * Rafraichir la liste des cartes virtuelles
     * @param typeCard
     */
    private void refreshTab(String typeCard) {
        // Every previous row is cleared before the chosen type's cards are added.
        DatasTableModel model=(DatasTableModel) tabCV.getModel();
        model.removeAllRow();
        
		List<CarteVirtuelle> lstCartes = new ArrayList<CarteVirtuelle>();
		// A null type or "ALL" in any case merges every type's list, each sorted within its own
		// type, with types in HashMap iteration order.
		if (typeCard==null || typeCard.equalsIgnoreCase("ALL")) {
		    Set<String> eltKeys = mapVCard.keySet();
		    for (Iterator<String> itKeySet = eltKeys.iterator(); itKeySet.hasNext();) {
		        String key = itKeySet.next();
		        List<CarteVirtuelle> lstCardType = mapVCard.get(key);
		        Collections.sort(lstCardType);
                for (int i = 0; i < lstCardType.size(); i++) {
                    lstCartes.add(lstCardType.get(i));
                }
		    }
		} else {
            // The map's own list is sorted in place, so the stored order changes for later calls
            // too.
            lstCartes = mapVCard.get(typeCard);
            Collections.sort(lstCartes);
		}
        if (lstCartes == null) return;
        
        // Three values per card are appended in file, name, type order, matching the three
        // columns, and the whole vector goes to the model in a single addRow call.
        Vector donnees = new Vector();          // une ligne du tableau 
        for (int i = 0; i < lstCartes.size(); i++) {
            CarteVirtuelle card = lstCartes.get(i);
            String cardName = lstCartes.get(i).getName();
            // An empty name attribute is replaced by the file, so file "03" is shown as "CARTE
            // 03".
            if (cardName.length() == 0) cardName = "CARTE "+card.getFile();
            donnees.addElement(card.getFile());
            donnees.addElement(cardName);
            donnees.addElement(card.getType());
        }
        model.addRow(donnees);
        
    }

	/**
	 * Lecture du fichier xml listant les cartes virtuelles
	 * @param xmlFile
	 */
	private void loadCVFromXml(String xmlFile) {
		try {
		  // The relative path is resolved against the process working directory; a missing file
		  // only logs a warning and leaves the map empty.
		  File fic = new File(xmlFile);
		  if (fic.exists()) {
			  SAXBuilder sxb = new SAXBuilder();
			  // pas de résolution d'entités externes
			  sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			  sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			  Document doc = sxb.build(fic);

			  // Only direct <vcard> children of the root element are read; getAttributeValue gives
			  // null for a missing attribute.
			  List<Element> lstVCard = doc.getRootElement().getChildren("vcard");

			  for (int i = 0; i < lstVCard.size(); i++) {
				  Element eltVCard = lstVCard.get(i);
				  String typeCard = eltVCard.getAttributeValue("type");
				  String fileCard = eltVCard.getAttributeValue("file");
				  String nameCard = eltVCard.getAttributeValue("name");
				  
				  // Cards of one type share a single list, created on first sight; duplicates are
				  // kept, and calling this method again appends to the existing lists.
				  List<CarteVirtuelle> lstCartesVirtuelles = mapVCard.get(typeCard);
				  if (lstCartesVirtuelles == null) {
						lstCartesVirtuelles = new ArrayList<CarteVirtuelle>();
						mapVCard.put(typeCard, lstCartesVirtuelles);
				  }
				  CarteVirtuelle cv = new CarteVirtuelle(typeCard, fileCard, nameCard);
				  lstCartesVirtuelles.add(cv);
			  }
		  } else {
		      logger.warn("Fichier "+xmlFile+" non trouvé ! Impossible de charger la liste des cartes virtuelles !");
		  }
		} catch (Exception e) {
			logger.error("Impossible de charger la liste des cartes virtuelles", e);
		}
	}
	/**
	 * Constructeur de la classe
	 * 
	 */
	public FRM_CartesVirtuelles() {
	    setIconImage(Toolkit.getDefaultToolkit()
                .getImage(FRM_CartesVirtuelles.class
                        .getResource("/img/ico_48_cv.png")));
        // The later setModal(true) resets the modality to Dialog's default application modality,
        // so this toolkit setting does not last.
        setType(Type.POPUP);
        setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelButtonAction();
            }
        });
		// Closing through the title bar goes only through the windowClosing listener above, so
		// card is reset to null.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setAlwaysOnTop(true);
		setModal(true);
		setTitle("Cartes virtuelles");
		setBounds(100, 100, 416, 670);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		// The scroll pane exists from construction, but its table is added only by initialize().
		scrollPane = new JScrollPane();
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		JPanel panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		flowLayout.setVgap(10);
		panel.setPreferredSize(new Dimension(0, 40));
		panel.setSize(new Dimension(0, 40));
		contentPanel.add(panel, BorderLayout.NORTH);
		{
			JLabel lblNewLabel = new JLabel("Type de cartes virtuelles :");
			panel.add(lblNewLabel);
		}
		{
			CBO_TypeVCard = new JComboBox();
			// Selection changes during initialize() also pass through here, so the table follows
			// the combo from the first item on.
			CBO_TypeVCard.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					if (CBO_TypeVCard.getSelectedIndex()>-1) {
						refreshTab((String) CBO_TypeVCard.getSelectedItem());
					}
				}
			});
			
			panel.add(CBO_TypeVCard);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					    okButtonAction();
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter in the dialog triggers OK, so it uses the same selection check as the
				// button.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Annuler");
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					    cancelButtonAction();
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}
}
