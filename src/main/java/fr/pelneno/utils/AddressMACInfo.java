package fr.pelneno.utils;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Numéro de série du démon tiré de l'adresse MAC du poste
 */
public class AddressMACInfo {
	static Logger logger = Logger.getLogger(AddressMACInfo.class);

	/**
	 * Adresse MAC de la première interface réseau physique, "" s'il n'y en a pas.
	 * idCompatibility 1 : 12 chiffres hexadécimaux (001A2B3C4D5E) ; 2 : séparés par des tirets
	 * (00-1A-2B-3C-4D-5E).
	 */
	public String getMacAdress(int idCompatibility) {
		try {
			List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>(Collections.list(NetworkInterface.getNetworkInterfaces()));
			Collections.sort(interfaces, new Comparator<NetworkInterface>() {
				public int compare(NetworkInterface a, NetworkInterface b) {
					return a.getIndex() - b.getIndex();
				}
			});
			for (NetworkInterface ni : interfaces) {
				byte[] mac = ni.getHardwareAddress();
				if (ni.isLoopback() || ni.isVirtual() || mac == null || mac.length != 6) continue;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					if (i > 0 && idCompatibility == 2) sb.append('-');
					sb.append(String.format("%02X", mac[i]));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			logger.warn("Impossible de lire l'adresse MAC du poste", e);
		}
		return "";
	}
}
