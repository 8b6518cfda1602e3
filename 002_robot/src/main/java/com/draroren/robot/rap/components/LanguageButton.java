package com.draroren.robot.rap.components;

import com.draroren.robot.rap.Tools;
import com.draroren.robot.rap.resources.ResourceManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button that shows the current language and, when pressed, a menu of the languages the
 * agent's messages are available in. Choosing one fires an action event with the command
 * "locale"; {@link #getSelectedLocale()} then returns the chosen locale.
 */
public class LanguageButton extends JButton {

    private Locale selectedLocale;

    public LanguageButton() {
        // Starts on the agent's current locale, shown by the language's name in its own language.
        selectedLocale = Tools.getInstance().getLocale();
        setText(selectedLocale.getDisplayLanguage(selectedLocale));
    }

    /**
     * Returns the locales that have a message bundle; the base bundle is English.
     */
    static List<Locale> getAvailableLocales() {
        List<Locale> l = new ArrayList<>();
        l.add(Locale.ENGLISH);
        // English always comes first; another language is listed only when its bundle lies beside
        // ResourceManager, e.g. "AgentMessages_de.properties".
        for (String lang : Locale.getISOLanguages()) {
            if (ResourceManager.class.getResource("AgentMessages_" + lang + ".properties") != null) {
                l.add(new Locale(lang));
            }
        }
        return l;
    }

    private void showMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (final Locale loc : getAvailableLocales()) {
            JMenuItem item = new JMenuItem(loc.getDisplayLanguage(loc));
            item.addActionListener(e -> select(loc));
            menu.add(item);
        }
        // The menu opens directly below the button.
        menu.show(this, 0, getHeight());
    }

    /**
     * Selects a locale and notifies the listeners with the "locale" command.
     */
    void select(Locale loc) {
        selectedLocale = loc;
        setText(loc.getDisplayLanguage(loc));
        // The "locale" command is what lets this event pass the override below to the listeners.
        fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "locale"));
    }

    /**
     * A press of the button opens the menu; only a chosen language reaches the listeners.
     */
    @Override
    protected void fireActionPerformed(ActionEvent event) {
        // A plain press carries the button's own command, so it opens the menu and is not passed
        // on.
        if ("locale".equals(event.getActionCommand())) {
            super.fireActionPerformed(event);
        } else {
            showMenu();
        }
    }

    public Locale getSelectedLocale() {
        return selectedLocale;
    }
}
