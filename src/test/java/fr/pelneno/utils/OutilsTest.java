/*
 * Checks small building blocks the daemon's commands rely on. These are DatasTableModel built from
 * a flat list, IniUtils reading a galss.ini-style file, EvpUrl rewriting a configuration XML,
 * CompressionZIP unzipping bytes, and text fields that cap their length. Each test writes its own
 * input, under the temporary directory when a file is needed.
 */
package fr.pelneno.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.pelneno.EvpUrl;
import fr.pelneno.dataModels.DatasTableModel;
import fr.pelneno.dataModels.LimitedPasswordField;
import fr.pelneno.dataModels.LimitedTextFieldPro;
import fr.pelneno.utils.ini.IniUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Règles des modèles de données et des utilitaires sur lesquelles reposent les commandes du démon */
class OutilsTest {
	@TempDir
	Path dossier;

	@Test
	void tableauAPlat() {
		// Values are laid out row by row: four values over two columns make two rows, so (1,1) is
		// "2".
		DatasTableModel model = new DatasTableModel(new Vector<String>(Arrays.asList("a", "1", "b", "2")), new Vector<String>(Arrays.asList("Librairie", "version")));
		assertEquals(2, model.getRowCount());
		assertEquals("2", model.getValueAt(1, 1));
		model.removeAllRow();
		// After removeAllRow, six values over the same two columns add three rows, the last
		// starting with "e".
		model.addRow(new Vector<String>(Arrays.asList("c", "3", "d", "4", "e", "5")));
		assertEquals(3, model.getRowCount());
		assertEquals("e", model.getValueAt(2, 0));
	}

	@Test
	void iniFormeGalss() throws Exception {
		Path ini = dossier.resolve("galss.ini");
		// The comment line and dotted section names such as CANAL1.PAD1.LAD2 must be handled, and
		// spaces around = trimmed, since NbCanaux must read "1".
		Files.write(ini, Arrays.asList("; commentaire", "[CONFIG]", "NbCanaux = 1", "[CANAL1.PAD1.LAD2]", "LAD=1", "NomLAD=PS1"));
		IniUtils utils = new IniUtils();
		utils.load(ini.toString());
		assertEquals("1", utils.get("CONFIG", "NbCanaux"));
		assertEquals("PS1", utils.get("CANAL1.PAD1.LAD2", "NomLAD"));
		// A section absent from the file gives null.
		assertNull(utils.get("PROTOCOLE0", "NomLib"));
	}

	@Test
	void urlEvpRemplaceeOuAjoutee() throws Exception {
		Path avec = dossier.resolve("avec.xml");
		Files.write(avec, "<stream><configuration><port>6001</port><EVP><url>http://a/</url></EVP></configuration></stream>".getBytes(StandardCharsets.ISO_8859_1));
		// An existing EVP url is replaced in place, and the other settings are kept.
		EvpUrl.changeUrl(avec.toString(), "http://b/");
		Element conf = new SAXBuilder().build(avec.toFile()).getRootElement().getChild("configuration");
		assertEquals("http://b/", conf.getChild("EVP").getChildText("url"));
		assertEquals("6001", conf.getChildText("port"));

		Path sans = dossier.resolve("sans.xml");
		Files.write(sans, "<stream><configuration><port>6002</port></configuration></stream>".getBytes(StandardCharsets.ISO_8859_1));
		// With no EVP element, the call must create EVP and its url.
		EvpUrl.changeUrl(sans.toString(), "http://c/");
		conf = new SAXBuilder().build(sans.toFile()).getRootElement().getChild("configuration");
		assertEquals("http://c/", conf.getChild("EVP").getChildText("url"));
		assertEquals("6002", conf.getChildText("port"));
	}

	@Test
	void dezippe() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("table.dat"));
		out.write("contenu".getBytes());
		out.close();
		// The single entry's bytes come back exactly as they were written.
		assertArrayEquals("contenu".getBytes(), new CompressionZIP().unzipDataFromBytes(zip.toByteArray()));
	}

	@Test
	void champsLimites() {
		LimitedTextFieldPro port = new LimitedTextFieldPro();
		port.setMaxLength(5);
		// Text longer than the limit is cut to its first five characters rather than refused.
		port.setText("6553512");
		assertEquals("65535", port.getText());
		LimitedPasswordField code = new LimitedPasswordField(4);
		code.setText("12345");
		assertEquals("1234", new String(code.getPassword()));
	}
}
