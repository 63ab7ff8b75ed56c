package com.garmedor.script;

/**
 * A resource (file or folder) of a comparison side, as scripts see it; every resource of the
 * core (com.garmedor.resources.IResource) is one.
 */
public interface Resource {
}
