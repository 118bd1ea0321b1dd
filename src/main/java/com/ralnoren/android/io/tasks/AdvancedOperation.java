package com.ralnoren.android.io.tasks;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * One step of the start-up run by OperationManager. A step reports exactly once, completed or
 * failed, and may show a fragment on the host screen while it waits for the user.
 */
public abstract class AdvancedOperation {

    public interface OperationFragmentManager {
        void operationOpenFragment(AbstractBaseFragment fragment, String tag);
    }

    /**
     * Set by start, so calling completed or failed before start fails on a null manager.
     */
    private OperationManager manager;

    /**
     * Package-private, so only this package starts operations. The manager is set before run, so
     * run may report at once.
     */
    void start(OperationManager manager) {
        this.manager = manager;
        run();
    }

    protected abstract void run();

    protected void completed() {
        // Report once only: a second call would advance the manager past the following operation
        // as well.
        manager.operationCompleted();
    }

    protected void failed() {
        manager.operationFailed();
    }
}
