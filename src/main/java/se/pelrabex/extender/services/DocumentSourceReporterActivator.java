/*
 * Registers an OSGi service that keeps an in-memory history of document source calls. Callers
 * report each GET_DOCUMENT_IDS or GET_DOCUMENTS request with its timing and results. The service
 * works out any problems with the call and stores a report, and readers then fetch the stored
 * reports. A system property read once at bundle start decides whether each new report is also
 * logged. All storing, numbering and reading of reports happen under one lock on the report list.
 */
package se.pelrabex.extender.services;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceReporter;

public class DocumentSourceReporterActivator implements BundleActivator {

    private final static Logger LOG = Logger.getLogger(DocumentSourceReporterActivator.class.getName());
    
    @Override
    public void start(BundleContext context) throws Exception {
        
        // Logging defaults to on. It stays on for "1" or for "true" in any letter case, and any
        // other value, such as "yes", turns it off.
        String enabledStr = System.getProperty("2c8.docPluginLogEnabled", "true");
        boolean writeToLog = "1".equals(enabledStr) || Boolean.parseBoolean(enabledStr);
        
        if (writeToLog) {
            LOG.info("Logging for document plugins enabled");
        } else {
            LOG.info("Logging for document plugins disabled");
        }
        
        // A failed registration is logged rather than rethrown, so the bundle still starts, just
        // without the reporter service.
        try {
            context.registerService(DocumentSourceReporter.class, new DocumentSourceReporterImpl(writeToLog), null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to register service " + DocumentSourceReporter.class.getSimpleName(), ex);
        }
        
    }

    /**
     * Nothing is released here, because the OSGi framework unregisters a bundle's services when
     * that bundle stops.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
    }
    
    /**
     * Holds at most MAX_REPORTS reports in arrival order, oldest first; the list itself is the
     * lock for every read and write.
     */
    private static class DocumentSourceReporterImpl implements DocumentSourceReporter {

        private final static int MAX_REPORTS = 500;
        private final List<Report> reports = new ArrayList<>();
        private final boolean writeToLog;
        /**
         * This counter only changes inside addReport under the lock, so ids are unique and rise
         * with list position, starting at 0.
         */
        private long nextId = 0;
        
        public DocumentSourceReporterImpl(boolean writeToLog) {
            this.writeToLog = writeToLog;
        }
        
        @Override
        public Optional<Report> getLatestReport() {
            
            synchronized (reports) {
                
                return reports.isEmpty() 
                        ? Optional.empty()
                        : Optional.of(reports.get(reports.size() -1));
            
            }
            
        }

        /**
         * Returns an immutable snapshot, so later reports or trimming do not change what the
         * caller holds.
         */
        @Override
        public List<Report> getLatestReports() {
            
            synchronized (reports) {
                
                 return List.copyOf(reports);
            
            }
        }

        /**
         * Works as a cursor: pass the id of the last report seen to get only newer ones, or -1 for
         * every kept report. Reports already dropped by trimming are simply absent.
         */
        @Override
        public List<Report> getReportsAfter(long id) {
            
            synchronized (reports) {
                return reports.stream()
                      .filter(r -> r.id() > id)
                      .collect(Collectors.toUnmodifiableList());
                
            }
            
        }

        @Override
        public void reportGetDocumentIDs(DocumentSource source, List<String> returnedDocuments, Duration duration) {
            
            // Calls for the source with ID "mt.documents" are ignored and leave no report.
            if (source.getID().equals("mt.documents")) {
                return;
            }
            
            Map<Problem, List<String>> problems = new HashMap<>();

            // The IDs call has no requested list, so slowness is the only problem it can record.
            if (isRequestDelayed(duration)) {
                
                problems.put(Problem.DELAYED, List.of());
                
            }
           
           addReport(source, Method.GET_DOCUMENT_IDS, duration, List.of(),
                   returnedDocuments, problems);
            
        }

        @Override
        public void reportGetDocuments(DocumentSource source, List<String> requestedDocuments, List<Document> returnedDocuments, Duration duration) {
            
            if (source.getID().equals("mt.documents")) {
                return;
            }
            
            Map<Problem, List<String>> problems = new HashMap<>();

            if (isRequestDelayed(duration)) {
                
                problems.put(Problem.DELAYED, List.of());
                
            }
            
            // Documents without an ID are only counted here. They are left out of returnedIDs
            // below, so their requested IDs also show up as missing.
            if (getWithoutIDs(returnedDocuments) > 0) {
                
                problems.put(Problem.NO_ID, List.of());
                
            }
            
            var returnedIDs = returnedDocuments.stream()
                    .map(Document::getID)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();
            
            // Sets drop duplicates. For example, requested [a, b, b] and returned [b, c] give
            // MISSING [a] and UNASKED [c], and the order within each list follows set iteration.
            Set<String> requestedIDsMap = new HashSet<>(requestedDocuments);
            Set<String> returnedIDsMap = new HashSet<>(returnedIDs);
            
            var missingDocuments = getMissingDocuments(requestedIDsMap, returnedIDsMap);
            
            if (!missingDocuments.isEmpty()) {
                
                problems.put(Problem.MISSING, missingDocuments);
                
            }
            
            var unaskedDocuments = getUnaskedDocuments(requestedIDsMap, returnedIDsMap);
            
            if (!unaskedDocuments.isEmpty()) {
                
                problems.put(Problem.UNASKED, unaskedDocuments);
                
            }
            
            // The report keeps the returned IDs as a list, so duplicates from the source stay
            // visible there even though the problem checks ignored them.
            addReport(source, Method.GET_DOCUMENTS, duration, requestedDocuments, returnedIDs, problems);
            
        }
        
        private int getWithoutIDs(List<Document> returnedDocuments) {
            
            return (int)returnedDocuments.stream()
                    .map(Document::getID)
                    .filter(Optional::isEmpty)
                    .count();
            
        }
        
        private List<String> getUnaskedDocuments(Set<String> requestedIds, Set<String> returnedDocuments) {
            
            return returnedDocuments.stream()
                    .filter(Predicate.not(requestedIds::contains))
                    .toList();
            
        }
        
        private List<String> getMissingDocuments(Set<String> requestedIds, Set<String> returnedDocuments) {
            
            return requestedIds.stream()
                 .filter(Predicate.not(returnedDocuments::contains))
                 .toList();
            
        }
        
        /**
         * getSeconds drops the fraction, so 5.9 seconds is not delayed, while 6 seconds is.
         */
        private boolean isRequestDelayed(Duration duration) {
            return duration.getSeconds() > 5;
        }
        
        private void addReport(DocumentSource source, final Method method,
                Duration duration, List<String> requestedIDs, List<String> returnedIDs, Map<Problem, List<String>> problems) {
            
            synchronized (reports) {
                
                // The id is taken under the same lock as the insert, so list order and id order
                // always agree.
                LocalDateTime now = LocalDateTime.now();
            
                Report report = new Report(
                        nextId++, 
                        source.getID(), 
                        source.getTitle(), 
                        method, 
                        now, 
                        duration, 
                        requestedIDs,
                        returnedIDs, 
                        problems);

                reports.add(report);

                // Each add can exceed the cap by at most one, so dropping the single oldest report
                // keeps the size at MAX_REPORTS.
                if (reports.size() > MAX_REPORTS){
                    reports.remove(0);
                }

                // Logging happens while the lock is still held, so log calls are made in id order.
                if (writeToLog) {

                    LOG.info(report.toString());

                }
            
            }
           
        }
        
        /**
         * Splits the duration into days, hours, minutes and whole seconds and prints only the
         * nonzero parts; seconds also print when nothing else did. For example, 3,725 seconds
         * gives "1 hours 2 minutes 5 seconds", and 400 milliseconds gives "0 seconds".
         */
        public static String formatDuration(Duration duration) {
        
            long days = duration.toDays();
            duration = duration.minusDays(days);
            long hours = duration.toHours();
            duration = duration.minusHours(hours);
            long minutes = duration.toMinutes();
            duration = duration.minusMinutes(minutes);
            long seconds = duration.getSeconds();
            duration = duration.minusSeconds(seconds);
            long milliseconds = duration.toMillis();

            StringBuilder result = new StringBuilder();

            if (days > 0) {
                result.append(days).append(" days ");
            }

            if (hours > 0) {
                result.append(hours).append(" hours ");
            }

            if (minutes > 0) {
                result.append(minutes).append(" minutes ");
            }

            if (seconds > 0 || result.length() == 0) {
                result.append(seconds).append(" seconds");
            }

            return result.toString().trim();
              
        }
        
    }
    
}
