/*
 * Stand-in for the CLM library's version reader: component name -> version of each component
 * of this stand-in library.
 */
package com.cegedim.clm.security;

import com.cegedim.clm.cryptolib.CryptoLibWrapper;
import com.cegedim.clm.generic.GenericCall;

import java.util.Map;
import java.util.TreeMap;

public class CLMVersionsReader {
	public static Map<String, String> execute() {
		Map<String, String> versions = new TreeMap<String, String>();
		versions.put(CryptoLibWrapper.class.getSimpleName(), CryptoLibWrapper.VERSION);
		versions.put(GenericCall.class.getSimpleName(), GenericCall.VERSION);
		for (String service : GenericCall.SERVICES) {
			versions.put("Téléservice " + service, GenericCall.VERSION);
		}
		return versions;
	}
}
