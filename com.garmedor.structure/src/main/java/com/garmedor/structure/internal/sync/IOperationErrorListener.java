package com.garmedor.structure.internal.sync;

/**
 * Listener for errors recorded against a {@link ISyncOperation}.
 */
@FunctionalInterface
public interface IOperationErrorListener {

    /**
     * Receives the operation the error was recorded on, plus the recorded throwable.
     */
    void onError(ISyncOperation op, Throwable error);
}
