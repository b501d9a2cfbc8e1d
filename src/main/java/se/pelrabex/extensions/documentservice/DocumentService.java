package se.pelrabex.extensions.documentservice;

import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

/**
 * An external document service whose documents can be dragged onto symbols;
 * each one gets a sidebar showing its hierarchy.
 */
public interface DocumentService {

    /** Creates the root of the document hierarchy of the service. */
    DocumentHierarchy createHierarchy() throws DocumentServiceException;
}
