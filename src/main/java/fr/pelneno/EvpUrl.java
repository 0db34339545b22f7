/*
 * Sets the text of configuration/EVP/url in an XML file, creating the file and any missing element
 * on the way, then writes the whole document back over the file. Nothing is thrown: each failure
 * is only logged.
 */
package fr.pelneno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Mise à jour de l'URL du module eVP (configuration/EVP/url) dans lecteurSV.xml
 */
public class EvpUrl {
	static Logger logger = Logger.getLogger(EvpUrl.class);

	public static void changeUrl(String file, String url) {
		try {
			File fic = new File(file);
			// An absent file starts as a bare stream root, so with url U the file written is
			// <stream><configuration><EVP><url>U</url></EVP></configuration></stream>.
			Document document = fic.exists() ? new SAXBuilder().build(fic) : new Document(new Element("stream"));
			Element configuration = enfant(document.getRootElement(), "configuration");
			enfant(enfant(configuration, "EVP"), "url").setText(url);
			// Opened only after the tree is updated, because opening the stream empties the file.
			OutputStream out = new FileOutputStream(fic);
			try {
				new XMLOutputter(Format.getRawFormat().setEncoding("ISO-8859-1")).output(document, out);
			} finally {
				out.close();
			}
			logger.info("URL eVP : " + url);
		} catch (Exception e) {
			logger.error("Impossible de modifier l'URL eVP dans " + file, e);
		}
	}

	/** L'élément fils du nom donné, ajouté s'il manque */
	private static Element enfant(Element parent, String nom) {
		// Only the first child with that name is used, and a duplicate is never created.
		Element fils = parent.getChild(nom);
		if (fils == null) {
			fils = new Element(nom);
			parent.addContent(fils);
		}
		return fils;
	}
}
