package com.ralnoren.android.io.tasks;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its operations one after the other. The list is kept, so begin() after a failure runs the
 * same operations again from the first.
 */
public class OperationManager {

    public interface OperationManagerListener {
        void operationManagerFailed();
        void operationManagerCompleted(Bundle bundle);
    }

    private final OperationManagerListener listener;
    private final List<AdvancedOperation> operations = new ArrayList<>();
    /**
     * Index of the running operation, reset to 0 by begin.
     */
    private int current;

    public OperationManager(OperationManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves current as it is. Call begin after adding the new operations.
     */
    public void clear() {
        operations.clear();
    }

    public void addOperation(AdvancedOperation operation) {
        operations.add(operation);
    }

    public void begin() {
        current = 0;
        runCurrent();
    }

    private void runCurrent() {
        // An empty list completes at once, inside begin itself.
        if (current < operations.size()) {
            operations.get(current).start(this);
        } else {
            // No operation hands over extras, so the bundle is empty.
            listener.operationManagerCompleted(null);
        }
    }

    void operationCompleted() {
        current++;
        // An operation that completes inside run recurses here, so the stack grows by one per such
        // step.
        runCurrent();
    }

    void operationFailed() {
        // current stays at the failed step. The next begin restarts from the first operation.
        listener.operationManagerFailed();
    }
}
