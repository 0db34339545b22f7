package e.gui;

import javax.swing.JTable;

/**
 * Stand-in for the table control of an outside GUI library that no registry serves: the callers
 * use it as a plain JTable.
 */
public class ETable extends JTable {
	private static final long serialVersionUID = 1L;
}
