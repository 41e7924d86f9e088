/*
 * Stores the user's chosen UI language in app-private SharedPreferences, applies it as the
 * AppCompat application locale, and resolves string resources in that language. normalizeLanguage
 * accepts only eight two-letter codes, and languageTag maps each one to a regional tag.
 * storedLanguage is the shared read path. applyStoredLocale applies the stored language, and
 * getString and getQuantityString build a localized context from it, so native strings follow the
 * stored choice whatever locale the activity currently has. setLanguage saves the choice
 * synchronously, answers JavaScript, and only then switches the locale on the UI thread.
 */
package de.brivavio.trainingsschiessen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "AppLocale")
public class AppLocalePlugin extends Plugin {
  private static final String PREFS_NAME = "schiesssport_manager_app_locale_v1";
  private static final String KEY_LANGUAGE = "language";
  private static final String DEFAULT_LANGUAGE = "de";

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Trims and lowercases with Locale.ROOT, so " EN " becomes "en"; null or any code outside the
   * list yields "", which callers treat as unsupported.
   */
  private static String normalizeLanguage(String value) {
    String language = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    switch (language) {
      case "de":
      case "en":
      case "fr":
      case "es":
      case "nl":
      case "pt":
      case "el":
      case "ru":
        return language;
      default:
        return "";
    }
  }

  /**
   * The default branch sends any unrecognized input, including "", to de-DE, the same language as
   * DEFAULT_LANGUAGE.
   */
  private static String languageTag(String language) {
    switch (language) {
      case "en": return "en-GB";
      case "fr": return "fr-FR";
      case "es": return "es-ES";
      case "nl": return "nl-NL";
      case "pt": return "pt-PT";
      case "el": return "el-GR";
      case "ru": return "ru-RU";
      case "de":
      default: return "de-DE";
    }
  }

  /**
   * A stored value that fails normalization is overwritten with "de", so later reads and the
   * preference agree.
   */
  private static String storedLanguage(Context context) {
    String language = normalizeLanguage(prefs(context).getString(KEY_LANGUAGE, DEFAULT_LANGUAGE));
    if (language.isEmpty()) {
      language = DEFAULT_LANGUAGE;
      prefs(context).edit().putString(KEY_LANGUAGE, language).apply();
    }
    return language;
  }

  /**
   * Only the first locale is compared. An empty list means no app locale is set, so it never
   * counts as current and the tag gets applied.
   */
  private static boolean isCurrentLanguageTag(String tag) {
    LocaleListCompat current = AppCompatDelegate.getApplicationLocales();
    if (current.isEmpty()) return false;
    Locale locale = current.get(0);
    return locale != null && tag.equalsIgnoreCase(locale.toLanguageTag());
  }

  /**
   * Returns whether a locale update was issued; an equal tag is skipped to avoid a redundant
   * update.
   */
  private static boolean applyLanguageTag(String tag) {
    if (isCurrentLanguageTag(tag)) return false;
    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
    return true;
  }

  public static void applyStoredLocale(Context context) {
    applyLanguageTag(languageTag(storedLanguage(context)));
  }

  @PluginMethod
  public void setLanguage(PluginCall call) {
    String language = normalizeLanguage(call.getString("language", ""));
    if (language.isEmpty()) {
      call.reject("M_APP_LOCALE_UNSUPPORTED");
      return;
    }

    SharedPreferences store = prefs(getContext());
    // commit() rather than apply() so a failed write can be rejected before any result is sent.
    if (!store.edit().putString(KEY_LANGUAGE, language).commit()) {
      call.reject("M_APP_LOCALE_NOT_STORED");
      return;
    }

    String tag = languageTag(language);
    boolean alreadyActive = isCurrentLanguageTag(tag);
    JSObject result = new JSObject();
    result.put("language", language);
    result.put("languageTag", tag);
    result.put("changed", !alreadyActive);
    // The call is resolved before the locale switch, so JavaScript gets its reply before the new
    // locale takes effect.
    call.resolve(result);

    // Without an activity the language is only saved; it takes effect the next time
    // applyStoredLocale runs.
    if (!alreadyActive && getActivity() != null) {
      getActivity().runOnUiThread(() -> applyLanguageTag(tag));
    }
  }

  /**
   * Copies the current configuration and overrides locales and layout direction, so a stored "el"
   * yields el-GR resources regardless of the system setting.
   */
  private static Context localizedContext(Context context) {
    Locale locale = Locale.forLanguageTag(languageTag(storedLanguage(context)));
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocales(new LocaleList(locale));
    configuration.setLocale(locale);
    configuration.setLayoutDirection(locale);
    return context.createConfigurationContext(configuration);
  }

  /**
   * Without format arguments the plain overload is used, so resource text is returned without
   * being passed through the formatter.
   */
  public static String getString(Context context, int resourceId, Object... formatArgs) {
    Resources resources = localizedContext(context).getResources();
    return formatArgs == null || formatArgs.length == 0
      ? resources.getString(resourceId)
      : resources.getString(resourceId, formatArgs);
  }

  /**
   * The quantity picks the plural form, and the arguments fill its placeholders, following the
   * same rule as getString.
   */
  public static String getQuantityString(Context context, int resourceId, int quantity, Object... formatArgs) {
    Resources resources = localizedContext(context).getResources();
    return formatArgs == null || formatArgs.length == 0
      ? resources.getQuantityString(resourceId, quantity)
      : resources.getQuantityString(resourceId, quantity, formatArgs);
  }
}
