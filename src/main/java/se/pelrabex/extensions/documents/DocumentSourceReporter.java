package se.pelrabex.extensions.documents;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Collects reports of the requests made to document sources and of the
 * problems found in their answers.
 */
public interface DocumentSourceReporter {

    /** A problem found in the answer of a document source. */
    enum Problem {
        /** The answer took too long. */
        DELAYED,
        /** Documents were returned without an identifier. */
        NO_ID,
        /** Requested documents were not returned. */
        MISSING,
        /** Documents were returned that were not requested. */
        UNASKED
    }

    /** The request made to a document source. */
    enum Method {
        GET_DOCUMENT_IDS,
        GET_DOCUMENTS
    }

    /**
     * The report of one request to a document source.
     *
     * @param id increasing number of the report
     * @param docSourceID identifier of the source
     * @param docSourceName title of the source
     * @param method the request made
     * @param date when the request was reported
     * @param duration how long the request took
     * @param requestedIDs identifiers of the requested documents
     * @param returnedIDs identifiers of the returned documents
     * @param problems the problems found, each with the identifiers concerned
     */
    record Report(long id, String docSourceID, String docSourceName, Method method, LocalDateTime date,
            Duration duration, List<String> requestedIDs, List<String> returnedIDs,
            Map<Problem, List<String>> problems) {
    }

    /** Returns the latest report, if any. */
    Optional<Report> getLatestReport();

    /** Returns the kept reports, oldest first. */
    List<Report> getLatestReports();

    /** Returns the reports with an identifier greater than the given one. */
    List<Report> getReportsAfter(long id);

    /** Reports a request for the document identifiers of a source. */
    void reportGetDocumentIDs(DocumentSource source, List<String> returnedDocuments, Duration duration);

    /** Reports a request for documents of a source. */
    void reportGetDocuments(DocumentSource source, List<String> requestedDocuments,
            List<Document> returnedDocuments, Duration duration);
}
