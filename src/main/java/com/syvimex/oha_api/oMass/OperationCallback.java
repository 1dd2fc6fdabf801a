/*
 * Declares a single callback method that takes no arguments and returns nothing.
 */
package com.syvimex.oha_api.oMass;

public interface OperationCallback {
    void execute();
}
