/*
 * Produces a context configured for one locale by copying the current configuration and changing
 * only the locale and the layout direction.
 */
package com.selrelio.justvideodownload.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleContextHelper {

  /**
   * Returns a context whose configuration carries the given locale and its layout direction, so
   * right-to-left languages mirror the layout. The given context itself is left unchanged.
   */
  public static Context wrap(Context context, Locale locale) {
    // Copying keeps all other settings, such as density and orientation, and leaves the
    // configuration of the passed context untouched.
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(locale);
    configuration.setLayoutDirection(locale);
    return context.createConfigurationContext(configuration);
  }
}
