package com.draroren.robot.rap.components;

/**
 * The {@link LanguageButton} in the macOS style.
 */
public class LanguageButtonMac extends LanguageButton {

    public LanguageButtonMac() {
        // A client property of the macOS look and feel; other looks and feels ignore it.
        putClientProperty("JButton.buttonType", "textured");
    }
}
