package com.ixsavio.mail.base.config;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, per config param, the listeners to tell when the param's value changes. Listeners of one
 * param run in the order they registered.
 */
public class PropertyListenerManager<P> {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyListenerManager.class);

    public interface PropertyChangeListener {
        void updateProperty();
    }

    /**
     * CopyOnWriteArrayList lets notifyListeners iterate while another thread registers; a listener
     * added during a notification is not called by that pass.
     */
    private final ConcurrentMap<P, List<PropertyChangeListener>> listeners = new ConcurrentHashMap<P, List<PropertyChangeListener>>();

    public void registerPropertyChangeListener(P param, PropertyChangeListener listener) {
        List<PropertyChangeListener> paramListeners = listeners.get(param);
        if (paramListeners == null) {
            // putIfAbsent and then a fresh get make two racing registrations for a new param add
            // to the same list, so neither listener is lost.
            listeners.putIfAbsent(param, new CopyOnWriteArrayList<PropertyChangeListener>());
            paramListeners = listeners.get(param);
        }
        paramListeners.add(listener);
    }

    /**
     * A listener that fails is logged and does not keep the later ones from running.
     */
    protected void notifyListeners(P param) {
        List<PropertyChangeListener> paramListeners = listeners.get(param);
        if (paramListeners == null) {
            return;
        }
        for (PropertyChangeListener listener : paramListeners) {
            try {
                listener.updateProperty();
            } catch (RuntimeException e) {
                LOG.error("Error while updating the property " + param, e);
            }
        }
    }
}
