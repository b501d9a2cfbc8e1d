/*
 * Watches the OSGi registry for Sidebar services and mirrors them into the application's main
 * window. Each one is installed as it appears and uninstalled by ID when it goes away. The tracker
 * callbacks run on whichever thread changes the registry. The window work is pushed onto the Swing
 * event thread, and the callback waits for it to finish.
 */
package se.pelrabex.extender.services;

import galvovan.Application;
import galvovan.gui.MainFrame;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.ui.Sidebar;

public class SidebarListener implements BundleActivator {

    private SidebarTracker st;
    
    private class SidebarTracker extends ServiceTracker
    {
        public SidebarTracker(BundleContext context)
        {
            super(context, Sidebar.class.getName(), null);
        }

        /**
         * invokeAndWait cannot be called from the event thread itself, so such a call is rejected
         * up front. If no main frame exists yet, the sidebar is still tracked but never installed.
         */
        @Override
        public Object addingService(ServiceReference reference)
        {
            if (SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("Adding service on EDT: " + reference.toString());
            }
            Sidebar sidebar = (Sidebar) context.getService(reference);    
            try {
                SwingUtilities.invokeAndWait(() -> {
                    MainFrame mainFrame = Application.getMainFrame();
                    if (mainFrame != null) {
                        mainFrame.installSidebar(sidebar);
                    }
                });
            } catch (InterruptedException | InvocationTargetException ex) {
                Logger.getLogger(SidebarListener.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            // Returning the sidebar makes the tracker keep it and hand it back to removedService
            // later.
            return sidebar;
        }

        @Override
        public void removedService(ServiceReference reference, Object service)
        {
            if (SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("Removing service on EDT: " + service);
            }
            try {
                SwingUtilities.invokeAndWait(() -> {
                    MainFrame mainFrame = Application.getMainFrame();
                    if (mainFrame != null) {
                        mainFrame.uninstallSidebar(((Sidebar) service).getID());
                    }
                });
            } catch (InterruptedException | InvocationTargetException ex) {
                Logger.getLogger(SidebarListener.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
    
    @Override
    public void start(BundleContext context) throws Exception {
        
        // open also picks up Sidebar services that were registered before this bundle started.
        st = new SidebarTracker(context);
        st.open();
        
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        
        // close runs removedService for every sidebar still tracked, so all of them leave the
        // window when the bundle stops.
        st.close();
        
    }

}
