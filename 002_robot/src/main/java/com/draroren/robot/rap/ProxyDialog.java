/*
 * Shows a modal dialog for editing the agent's proxy settings, which live as string values in the
 * parameter map held by `RAP3Client`. `init` sets the localized texts, loads the current values
 * through `populate`, builds the grid layout and buttons, and then sizes the window.
 * `itemStateChanged` keeps the fields enabled or disabled to match the two checkboxes. OK writes
 * every field back into the map as a string, sets the `ok` flag and closes the dialog, while
 * Cancel closes it and leaves the map untouched. Because the dialog is modal, a caller can read
 * `isOk` once the dialog closes.
 */
package com.draroren.robot.rap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProxyDialog extends JDialog implements ActionListener, ItemListener, RAP3Constants {

    private final JCheckBox chbProxy = new JCheckBox();
    private final JLabel lblAddress = new JLabel();
    private final JLabel lblType = new JLabel();
    private final JTextField txtAddress = new JTextField();
    private final JComboBox cmbType = new JComboBox();
    private final JCheckBox chbAuth = new JCheckBox();
    private final JLabel lblUser = new JLabel();
    private final JLabel lblPassword = new JLabel();
    private final JTextField txtUser = new JTextField();
    private final JPasswordField txtPassword = new JPasswordField();
    /**
     * Only the OK path sets this to true, so it stays false after Cancel or after the window is
     * closed.
     */
    private boolean ok = false;
    
    /**
     * `toString` gives the localized label that the combo box shows, while the map stores
     * `name()`, so the stored value does not depend on the language in use.
     */
    private enum ProxyType { 
        HTTP, SOCKS;
        public String toString() {
            Tools t = Tools.getInstance();
            return HTTP.equals(this) ? t.getString("cfg.proxyHTTP") : t.getString("cfg.proxySocks");
        }
    };
    
    public ProxyDialog(JFrame owner) {
        // Passing true makes the dialog modal, so showing it blocks the caller until `dispose`
        // runs.
        super(owner, true);
        init();
    }
    
    private void populate() {
        ParameterMap t = RAP3Client.getInstance().getParameters();
        String s = (String)t.get("rap.agent.proxy.enable");
        // A missing key leaves the box unchecked, and any text other than "true" (in any letter
        // case) also gives false.
        boolean b = s == null ? false : Boolean.parseBoolean(s);
        chbProxy.setSelected(b);
        
        txtAddress.setText((String)t.get("rap.agent.proxy.address"));
        ProxyType type = ProxyType.HTTP;
        try {
            // Upper-casing lets a stored "socks" map to SOCKS. A missing key throws a
            // NullPointerException and an unknown name throws an IllegalArgumentException; both
            // are swallowed, so the type stays HTTP.
            type = ProxyType.valueOf(((String)t.get("rap.agent.proxy.type")).toUpperCase());
        } catch (Exception e) {}
        // This selection works because the model holds these same enum constants.
        cmbType.setSelectedItem(type);
                
        s = (String)t.get("rap.agent.proxy.authenticate");
        b = s == null ? false : Boolean.parseBoolean(s);
        chbAuth.setSelected(b);
        
        txtUser.setText((String)t.get("rap.agent.proxy.user"));
        txtPassword.setText((String)t.get("rap.agent.proxy.password"));
    }
    
    private void init() {
        Tools t = Tools.getInstance();
        setTitle(t.getString("update.proxyServer"));
        chbProxy.setText(t.getString("options.update.useProxy"));
        lblAddress.setText(t.getString("options.update.proxyAddress"));
        lblType.setText(t.getString("type"));
        DefaultComboBoxModel m = new DefaultComboBoxModel(ProxyType.values());
        cmbType.setModel(m);
        chbAuth.setText(t.getString("update.proxyEnableAuth"));
        lblUser.setText(t.getString("user"));
        lblPassword.setText(t.getString("password"));
        // The listeners are added after `populate`, so setting the checkboxes here fires nothing;
        // the enabled state is applied once, by the explicit call further down.
        populate();
        chbAuth.addItemListener(this);
        chbProxy.addItemListener(this);

        {
            JPanel pnl = new JPanel(new GridBagLayout());
            pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),t.getString("options.update.proxySettings")));
            // `y` is the current grid row and each `y++` starts a new one. The two checkboxes span
            // both columns, and each label/field pair uses column 0 and column 1.
            int y = 0;
            pnl.add(chbProxy,new GridBagConstraints(0,y,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
            y++;
            pnl.add(lblAddress,new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
            pnl.add(txtAddress,new GridBagConstraints(1,y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
            y++;
            pnl.add(lblType,new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
            pnl.add(cmbType,new GridBagConstraints(1,y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
            y++;
            pnl.add(chbAuth,new GridBagConstraints(0,y,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
            y++;
            pnl.add(lblUser,new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
            pnl.add(txtUser,new GridBagConstraints(1,y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
            
            y++;
            pnl.add(lblPassword,new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
            pnl.add(txtPassword,new GridBagConstraints(1,y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
            
            JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton btn = new JButton(t.getString("agent.ok"));
            btn.setIcon(t.getIcon("ok15.png"));
            btn.setActionCommand("ok");
            btn.addActionListener(this);
            south.add(btn);
            // Pressing Enter in the dialog triggers OK.
            getRootPane().setDefaultButton(btn);
            btn = new JButton(t.getString("btnCancel"));
            btn.setIcon(t.getIcon("cancel16.png"));
            btn.setActionCommand("cancel");
            btn.addActionListener(this);
            south.add(btn);
            
            JPanel content = new JPanel(new BorderLayout());
            content.add(pnl,BorderLayout.CENTER);
            content.add(south,BorderLayout.SOUTH);
            setContentPane(content);
            // A null event is fine here because the method never reads its argument.
            itemStateChanged(null);
            pack();
        }
        // The packed size is widened to at least 420 pixels: a packed width of 350 becomes 420,
        // and a width of 500 stays as it is.
        Dimension d = getSize();
        d.width = Math.max(d.width, 420);
        setSize(d);
        setLocationRelativeTo(getParent());
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if ("cancel".equalsIgnoreCase(e.getActionCommand())) {
            dispose();
        } else if ("ok".equalsIgnoreCase(e.getActionCommand())) {
            ParameterMap m = RAP3Client.getInstance().getParameters();
            // Booleans are stored as "true" or "false", the same form that `populate` reads back
            // with `parseBoolean`.
            m.put("rap.agent.proxy.enable", Boolean.toString(chbProxy.isSelected()));
            
            String s = txtAddress.getText();
            m.put("rap.agent.proxy.address", s == null ? "" : s);
            ProxyType t = (ProxyType)cmbType.getSelectedItem();
            // `name()` stores "HTTP" or "SOCKS", which `populate` turns back into the constant
            // with `valueOf`.
            m.put("rap.agent.proxy.type", t == null ? ProxyType.HTTP.name() : t.name());
            
            m.put("rap.agent.proxy.authenticate", Boolean.toString(chbAuth.isSelected()));
            
            s = txtUser.getText();
            m.put("rap.agent.proxy.user", s == null ? "" : s);
            s = new String(txtPassword.getPassword());
            m.put("rap.agent.proxy.password", s == null ? "" : s);
            ok = true;
            dispose();
        }
    }
    
    public boolean isOk() {
        return ok;
    }
    
    @Override
    public void itemStateChanged(ItemEvent e) {
        // The address, type and auth checkbox depend only on the proxy box. The user and password
        // fields need both boxes checked, so unchecking the proxy box also disables them, even
        // when auth stays checked.
        boolean enabled = chbProxy.isSelected();
        boolean auth = chbAuth.isSelected();
        lblAddress.setEnabled(enabled);
        lblType.setEnabled(enabled);
        cmbType.setEnabled(enabled);
        txtAddress.setEnabled(enabled);
        chbAuth.setEnabled(enabled);
        lblUser.setEnabled(enabled && auth);
        lblPassword.setEnabled(enabled && auth);
        txtUser.setEnabled(enabled && auth);
        txtPassword.setEnabled(enabled && auth);
    }

}
