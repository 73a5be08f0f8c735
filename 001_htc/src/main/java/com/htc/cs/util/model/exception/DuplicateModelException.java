package com.htc.cs.util.model.exception;

/**
 * Thrown by ModelRegistry.registerModel when a model with the same name is already registered.
 */
public class DuplicateModelException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public DuplicateModelException(String modelName) {
        super(String.format("A model named [%s] is already registered", modelName));
    }
}
