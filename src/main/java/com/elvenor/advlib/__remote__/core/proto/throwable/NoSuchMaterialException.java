/*
 * Checked exception thrown by AdsObject.getNativeMaterial when an ad carries no material.
 */
package com.elvenor.advlib.__remote__.core.proto.throwable;

public class NoSuchMaterialException extends Exception {

    public NoSuchMaterialException(String message) {
        super(message);
    }
}
