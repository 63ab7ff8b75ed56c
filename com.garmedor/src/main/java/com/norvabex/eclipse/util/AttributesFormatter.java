package com.norvabex.eclipse.util;

/**
 * Formats file attributes for the user. The attributes are either a POSIX mode (st_mode: file type
 * bits 0170000 and permission bits 07777) or, when no file type bit is set, the DOS attribute bits
 * of Windows (1 read-only, 2 hidden, 4 system, 0x20 archive).
 */
public final class AttributesFormatter {

	private static final int S_IFMT = 0170000;
	private static final int S_IFSOCK = 0140000;
	private static final int S_IFLNK = 0120000;
	private static final int S_IFBLK = 0060000;
	private static final int S_IFDIR = 0040000;
	private static final int S_IFCHR = 0020000;
	private static final int S_IFIFO = 0010000;

	private static final int DOS_READONLY = 0x1;
	private static final int DOS_HIDDEN = 0x2;
	private static final int DOS_SYSTEM = 0x4;
	private static final int DOS_ARCHIVE = 0x20;

	private AttributesFormatter() {
	}

	/**
	 * A POSIX mode gives "drwxr-xr-x" (type, then owner, group and others, with s/S and t/T for
	 * the set-id and sticky bits), or with numeric its octal permissions ("0755"). DOS bits give
	 * the letters R, H, S and A, '-' where a bit is off ("R--A"), or with numeric their hex value
	 * ("0021").
	 *
	 * @param attributes the POSIX mode or the DOS bits
	 * @param numeric true for the number, false for the letters
	 * @return the formatted attributes
	 */
	public static String format(int attributes, boolean numeric) {
		if ((attributes & S_IFMT) == 0) {
			if (numeric) {
				return String.format("%04X", attributes); //$NON-NLS-1$
			}
			return new StringBuilder() //
					.append((attributes & DOS_READONLY) != 0 ? 'R' : '-') //
					.append((attributes & DOS_HIDDEN) != 0 ? 'H' : '-') //
					.append((attributes & DOS_SYSTEM) != 0 ? 'S' : '-') //
					.append((attributes & DOS_ARCHIVE) != 0 ? 'A' : '-') //
					.toString();
		}
		if (numeric) {
			return String.format("%04o", attributes & 07777); //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder(10);
		sb.append(typeChar(attributes & S_IFMT));
		sb.append(permissions(attributes >> 6, (attributes & 04000) != 0, 's'));
		sb.append(permissions(attributes >> 3, (attributes & 02000) != 0, 's'));
		sb.append(permissions(attributes, (attributes & 01000) != 0, 't'));
		return sb.toString();
	}

	private static char typeChar(int type) {
		switch (type) {
		case S_IFDIR:
			return 'd';
		case S_IFLNK:
			return 'l';
		case S_IFCHR:
			return 'c';
		case S_IFBLK:
			return 'b';
		case S_IFIFO:
			return 'p';
		case S_IFSOCK:
			return 's';
		default:
			return '-';
		}
	}

	/**
	 * @param bits the rwx bits in the lowest three bits
	 * @param special the set-id or sticky bit of this triple
	 * @param specialChar the letter of the special bit, shown in lower case with x and upper without
	 */
	private static String permissions(int bits, boolean special, char specialChar) {
		char x;
		if (special) {
			x = (bits & 1) != 0 ? specialChar : Character.toUpperCase(specialChar);
		} else {
			x = (bits & 1) != 0 ? 'x' : '-';
		}
		return new String(new char[] { (bits & 4) != 0 ? 'r' : '-', (bits & 2) != 0 ? 'w' : '-', x });
	}
}
