/*
 * Looks up program texts by key in one resource bundle loaded at class initialization; an unknown
 * key throws MissingResourceException.
 */
package melvavo.utils;

import java.util.ResourceBundle;

/** Texts of the program, from the bundle melvavo/utils/messages. */
public final class I18n {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("melvavo.utils.messages");

  private I18n() {}

  public static String text(String key) {
    return BUNDLE.getString(key);
  }
}
