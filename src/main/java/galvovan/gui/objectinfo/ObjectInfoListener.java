package galvovan.gui.objectinfo;

import java.util.EventListener;

/**
 * Told when the object shown in the object information panel changes and
 * when the information of one of its tabs has been loaded.
 */
public interface ObjectInfoListener extends EventListener {

    void stateChanged(ObjectInfoEvent evt);

    void infoLoaded(ObjectInfoEvent evt);
}
