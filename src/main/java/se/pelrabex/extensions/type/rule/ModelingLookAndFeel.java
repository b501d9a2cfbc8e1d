package se.pelrabex.extensions.type.rule;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.ModelType;

/**
 * Look and feel of modeling for the model types it applies to, such as the
 * method support used by quick draw. Several may apply to one model type;
 * the one with the highest priority wins.
 */
public interface ModelingLookAndFeel {

    /** Tells whether this look and feel applies to models of the given type. */
    boolean applyTo(ModelType modelType);

    /** Returns the priority of this look and feel; higher wins. */
    int getPriority();

    /** Returns the method support for the given model, or null when it offers none. */
    MethodSupport getMethodSupport(MTCompleteModel model);

    /**
     * Returns the first non-null value that the look and feels applying to the
     * model type give, asked in order of falling priority.
     *
     * @param lookAndFeels the available look and feels
     * @param modelType the type of the model
     * @param getter what to ask each look and feel
     * @return the value of the highest-priority look and feel that gives one
     */
    static <T> Optional<T> findPrio(List<ModelingLookAndFeel> lookAndFeels, ModelType modelType,
            Function<ModelingLookAndFeel, T> getter) {
        return lookAndFeels.stream()
                .filter(laf -> laf.applyTo(modelType))
                .sorted(Comparator.comparingInt(ModelingLookAndFeel::getPriority).reversed())
                .map(getter)
                .filter(Objects::nonNull)
                .findFirst();
    }
}
