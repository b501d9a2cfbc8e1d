package se.pelrabex.extensions.store;

/**
 * A publish template kept on the repository server.
 */
public interface MTPublishTemplate {

    /** Returns the template's data: a publish profile (.publishx) file. */
    byte[] getPublishTemplateData();
}
