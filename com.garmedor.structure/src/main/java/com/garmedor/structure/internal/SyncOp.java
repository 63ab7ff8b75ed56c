package com.garmedor.structure.internal;

import com.garmedor.Capability;
import com.garmedor.structure.StructMsg;

import org.eclipse.osgi.util.NLS;

/**
 * Folder synchronization operation. 
 *
 */
public enum SyncOp {

	/**
	 * Error labels insert the lowercased operation name into StructMsg.SyncOp_error; MIRROR and
	 * UPDATE get an empty error label.
	 */
	COPY(StructMsg.SyncOp_copy,
		 StructMsg.SyncOp_copying, 
		 NLS.bind(StructMsg.SyncOp_error, StructMsg.SyncOp_copy.toLowerCase())),
	DELETE(StructMsg.SyncOp_delete, 
		 StructMsg.SyncOp_deleting,
		 NLS.bind(StructMsg.SyncOp_error, StructMsg.SyncOp_delete.toLowerCase())),
		 
	MIRROR(StructMsg.SyncOp_mirror, 
		 StructMsg.SyncOp_mirroring,
		 ""), 
	
	MOVE(StructMsg.SyncOp_move, 
		 StructMsg.SyncOp_moving,
		 NLS.bind(StructMsg.SyncOp_error, StructMsg.SyncOp_move.toLowerCase())),
	
	UPDATE(StructMsg.SyncOp_update, 
		 StructMsg.SyncOp_updating, 
		 "");
                  
	/* text name */
	private final String name;
	
	/* progress description for the above operation */
	private final String progress;
	
	/* error description for the above operation */
	private final String error;


    SyncOp(String name, String progress, String error) {
        this.name = name;
        this.progress = progress;
        this.error = error;
    }


    /**
     * UPDATE and MIRROR need FOLDER_SYNC; COPY, DELETE and MOVE need FOLDER_FILE_OPS.
     */
    public Capability capability() {
    	// general description is .folder_file_ops and specifically .folder_sync
    	// for mirror and update
    	return (this == UPDATE || this == MIRROR) ? Capability.FOLDER_SYNC : Capability.FOLDER_FILE_OPS;
    }

    
    /**
     * returns the capability for this syncOp. Because syncOp may be null
     * default capability is returned
     * @param syncOp operation, may be null
     * @return capability of the operation
     */
    public static Capability capabilityOf(SyncOp syncOp) {
    	// A null operation maps to FOLDER_SYNC, the same capability as UPDATE and MIRROR.
    	return syncOp != null ? syncOp.capability() : Capability.FOLDER_SYNC;
    }
    
    
	/**
	 * error description for the above operation. non-nullable
	 * @return error description
	 */
	public String errorLabel() {
		// For MIRROR and UPDATE this is an empty string, not null.
		return error;
	}

	/**
	 * the operation
	 * @return operation
	 */
	public String getName() {
		return name;
	}

	/**
	 * progress description for the above operation. non-nullable
	 * @return progress description
	 */
	public String progressText() {
		return progress;
	}

	@Override
	public String toString() {
		// Returns the display name rather than the constant name, so valueOf(toString()) cannot be
		// relied on to get the constant back.
		return name;
	}
	
}
