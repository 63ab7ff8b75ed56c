package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.ListenerList;

/**
 * Tells the listeners (scripts, automation) when comparisons and synchronizations start and end.
 */
public class ScriptBoss {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptBoss.class);

	/**
	 * The events of a comparison document.
	 */
	public enum Event {
		COMPARE_STARTED, COMPARE_ENDED, SYNC_STARTED, SYNC_ENDED
	}

	/**
	 * Told of every event, on the thread that fired it.
	 */
	public interface IListener {
		void handleEvent(Event event, Object detail, IDeltaDoc doc);
	}

	private final ListenerList<IListener> listeners = new ListenerList<>();

	public void addListener(IListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells every listener; one that throws is logged and the others are still told.
	 *
	 * @param event what happened
	 * @param detail what the event concerns beyond the document, may be null
	 * @param doc the document
	 */
	public void fireEvent(Event event, Object detail, IDeltaDoc doc) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(event + " " + doc); //$NON-NLS-1$
		}
		for (IListener listener : listeners) {
			try {
				listener.handleEvent(event, detail, doc);
			} catch (RuntimeException e) {
				LOG.error("Script listener failed on " + event, e); //$NON-NLS-1$
			}
		}
	}
}
