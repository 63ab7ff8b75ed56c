/*
 * Decides whether a diff node passes one criterion. ADDED, DELETED and SAME test the node's
 * overall delta kind, while NEWER and OLDER compare the last-modified times of the REF and ONE
 * resources. Equality and hashing follow the criterion, and toString shows it.
 */
package com.garmedor.structure.internal;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.INodeFilter;
import com.garmedor.resources.IResource;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/*
 * delta model node filter implementation
 */
public class NodeFilter implements INodeFilter {
	
	private static final Logger LOG = LoggerFactory.getLogger(NodeFilter.class);
	/**
	 * Read once when the class loads, so a later change of log level does not switch tracing on or
	 * off.
	 */
	private static final boolean TRACE = LOG.isInfoEnabled();

	private Criterion criterion;


	public NodeFilter(INodeFilter.Criterion crit) {
		this.criterion = crit;
	}


	public Criterion criterion() {
		return criterion;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof NodeFilter == false)
			return false;
		if (this.criterion == ((NodeFilter)obj).criterion)
			return true;
		else
			return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return criterion.hashCode();
	}
	
	@Override
	public boolean matches(IDiffNode node) {
		boolean match = false;
		switch (criterion) {
		case ADDED:
			match = node.isOverallKind(Delta.Kind.ADDED); 
			break;
		case DELETED:
			match = node.isOverallKind(Delta.Kind.DELETED); 
			break;
		// NEWER holds when ONE was modified after REF; for example, REF at 1000 and ONE at 2000
		// gives true. If either side is missing, match stays false.
		case NEWER: {
				IResource refElement = (IResource)node.getElement(Role.REF);
				IResource oneElement = (IResource)node.getElement(Role.ONE);
				if (refElement != null && oneElement != null) {
					long lmt1 = refElement.getLastModifiedTime();
					long lmt2 = oneElement.getLastModifiedTime();
					match = lmt2 > lmt1;
				}
			}
			break;
		case OLDER: {
				IResource refElement = (IResource)node.getElement(Role.REF);
				IResource oneElement = (IResource)node.getElement(Role.ONE);
				if (refElement != null && oneElement != null) {
					long lmt1 = refElement.getLastModifiedTime();
					long lmt2 = oneElement.getLastModifiedTime();
					match = lmt2 < lmt1;
				}
			}
			break;
		case SAME:
			match = node.isOverallKind(Delta.Kind.SAME); 
			break;
		// Any other criterion leaves match false.
		default:
		}
		
		if (TRACE) 
			LOG.info("match=" + match + "   for:" + node);
		
		return match;
	}

	@Override
	public String toString() {
		return criterion.toString();
	}
}
