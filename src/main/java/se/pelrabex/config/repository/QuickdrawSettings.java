package se.pelrabex.config.repository;

import java.awt.Insets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Quick-draw settings: for a source object type, the buttons shown on each side of a selected symbol, each
 * drawing a new symbol of an output type joined by an edge type. There is a default list of attachments and,
 * per model type, an optional list that overrides it.
 */
public final class QuickdrawSettings {

    private final Insets distanceToNewSymbol;
    private final List<QuickdrawAttachment> defaultAttachments;
    private final Map<String, List<QuickdrawAttachment>> overrides;

    public QuickdrawSettings(Insets distanceToNewSymbol, List<QuickdrawAttachment> defaultAttachments,
            Map<String, List<QuickdrawAttachment>> overrides) {
        this.distanceToNewSymbol = distanceToNewSymbol;
        this.defaultAttachments = List.copyOf(defaultAttachments);
        this.overrides = Collections.unmodifiableMap(new LinkedHashMap<>(overrides));
    }

    /** The gap between a symbol and a symbol drawn from it. */
    public Insets getDistanceToNewSymbol() {
        return distanceToNewSymbol;
    }

    public List<QuickdrawAttachment> getDefault() {
        return defaultAttachments;
    }

    /** Whether the model type has no attachments of its own, so the default ones apply. */
    public boolean isOverridenModelTypeEmpty(String modelType) {
        List<QuickdrawAttachment> attachments = overrides.get(modelType);
        return attachments == null || attachments.isEmpty();
    }

    public List<QuickdrawAttachment> getOverrideByModelType(String modelType) {
        return overrides.getOrDefault(modelType, List.of());
    }

    /** The model types with attachments of their own, with those attachments. */
    Map<String, List<QuickdrawAttachment>> getOverrides() {
        return overrides;
    }

    /**
     * The buttons of one source object type, per side.
     */
    public static final class QuickdrawAttachment {

        private final String sourceType;
        private final List<QuickdrawButton> top;
        private final List<QuickdrawButton> left;
        private final List<QuickdrawButton> bottom;
        private final List<QuickdrawButton> right;

        public QuickdrawAttachment(String sourceType, List<QuickdrawButton> top, List<QuickdrawButton> left,
                List<QuickdrawButton> bottom, List<QuickdrawButton> right) {
            this.sourceType = sourceType;
            this.top = List.copyOf(top);
            this.left = List.copyOf(left);
            this.bottom = List.copyOf(bottom);
            this.right = List.copyOf(right);
        }

        public String getSourceType() {
            return sourceType;
        }

        public List<QuickdrawButton> getTop() {
            return top;
        }

        public List<QuickdrawButton> getLeft() {
            return left;
        }

        public List<QuickdrawButton> getBottom() {
            return bottom;
        }

        public List<QuickdrawButton> getRight() {
            return right;
        }
    }

    /**
     * One button: the object type of the new symbol and the edge type joining it; reverse when the edge runs
     * from the new symbol to the source.
     */
    public static final class QuickdrawButton {

        private final String outputType;
        private final String edgeType;
        private final boolean reverse;

        public QuickdrawButton(String outputType, String edgeType, boolean reverse) {
            this.outputType = outputType;
            this.edgeType = edgeType;
            this.reverse = reverse;
        }

        public String getOutputType() {
            return outputType;
        }

        public String getEdgeType() {
            return edgeType;
        }

        public boolean isReverse() {
            return reverse;
        }
    }
}
