/*
 * Holds the editable swimlane configuration: an ordered map from each swimlane symbol type to its
 * relations, keyed by target type, each with an edge type and a direction. It starts as a copy of
 * the repository defaults, and each add or remove changes the map and then notifies the registered
 * SwimlaneSettingsListeners so views can follow.
 */
package se.pelrabex.mt.gui;

import galvovan.RepositoryConfigurationDudemeister;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.gui.SwimlaneSettingPanel.RelationEntry;

public class SwimlaneSettingsModel {
    
    /**
     * The outer map is a LinkedHashMap, so indices in getSwimlaneAt follow the order swimlanes
     * were added.
     */
    private Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings;
    
    private EventListenerList listeners = new EventListenerList();
    
    /**
     * Inner maps are copied, so relation edits here leave the defaults' inner maps untouched.
     */
    public SwimlaneSettingsModel() {
        settings = new LinkedHashMap<>();
        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> copy = RepositoryConfigurationDudemeister.instance().getDefaultSwimlaneSettings();
        for (Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> entry : copy.entrySet()) {
            settings.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
    }
    
    public void addSwimlaneSettingsListener(SwimlaneSettingsListener l) {
        listeners.add(SwimlaneSettingsListener.class, l);
    }
    
    public void removeSwimlaneSettingsListener(SwimlaneSettingsListener l) {
        listeners.remove(SwimlaneSettingsListener.class, l);
    }
    
    public int getRowCount() {
        return settings.size();
    }
    
    /**
     * Returns the live map, not a copy; changes made through it fire no events.
     */
    public Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSettings() {
        return settings;
    }
    
    /**
     * Walks the entries in insertion order; e.g. index 2 steps past the first two entries and
     * returns the third. An index at or past the size throws.
     */
    public Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlaneAt(int index) {
        if (index >= settings.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        Iterator<Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>>> it = settings.entrySet().iterator();
        Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> result = it.hasNext() ? it.next() : null;
        for (int i = 0; it.hasNext() && i < index; i++) {
            result = it.next();
        }
        return result;
    }
    
    /**
     * Returns a HashMap copy, or an empty map for an unknown type, so callers cannot change the
     * stored relations; the copy does not keep insertion order.
     */
    public Map<SymbolType, EdgeTypeWithDirection> getSwimlane(SymbolType type) {
        Map<SymbolType, EdgeTypeWithDirection> result = settings.get(type);
        if (result == null) {
            return new HashMap<>();
        }
        return new HashMap<>(result);
    }
    
    /**
     * Refuses a type that is already a swimlane or already a target of any swimlane, returning
     * false and firing nothing; otherwise adds it with no relations.
     */
    public boolean addSwimlane(SymbolType type) {
        for (SymbolType keyType : settings.keySet()) {
            if(keyType.equals(type)) {
                return false;
            }
            Map<SymbolType, EdgeTypeWithDirection> value = settings.get(keyType);
            for (SymbolType valueType : value.keySet()) {
                if(valueType.equals(type)) {
                    return false;
                }
            }
        }
        settings.put(type, new LinkedHashMap<>());
        fireSwimlaneAdded(new AbstractMap.SimpleEntry<>(type, settings.get(type)));
        return true;
    }
    
    /**
     * Creates the swimlane's map on demand and replaces any relation already held for the same
     * target type; the event fires in both cases.
     */
    public void addSwimlaneRelation(SymbolType from, RelationEntry relationEntry) {
        Map<SymbolType, EdgeTypeWithDirection> settingForSwimlaneType = settings.get(from);
        if(settingForSwimlaneType == null) {
            settingForSwimlaneType = new HashMap<>();
            settings.put(from, settingForSwimlaneType);
        }
        settingForSwimlaneType.put(relationEntry.symbolType(), new EdgeTypeWithDirection(relationEntry.edgeType(), relationEntry.direction()));
        fireSwimlaneRelationAdded(from, relationEntry);
    }
    
    public void removeSwimlane(SymbolType type) {
        Map<SymbolType, EdgeTypeWithDirection> existed = settings.remove(type);
        if(existed != null) {
            fireSwimlaneRemoved(new AbstractMap.SimpleEntry<>(type, existed));
        }
    }
    
    /**
     * Expects from to be a swimlane already in the map; the removal event fires even when to had
     * no relation.
     */
    public void removeSwimlaneRelation(SymbolType from, SymbolType to) {
        settings.get(from).remove(to);
        fireSwimlaneRelationRemoved(from, to);
    }

    /**
     * Matches by symbol type ID, the way the panel refers to types.
     */
    public boolean isSwimlane(String type) {
        for (Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> entry : settings.entrySet()) {
            if(entry.getKey().getID().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each fire method builds one event and calls the matching method on every registered
     * listener, in the order EventListenerList returns them.
     */
    private void fireSwimlaneAdded(Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> setting) {
        SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this, 0, setting);
        for (SwimlaneSettingsListener l : listeners.getListeners(SwimlaneSettingsListener.class)) {
            l.swimlaneAdded(evt);
        }
    }

    private void fireSwimlaneRemoved(Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> setting) {
        SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this, 1, setting);
        for (SwimlaneSettingsListener l : listeners.getListeners(SwimlaneSettingsListener.class)) {
            l.swimlaneRemoved(evt);
        }
    }

    private void fireSwimlaneRelationAdded(SymbolType from, RelationEntry relationEntry) {
        SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this, from, relationEntry);
        for (SwimlaneSettingsListener l : listeners.getListeners(SwimlaneSettingsListener.class)) {
            l.swimlaneRelationAdded(evt);
        }
    }

    private void fireSwimlaneRelationRemoved(SymbolType from, SymbolType to) {
        SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this, from, to);
        for (SwimlaneSettingsListener l : listeners.getListeners(SwimlaneSettingsListener.class)) {
            l.swimlaneRelationRemoved(evt);
        }
    }


}
