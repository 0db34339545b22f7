package fr.pelneno.dataModels;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Modèle de tableau en lecture seule sur un vecteur à plat : chaque ligne occupe
 * colonnes.size() valeurs consécutives.
 */
public class DatasTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private Vector datas;
	private Vector colonnes;

	public DatasTableModel(Vector datas, Vector colonnes) {
		this.datas = datas;
		this.colonnes = colonnes;
	}

	public int getRowCount() {
		return datas.size() / colonnes.size();
	}

	public int getColumnCount() {
		return colonnes.size();
	}

	public String getColumnName(int column) {
		return String.valueOf(colonnes.elementAt(column));
	}

	public Object getValueAt(int row, int column) {
		return datas.elementAt(row * colonnes.size() + column);
	}

	/** Vide le tableau */
	public void removeAllRow() {
		datas.removeAllElements();
		fireTableDataChanged();
	}

	/** Ajoute les valeurs données à plat, une ou plusieurs lignes */
	public void addRow(Vector valeurs) {
		datas.addAll(valeurs);
		fireTableDataChanged();
	}
}
