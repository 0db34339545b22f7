/*
 * Holds the type, file and name of one virtual card. Cards order by their file string alone.
 */
package fr.pelneno.dataModels;

/**
 * Carte virtuelle de cartesVirtuelles.xml, triée par fichier
 */
public class CarteVirtuelle implements Comparable<CarteVirtuelle> {
	private String type;
	private String file;
	private String name;

	public CarteVirtuelle(String type, String file, String name) {
		this.type = type;
		this.file = file;
		// A null name is stored as empty text, so getName never returns null.
		this.name = name == null ? "" : name;
	}

	public String getType() {
		return type;
	}

	public String getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public int compareTo(CarteVirtuelle autre) {
		return file.compareTo(autre.file);
	}
}
