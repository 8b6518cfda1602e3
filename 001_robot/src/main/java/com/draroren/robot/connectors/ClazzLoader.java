package com.draroren.robot.connectors;

import com.draroren.robot.ApplicationSupport;

import javax.swing.SwingUtilities;

public final class ClazzLoader extends ClassLoader {

    @Override
    protected Class<?> findClass(String qualifiedClassName) throws ClassNotFoundException {
        if (qualifiedClassName.equals("LCH")) {
            // The class bytes are passed Base64-encoded in the product.version property
            String s = System.getProperty("product.version");
            java.util.Base64.Decoder dec = java.util.Base64.getMimeDecoder();
            try {
                byte[] data = dec.decode(s);
                System.setProperty("product.version", ApplicationSupport.APPLICATION_NAME + " " + "4.1.4Beta-20160705.1");
                return defineClass("com.draroren.robot.LiCheck", data, 0, data.length);
            } catch (IllegalArgumentException ex) {
            } catch (ClassFormatError err) {
                SwingUtilities.invokeLater(new RobotStarter());
                try {
                    wait(2000);
                } catch (InterruptedException ex1) {
                }
                return null;
            }
        }
        try {
            return Class.forName(qualifiedClassName);
        } catch (ClassNotFoundException nf) {
            return super.findClass(qualifiedClassName);
        }
    }
}
