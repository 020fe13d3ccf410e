// Stand-in for the host directory's hierarchical name (see README): canonical (CN=Mail01/OU=East/O=Acme),
// abbreviated (Mail01/East/Acme) or flat (Mail01).
package com.ibm.directoryservices.domino;

import java.util.Arrays;
import java.util.List;

public class Name {
	private static final List<String> LABELS = Arrays.asList("CN", "OU", "O", "C");
	private final String _common;

	public Name(String name) throws NameSyntaxException {
		if (name == null) {
			throw new NameSyntaxException("no name");
		}
		String[] parts = name.split("/", -1);
		for (int i = 0; i < parts.length; i++) {
			int equals = parts[i].indexOf('=');
			if (equals >= 0) {
				String label = parts[i].substring(0, equals).trim();
				if (!LABELS.contains(label.toUpperCase())) {
					throw new NameSyntaxException("unknown label " + label + " in " + name);
				}
				parts[i] = parts[i].substring(equals + 1);
			}
		}
		_common = parts[0].trim();
	}

	/** The first part of the name, without its CN= label. */
	public String getCommon() {
		return _common;
	}
}
