package fr.pelneno.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Décompression des fichiers reçus zippés du serveur
 */
public class CompressionZIP {

	/** Octets du fichier contenu dans le zip */
	public byte[] unzipDataFromBytes(byte[] zip) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			if (in.getNextEntry() == null) throw new IOException("Archive zip vide");
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
