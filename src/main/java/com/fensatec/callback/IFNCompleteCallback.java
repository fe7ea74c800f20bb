package com.fensatec.callback;

/**
 * Told once when a step has finished, whatever its outcome.
 */
public interface IFNCompleteCallback {
    void Done();
}
