package com.garmedor.structure.internal.ui.activity;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.swt.widgets.Shell;

/**
 * Maps running {@link com.garmedor.structure.internal.sync.ISyncOperation sync op}
 * ids to the {@link Shell} currently rendering them.
 *
 * <p>Callers {@link #register} a shell for an op, {@link #unregister} it when done, and
 * look up the shell for an op with {@link #shellFor}.
 *
 * <h3>Threading</h3>
 * The mappings are held in a {@link ConcurrentHashMap}, so the methods may be called
 * from any thread.
 */
public final class ActiveRenderers
{

	/**
	 * Process-wide instance.
	 */
	public static final ActiveRenderers INSTANCE = new ActiveRenderers();


	/**
	 * op.id() → live shell. A given shell may appear under multiple ops; each op holds
	 * at most one shell.
	 */
	private final ConcurrentMap<UUID, Shell> shellsByOpId = new ConcurrentHashMap<>();


	private ActiveRenderers()
	{
	}


	/**
	 * Records that {@code shell} is rendering {@code opId}. Idempotent — re-registering
	 * the same mapping is a no-op.
	 */
	public void register(final UUID opId, final Shell shell)
	{
		// ConcurrentHashMap rejects null keys and values, so null arguments are ignored here
		// instead of throwing.
		if(null == opId || null == shell)
		{
			return;
		}
		// put replaces any shell already mapped to opId, which keeps one shell per op.
		this.shellsByOpId.put(opId, shell);
	}


	/**
	 * Removes the {@code opId→shell} entry. No-op if the entry is missing or maps to
	 * a <em>different</em> shell.
	 */
	public void unregister(final UUID opId, final Shell shell)
	{
		if(null == opId || null == shell)
		{
			return;
		}
		// The two-argument remove is atomic, so a late unregister from a shell that was replaced
		// leaves the newer mapping in place.
		this.shellsByOpId.remove(opId, shell);
	}


	/**
	 * Drops <em>every</em> entry whose value is {@code shell}, e.g. when that shell is
	 * closing.
	 */
	public void unregisterShell(final Shell shell)
	{
		if(null == shell)
		{
			return;
		}
		// Matches by identity; removeIf on the values view removes the whole entry from the map.
		this.shellsByOpId.values().removeIf(s -> s == shell);
	}


	/**
	 * The shell currently rendering {@code opId}, or {@code null} if none.
	 */
	public Shell shellFor(final UUID opId)
	{
		// ConcurrentHashMap.get throws on a null key, hence the early return.
		if(null == opId)
		{
			return null;
		}
		return this.shellsByOpId.get(opId);
	}


	/** Number of registered ops. */
	public int size()
	{
		// Under concurrent updates this count is only a snapshot.
		return this.shellsByOpId.size();
	}


	/** Removes all mappings. */
	public void clear()
	{
		this.shellsByOpId.clear();
	}
}
