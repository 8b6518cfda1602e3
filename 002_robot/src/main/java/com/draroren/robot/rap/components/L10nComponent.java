/*
 * Declares an interface whose implementers provide a single no-argument resetLocale method.
 */
package com.draroren.robot.rap.components;

public interface L10nComponent {
    public void resetLocale();
}
