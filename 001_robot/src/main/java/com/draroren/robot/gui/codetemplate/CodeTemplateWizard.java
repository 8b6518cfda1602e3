package com.draroren.robot.gui.codetemplate;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.TPlanMenu;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.editor.FilteredPopupMenu;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.util.Utils;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** A wizard for maintaining code templates in the currently used scripting
 * languages.
 * <p>
 * The wizard is the place where new code templates can be added to an already
 * existing set of code templates. It also reads the existing code templates 
 * in an internal file and a user-modifiable external file.
 */
public class CodeTemplateWizard extends AbstractAction {
    
    /** Singleton.
     */
    private static CodeTemplateWizard instance;
    private static FilteredCodeTemplateMenu filteredMenuInstance;
    
    /** The prefix of properties named after specific categories and containing 
     * the code template keys
     */
    final static String LIST_PREFIX = "templates.";

    final static String CATEGORIES = "categories";
    final static String CATEGORY_PREFIX = "category.";
    
    final static URL INTERNAL_TEMPLATE_URL = CodeTemplateWizard.class.getResource("CodeTemplates.properties");

    /**
     * The file in the user's home directory is read after the internal one.
     */
    final static File EXTERNAL_TEMPLATE_URL = new File(System.getProperty("user.home") + File.separator + "RobotCodeTemplates.properties");
    
    final static Icon icon = ApplicationSupport.getImageIcon("codetemplate16.gif");

    /** Code template menu for individual test script types.
     */
    final Map<Integer,JMenu> menu;
    
    /** The key-templates association for a fast access to code templates by their
     * shortcuts.
     */
    final Map<String,CodeTemplate> templates;
    
    /** The available template categories by their keys.
     */
    final Map<String,CodeTemplateCategory> categories = new LinkedHashMap<String,CodeTemplateCategory>();
    
    /** The list of all available templates for specified category (key category, value list of templates).
     */
    final Map<String, List<CodeTemplate>> items = new HashMap<String, List<CodeTemplate>>();

    /**
     * Receives templates whose categories are all unknown. It is registered first in categories.
     */
    final CodeTemplateCategory defaultCategory;
    
    /** The template editing dialog.
     */
    private SoftReference<CodeTemplateDialog> editor;

    /** The editor that is currently the owner of this menu.
     */
    static WeakReference<EditorPnl> currentOwner;
    
    /** The offset in the current editor where the template should be inserted.
     */
    static int currentOffset;

    /**
     * Null when no editor was recorded yet or it was garbage-collected.
     */
    static EditorPnl getCurrentOwner() {
        return currentOwner == null ? null : currentOwner.get();
    }
    /** Creates a new instance and initializes both menu and templates
     * from an internal and external file.
     */
    private CodeTemplateWizard() {
        menu = new HashMap<Integer,JMenu>();
        templates = new HashMap<String,CodeTemplate>();
        defaultCategory = new CodeTemplateCategory("99", "Custom", INTERNAL_TEMPLATE_URL);
        if (defaultCategory != null)
            categories.put(defaultCategory.key, defaultCategory);
        putValue(AbstractAction.NAME, "Edit Code Templates..."); 
        // The internal file is loaded first and the external one second, so later loads replace
        // templates by shortcut and categories by key. A failure reading the external file is
        // printed and the internal templates are kept.
        load(INTERNAL_TEMPLATE_URL);
        try {
            if (EXTERNAL_TEMPLATE_URL.canRead()) {
                // Load the custom templates
                load(EXTERNAL_TEMPLATE_URL.toURI().toURL());
            }
        } catch (Exception ex) {
            System.err.println("Failed to read the external code template file of " + EXTERNAL_TEMPLATE_URL.getAbsolutePath() + "!");
            ex.printStackTrace();
        }
    }

    public static CodeTemplateWizard getInstance() {
        // Created lazily on the first call.
        if (instance == null)
            instance = new CodeTemplateWizard();
        return instance;
    }
    
    /** Cleans all menus so that they get re-created the next time getCodeTemplateMenu()
     * is called.
     */
    public void resetMenus() {
        // Also empties the templates map. The cached filtered menu is dropped, so it is rebuilt
        // from templates on the next request.
        menu.clear();
        templates.clear();
        filteredMenuInstance = null;
    }

    /** Returns the code template menu for the scripting language type of the given editor.
     */
    public JMenu getCodeTemplateMenu(int offset, EditorPnl owner) {
        // Owner and offset are kept statically for later reads, for example through
        // getCurrentOwner in FilteredCodeTemplateMenu.display.
        currentOwner = new WeakReference<EditorPnl>(owner);
        currentOffset = offset;

        // Menus are built once and cached per script type until resetMenus empties the map.
        if (menu.isEmpty()) {
            // items is keyed by category description, not by key. A template in several known
            // categories is listed in each one. A template with no known category goes into the
            // default category. Deleted templates are skipped.
            items.clear();
            // The menu items are not mapped to categories yet, so the retrieving
            // of templates for the given category required multiple iterations
            for (CodeTemplate t : templates.values()) {
                if (t.deleted)
                    continue;
                boolean hasValidCategory = false;
                for (String cat : t.categories) {
                    CodeTemplateCategory ctc = categories.get(cat);
                    if (ctc == null) {
                        if (defaultCategory == null) {
                            System.err.println("Template '" + t.shortcut + "' has invalid category of '" + cat + "'!");
                        }
                    } else {
                        String catName = ctc.desc;
                        hasValidCategory = true;
                        List<CodeTemplate> categoryList = items.get(catName);
                        if (categoryList == null) {
                            categoryList = new ArrayList<CodeTemplate>();
                            items.put(catName, categoryList);
                        }
                        categoryList.add(t);
                    }
                }
                if (!hasValidCategory && defaultCategory != null) {
                    // If no category has been recognized, add the template to default category
                    String catName = defaultCategory.desc;
                    List<CodeTemplate> categoryList = items.get(catName);
                    if (categoryList == null) {
                        categoryList = new ArrayList<CodeTemplate>();
                        items.put(catName, categoryList);
                    }
                    categoryList.add(t);
                }
            }
            for (List<CodeTemplate> l : items.values()) {
                Collections.sort(l);
            }
            int cnt = 0;
            // Generate separate menus for all supported scripting languages
            for (int scriptType : TestScriptInterpretFactory.getInstance().getSupportedInterpretTypes()) {
                JMenu m = new TPlanMenu("Insert a code template");
                m.setIcon(icon);
                menu.put(scriptType, m);
                // First, list the menu structure
                List<String> catCodes = new ArrayList<String>();
                // Custom categories that are going to be listed at the end of the menu
                List<String> customCats = new ArrayList<String>();
                // Internal categories other than the default keep their insertion order. Custom
                // categories and the default are sorted by key and come after them.
                for (String ctg : categories.keySet()) {
                    CodeTemplateCategory ctc = categories.get(ctg);
                    if (ctc.isInternal() && !ctc.equals(defaultCategory))
                        catCodes.add(ctg);
                    else
                        customCats.add(ctg);
                }
                Collections.sort(customCats);

                // First generate menu items for internal categories and then
                // for custom ones
                boolean addSeparator = false;
                // A separator follows each group that produced at least one submenu.
                for (List<String> catList : new List[] { catCodes, customCats }) {
                    addSeparator = false;
                    for (String catCode : catList) {
                        CodeTemplateCategory ctc = categories.get(catCode);
                        String catName = ctc.toString();
                        if (items.containsKey(catName)) {
                            JMenu cat = new TPlanMenu();
                            cnt = 0;
                            for (CodeTemplate ct : items.get(catName)) {
                                // Only templates with code for this script type are added, each as
                                // a copy for that type. A category with none is left out. A
                                // category with 3 such templates is labelled "Name (3)".
                                if (ct.code.containsKey(scriptType)) {
                                    JMenuItem item = new CodeTemplateMenuItem(ct.getCopy(scriptType));
                                    cat.add(item);
                                    cnt++;
                                }
                            }
                            if (cnt > 0) {
                                cat.setText(catName + " (" + cnt + ")");
                                m.add(cat);
                                addSeparator = true;
                            }
                        }
                    }
                    if (addSeparator)
                        m.addSeparator();
                }

                // The last entry opens the template editor through actionPerformed.
                JMenuItem item = new JMenuItem(this);
                m.add(item);
            }
        }
        // A null owner selects the menu for type 1. A type with no built menu yields null.
        return menu.get(owner == null ? 1 : owner.getTestScript().getType());
    }

    /** Returns a popped list menu that allows to search for the code template.
     */
    public FilteredPopupMenu getFilteredCodeTemplateMenu(int offset, EditorPnl owner) {
        currentOwner = new WeakReference<EditorPnl>(owner);
        currentOffset = offset;
        // Built once from the templates present at that moment. Later changes are picked up only
        // after resetMenus.
        if (filteredMenuInstance == null)
            filteredMenuInstance = new FilteredCodeTemplateMenu(MainFrame.getInstance(), Dialog.ModalityType.MODELESS, templates);
        return filteredMenuInstance;
    }
    
    /** Returns a popped menu that lists all templates for given category
     * and takes an additional argument defining a filter that can be applied.
     * Specifying null value for templateFilter makes the function list all
     * templates available in given category. Specifying an empty list will make
     * the menu list no templates as matching.
     * @param owner the owner of the dialog.
     * @param modalityType the modality of the dialog (Dialog.ModalityType.MODELESS 
     * or Dialog.ModalityType.MODAL)
     * @param scriptType the script type used for the compilation of the code of
     * all proposed CodeTemplate instances
     * @param category the unique category key.
     * @param valueType indicates what are the expected outputs of templates.
     * Only templates providing the given value type will be listed. Set this
     * parameter to a negative value to list all templates.
     * @param templateFilter the list of template shortcuts that should be used
     * for filtering the list.
     * @param l a PropertyChangeListener that should receive the PROPERTY_CHANGE_ITEM_SELECTED
     * notifications.
     */
    public FilteredPopupMenu getFilteredCategoryMenu(Window owner, Dialog.ModalityType modalityType, String category, 
                                                     int scriptType, int valueType, String[] templateFilter,
                                                     PropertyChangeListener l) {
        CodeTemplateCategory cat = categories.get(category);
        if (cat == null)
            throw new IllegalArgumentException("Invalid template group!");

        List<String> ls = new ArrayList<String>();
        List<String> filter = templateFilter == null ? null : Arrays.asList(templateFilter);
        for (CodeTemplate t : templates.values()) {
            if (!t.standalone && t.code.containsKey(scriptType)) {
                // Filter by template name
                boolean ok;
                // A non-null templateFilter replaces the valueType check: listed shortcuts pass
                // whatever their value type. An empty array lets nothing through.
                if (filter == null)
                    ok = valueType < 0 ||  t.isOfValueType(valueType);
                else 
                    ok = filter.contains(t.shortcut);
                
                if (!ok) 
                    continue;
                
                if (category.equals(t.categoryName))
                    ls.add(t.shortcut);
                else if (t.categories != null) {
                    for (String c : t.categories) {
                        if (category.equals(c)) {
                            ls.add(t.shortcut);
                            break;
                        }
                    }
                }
            }
        }
        // A new tree menu is built on every call. setScriptType is needed because selection events
        // read the field and the constructor leaves it unset.
        CodeTemplateTreeMenu fm = new CodeTemplateTreeMenu(owner, modalityType, scriptType, valueType, ls, templates, l);
        fm.setScriptType(scriptType);
        return fm;
    }
    
    /** Loads the template definitions specified in given file and updates both
     * templates and menus respectively.
     */
    void load(URL source) {
        Properties props = new Properties();
        try {
            props.load(source.openStream());
            if (props.containsKey(CATEGORIES)) {
                String p = props.get(CATEGORIES).toString();
                if (p != null && !p.trim().isEmpty()) {
                    // Names are separated by ';' or ',' and are not trimmed, so surrounding spaces
                    // become part of the key. A category is registered only if "category.<key>"
                    // gives its description.
                    String[] tls = p.split("[;,]");
                    for (String cat : tls) {
                        String key = CATEGORY_PREFIX + cat;
                        if (props.containsKey(key)) {
                            categories.put(cat, new CodeTemplateCategory(cat, props.getProperty(key), source));
                        }
                    }
                }
            }
            // Load and parse the templates associated to particular categories
            for (String category : categories.keySet()) {
                String key = LIST_PREFIX + category;
                if (props.containsKey(key)) {
                    String p = props.get(key).toString();
                    if (p != null && !p.trim().isEmpty()) {
                        // Get the individual template names
                        String[] tls = p.split("[;,]");
                        for (String tl : tls) {
                            try {
                                // A definition whose construction throws is skipped, and the rest
                                // still load.
                                CodeTemplate t = new CodeTemplate(props, tl, category, source);
                                templates.put(t.shortcut, t);
                            } catch (Exception e) {
                                // Invalid template definitions are skipped
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // An unreadable source stops parsing of that source and leaves earlier loaded data in
            // place.
            ex.printStackTrace();
        }
    }
    
    /** Invoked when the user wants to edit the templates.
     */
    public void actionPerformed(ActionEvent e) {
        // The SoftReference keeps the dialog for reuse until memory runs low, after which a new
        // one is built. A reused dialog is reset before it is shown.
        CodeTemplateDialog ed = editor == null ? null : editor.get();
        if (ed == null) {
            ed = new CodeTemplateDialog();
            ed.pack();
            Utils.centerOnScreen(ed);
            // Retain the dialog in the memory so when the menu is invoked again it will display again.
            editor = new SoftReference<CodeTemplateDialog>(ed);
        } else {
            // Reset the dialog content
            ed.reset(null);
        }
        ed.setVisible(true);
    }

}
