package se.pelrabex.extensions.type.rule;

import java.util.Collection;
import java.util.Objects;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Rules of a model family that decide which symbols and relations a model
 * may hold.
 */
public interface ModelingRules {

    /**
     * The answer of a rule: either ok, or a failure with a message for the
     * user.
     */
    final class Result {

        private static final Result OK = new Result(true, null);

        private final boolean ok;
        private final String failMessage;

        private Result(boolean ok, String failMessage) {
            this.ok = ok;
            this.failMessage = failMessage;
        }

        /** Returns the result that accepts the change. */
        public static Result ok() {
            return OK;
        }

        /** Returns a result that refuses the change with the given message. */
        public static Result fail(String failMessage) {
            return new Result(false, Objects.requireNonNull(failMessage));
        }

        /** Tells whether the change is accepted. */
        public boolean isOk() {
            return ok;
        }

        /** Returns the message explaining the refusal, or null when accepted. */
        public String getFailMessage() {
            return failMessage;
        }
    }

    /** Tells whether these rules apply to models of the given type. */
    boolean applyTo(ModelType modelType);

    /** Tells whether symbols of the given type may be placed in models of the given type. */
    Result acceptSymbol(ModelType modelType, SymbolType symbolType);

    /** Tells whether edges of the given type may be drawn in models of the given type. */
    Result acceptRelation(ModelType modelType, EdgeType edgeType);

    /** Tells whether the given vertices and edges of the model may be copied. */
    Result acceptMakingCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges);
}
