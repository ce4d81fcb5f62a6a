package com.synovan.sdk.model;

import com.synovan.sdk.errors.MediationError;

/**
 * Provide a state for current operation, is operation success ? what's the reason
 * for the failure ?
 * 
 */
public class ErrorState {
    private boolean valid = true; // valid state, initial value is true
    private MediationError error = null; // describes the reason why operation failed

    /**
     * set the error and mark the operation as failed
     * 
     */
    public void setError(MediationError error) {
        // Any call marks the state failed, even with a null error, so isValid() can be false while
        // getError() returns null.
        valid = false;
        this.error = error;
    }

    /**
     * return result of the operation
     * 
     * @return true if succeed, false if failed
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * return reason of the error
     */
    public MediationError getError() {
        return error;
    }

    @Override
    public String toString() {
        // Error detail is printed only for a failed state.
        if (isValid())
            return "valid:" + valid;
        else
            return "valid:" + valid + ", " + "MediationError:" + error;
    }
}
