/*
 * Ties a whole component, here a toolbar's name, to display properties. A NameBinding sets the
 * name when it is created, listens on the properties through a Handler that calls update on any
 * property change, and updates again on each context change. Release detaches the listener and
 * clears its references, so later updates do nothing.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;

import javax.swing.JToolBar;

/**
 * Bindings of whole components to display properties.
 */
public final class Bindings {

    private Bindings() {
    }

    /**
     * Keeps the toolbar's name (shown as the title of a floating toolbar) equal to the display
     * name (mnemonic markers removed).
     */
    public static Binding bindNameAndVisibility(JToolBar bar, DisplayProperties p, ConfigurationContext context) {
        return new NameBinding(bar, p);
    }

    /**
     * Removes mnemonic markers: '&' before a character keeps only that character, '&&' gives one
     * '&', and a trailing '&' stays; for example "A&&B" gives "A&B" and "&File" gives "File". Null
     * gives null.
     */
    static String stripMnemonic(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c != '&') {
                    sb.append(c);
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static class NameBinding implements Binding {
        private JToolBar bar;
        private DisplayProperties p;
        private Handler handler;

        NameBinding(JToolBar bar, DisplayProperties p) {
            this.bar = bar;
            this.p = p;
            if (p != null) {
                handler = new Handler(this, p);
                p.addPropertyChangeListener(handler);
            }
            update();
        }

        void update() {
            if (bar != null && p != null) {
                bar.setName(stripMnemonic(p.getDisplayName()));
            }
        }

        public void release() {
            if (p != null) {
                p.removePropertyChangeListener(handler);
            }
            // Clearing the fields makes update a no-op for any event still delivered.
            bar = null;
            p = null;
        }

        public void setContext(ConfigurationContext context) {
            update();
        }
    }

    private static class Handler extends WeakPropertyChangeListener {
        Handler(NameBinding owner, Object source) {
            super(owner, source);
        }

        protected void propertyChanged(Object owner, Object source, PropertyChangeEvent evt) {
            ((NameBinding)owner).update();
        }
    }
}
