package se.pelrabex.mt.gui;

import java.util.EventListener;

/**
 * Told when swimlanes or their relations are added to or removed from a
 * {@link SwimlaneSettingsModel}.
 */
public interface SwimlaneSettingsListener extends EventListener {

    void swimlaneAdded(SwimlaneSettingsEvent e);

    void swimlaneRemoved(SwimlaneSettingsEvent e);

    void swimlaneRelationAdded(SwimlaneSettingsEvent e);

    void swimlaneRelationRemoved(SwimlaneSettingsEvent e);
}
