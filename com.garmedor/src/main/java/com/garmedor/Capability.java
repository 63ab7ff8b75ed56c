package com.garmedor;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.osgi.util.NLS;

/**
 * A licensed capability of the program and the editions that include it. A capability is offered
 * only in those editions; the program runs unlicensed, so none is offered, the UI presents each
 * with the suffix naming its editions, and every check refuses with {@link #unavailableMessage()}.
 */
public enum Capability {
	/** Update, mirror and synchronize folders. */
	FOLDER_SYNC(EnumSet.of(Addon.Edition.PROFESSIONAL)),
	/** Copy, move, delete, rename and set dates of files in a folder comparison. */
	FOLDER_FILE_OPS(EnumSet.of(Addon.Edition.STANDARD, Addon.Edition.PROFESSIONAL)),
	/** Alignment filters pairing differently named files. */
	ALIGN_FILTERS(EnumSet.of(Addon.Edition.PROFESSIONAL));

	private final EnumSet<Addon.Edition> editions;

	private Capability(EnumSet<Addon.Edition> editions) {
		this.editions = editions;
	}

	/**
	 * @return a copy of the editions that include this capability
	 */
	public EnumSet<Addon.Edition> editions() {
		return EnumSet.copyOf(editions);
	}

	/**
	 * @return whether the edition the program runs as includes this capability
	 */
	public boolean isOffered() {
		return editions.contains(AddonInfoUtil.edition());
	}

	/**
	 * @return whether the UI shows this capability, offered or not: true when some edition
	 *         includes it
	 */
	public boolean isPresented() {
		return !editions.isEmpty();
	}

	/**
	 * @return the name used inside a sentence (lower case)
	 */
	public String displayName() {
		switch (this) {
		case FOLDER_SYNC:
			return Msg.Capability_folderSync;
		case FOLDER_FILE_OPS:
			return Msg.Capability_folderFileOps;
		default:
			return Msg.Capability_alignFilters;
		}
	}

	/**
	 * @return the message telling that this capability is not available and which editions
	 *         include it
	 */
	public String unavailableMessage() {
		return NLS.bind(Msg.Capability_unavailable, displayName(), AddonInfoUtil.editionList(editions));
	}

	/**
	 * @throws UnsupportedOperationException with {@link #unavailableMessage()} when the capability
	 *             is not offered
	 */
	public void checkExecutable() {
		if (!isOffered()) {
			throw new UnsupportedOperationException(unavailableMessage());
		}
	}

	/**
	 * @throws IOException with {@link #unavailableMessage()} when the capability is not offered
	 */
	public void checkExecutableIO() throws IOException {
		if (!isOffered()) {
			throw new IOException(unavailableMessage());
		}
	}
}
