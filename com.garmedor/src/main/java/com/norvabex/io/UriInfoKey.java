package com.norvabex.io;

/**
 * The keys of the properties a URI carries beside its text (see UriInfo.properties()), which the
 * file operations on the URI's resources receive.
 */
public enum UriInfoKey {
}
