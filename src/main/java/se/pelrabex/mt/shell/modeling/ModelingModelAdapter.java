package se.pelrabex.mt.shell.modeling;

/**
 * A {@link ModelingModelListener} that does nothing; extend it and override what is needed.
 */
public abstract class ModelingModelAdapter implements ModelingModelListener {

    @Override
    public void modelChanged(ModelingModelEvent evt) {
    }

    @Override
    public void modelLoaded(ModelingModelEvent evt) {
    }

    @Override
    public void symbolTypesChanged(ModelingModelEvent evt) {
    }

    @Override
    public void edgeTypesChanged(ModelingModelEvent evt) {
    }

    @Override
    public void languageChanged(ModelingModelEvent evt) {
    }
}
