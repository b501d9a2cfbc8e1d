package se.pelrabex.extensions.ui;

/**
 * Validates the models of the workspace.
 */
public interface ValidatorService {

    /** Shows the validation window. */
    void showValidator();
}
