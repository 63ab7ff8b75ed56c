package com.garmedor;

import com.garmedor.script.Role;
import com.norvabex.io.FileType;

import java.util.Map;

/**
 * Helpers for the side descriptions ({@link UriInfo}) of a comparison.
 */
public final class UriInfoUtil {

	private UriInfoUtil() {
		// no instances
	}

	/**
	 * Readies a triad for opening: every side of the comparison (REF and ONE, and TWO when the
	 * map holds it) gets an entry, an empty one of the given type where it had none, and sides of
	 * unknown type take the given type. An entry mapped to null is dropped first.
	 *
	 * @param uriInfos the sides, changed in place
	 * @param fileType the type of what the comparison opens
	 */
	public static void makeUriInfosSafe(Map<Role, UriInfo> uriInfos, FileType fileType) {
		uriInfos.values().removeIf(info -> info == null);
		boolean threeWay = uriInfos.containsKey(Role.TWO);
		for (Role role : Relation.roles(threeWay)) {
			UriInfo info = uriInfos.get(role);
			if (info == null) {
				uriInfos.put(role, new UriInfo("", fileType)); //$NON-NLS-1$
			} else if (info.fileType() == FileType.UNKNOWN) {
				uriInfos.put(role, new UriInfo(info.uri(), fileType, info.properties()));
			}
		}
	}
}
