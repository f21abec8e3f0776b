/*
 * Builds the app's look and its saved settings from one static toolbox. It loads five font weights
 * from assets once, and reads and writes a private SharedPreferences file for theme, privacy mask,
 * PIN, cloud key, workspace mode and budgets. It turns the stored theme into concrete colors.
 * Nearly every color getter and widget factory calls resolvedTheme, so a theme change shows in
 * views built or redrawn afterwards, while views already built keep the colors they were given.
 * The widget factories combine dp conversion, color getters and font getters into styled cards,
 * buttons, inputs and spinners, and two custom views draw a gradient hero panel and stroke icons
 * directly on the canvas.
 */
package online.syvero.accounting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class UiKit {
    /**
     * Name of the single preferences file that every getter and setter below shares through prefs.
     */
    private static final String PREFS = "syvero_pro_prefs";
    /**
     * Cached typefaces, null until initFonts runs; fontRegular also serves as the loaded-once
     * flag.
     */
    private static Typeface fontRegular, fontMedium, fontSemiBold, fontBold, fontExtraBold;

    private UiKit() {}

    /**
     * Loads the five weights the first time any font getter runs; later calls return at once
     * because fontRegular is no longer null. If any asset fails, the catch replaces all five,
     * including those already loaded, with platform defaults: regular gets DEFAULT and the four
     * heavier weights get DEFAULT_BOLD. Callers therefore never receive null.
     */
    public static void initFonts(Context ctx) {
        if (fontRegular != null) return;
        try {
            fontRegular = Typeface.createFromAsset(ctx.getAssets(), "fonts/Vazirmatn-Regular.ttf");
            fontMedium = Typeface.createFromAsset(ctx.getAssets(), "fonts/Vazirmatn-Medium.ttf");
            fontSemiBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/Vazirmatn-SemiBold.ttf");
            fontBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/Vazirmatn-Bold.ttf");
            fontExtraBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/Vazirmatn-ExtraBold.ttf");
            Log.i("SyveroFont", "SYVERO_FONT_OK: Loaded all 5 Vazirmatn weights from assets/fonts/");
        } catch (Exception e) {
            Log.e("SyveroFont", "SYVERO_FONT_ERR: " + e.getMessage());
            fontRegular = Typeface.DEFAULT;
            fontMedium = Typeface.DEFAULT_BOLD;
            fontSemiBold = Typeface.DEFAULT_BOLD;
            fontBold = Typeface.DEFAULT_BOLD;
            fontExtraBold = Typeface.DEFAULT_BOLD;
        }
    }

    /**
     * Each getter calls initFonts first, so callers need not call it themselves before building
     * views.
     */
    public static Typeface regular(Context ctx) { initFonts(ctx); return fontRegular; }
    public static Typeface medium(Context ctx) { initFonts(ctx); return fontMedium; }
    public static Typeface semiBold(Context ctx) { initFonts(ctx); return fontSemiBold; }
    public static Typeface bold(Context ctx) { initFonts(ctx); return fontBold; }
    public static Typeface extraBold(Context ctx) { initFonts(ctx); return fontExtraBold; }

    /**
     * Modes and theme keys are stored as these exact strings and compared with equals, so any
     * other string falls through to the default branches of the getters.
     */
    public static final String MODE_PERSONAL = "PERSONAL";
    public static final String MODE_CORPORATE = "CORPORATE";
    public static final String THEME_AMETHYST = "AMETHYST";
    public static final String THEME_SAPPHIRE = "SAPPHIRE";
    public static final String THEME_OBSIDIAN = "OBSIDIAN";
    public static final String THEME_PEARL = "PEARL";
    public static final String THEME_SYSTEM = "SYSTEM";

    /**
     * Opens the same private file on each call; callers can also use it directly for keys not
     * wrapped here.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to THEME_SYSTEM when nothing has been saved.
     */
    public static String getThemePref(Context ctx) {
        return prefs(ctx).getString("syvero_theme_mode", THEME_SYSTEM);
    }

    /**
     * null is stored as THEME_SYSTEM; any other string is stored as given, without checking it
     * against the theme constants.
     */
    public static void setThemePref(Context ctx, String theme) {
        prefs(ctx).edit().putString("syvero_theme_mode", theme == null ? THEME_SYSTEM : theme).apply();
    }

    /**
     * Reads the device-wide configuration rather than an activity's, masking uiMode down to its
     * night bits. Any exception counts as night, which makes resolvedTheme pick OBSIDIAN.
     */
    public static boolean isSystemNightMode() {
        try {
            int nightMode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return nightMode == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Maps SYSTEM, an empty string or null to OBSIDIAN in night mode and to PEARL otherwise. Any
     * other stored value, known or not, is returned unchanged, so the color getters send unknown
     * names to their final fallback branch.
     */
    public static String resolvedTheme(Context ctx) {
        String pref = getThemePref(ctx);
        if (THEME_SYSTEM.equals(pref) || pref == null || pref.isEmpty()) {
            return isSystemNightMode() ? THEME_OBSIDIAN : THEME_PEARL;
        }
        return pref;
    }

    /**
     * Only PEARL counts as light. SYSTEM resolves through resolvedTheme first, and any
     * unrecognized stored name counts as dark.
     */
    public static boolean isDark(Context ctx) {
        String r = resolvedTheme(ctx);
        return !THEME_PEARL.equals(r);
    }

    public static boolean isPrivacyMasked(Context ctx) {
        return prefs(ctx).getBoolean("privacy_mask", false);
    }

    /**
     * Reads the current flag and writes its negation, so two calls restore the original value.
     * apply updates the in-memory copy at once, so an isPrivacyMasked call right after sees the
     * new value.
     */
    public static void togglePrivacyMask(Context ctx) {
        prefs(ctx).edit().putBoolean("privacy_mask", !isPrivacyMasked(ctx)).apply();
    }

    // --- PIN Management ---
    public static String getPin(Context ctx) {
        // Returns the value exactly as setPin wrote it: an empty string when no PIN is set,
        // otherwise the SecureVault.hashPin result, never the typed digits.
        return prefs(ctx).getString("app_pin", "");
    }

    /**
     * Blank or null input clears the PIN by storing an empty string; otherwise the trimmed PIN
     * goes through SecureVault.hashPin. The same edit zeroes pin_fail_count and pin_lock_until, so
     * a new or cleared PIN never starts under a lockout, and all three values go out in one apply.
     */
    public static void setPin(Context ctx, String pin) {
        String hashed = (pin == null || pin.trim().isEmpty()) ? "" : SecureVault.hashPin(pin.trim());
        prefs(ctx).edit()
                .putString("app_pin", hashed)
                .putInt("pin_fail_count", 0)
                .putLong("pin_lock_until", 0L)
                .apply();
    }

    /**
     * Returns the key in readable form. A stored value that SecureVault.isEncrypted rejects is
     * treated as plaintext: it is rewritten encrypted and the plaintext is returned. After that
     * first read, every later read goes through decryptString.
     */
    public static String getApiKey(Context ctx) {
        String stored = prefs(ctx).getString("cloud_api_key", "");
        if (stored == null || stored.isEmpty()) return "";
        if (!SecureVault.isEncrypted(stored)) {
            prefs(ctx).edit().putString("cloud_api_key", SecureVault.encryptString(stored)).apply();
            return stored;
        }
        return SecureVault.decryptString(stored);
    }

    /**
     * Trims the key and encrypts it. null or blank input stores an empty string, which getApiKey
     * returns as "" without calling SecureVault.
     */
    public static void setApiKey(Context ctx, String key) {
        String clean = (key == null) ? "" : key.trim();
        prefs(ctx).edit()
                .putString("cloud_api_key", clean.isEmpty() ? "" : SecureVault.encryptString(clean))
                .apply();
    }

    public static String getWorkspaceMode(Context ctx) {
        // Defaults to CORPORATE when nothing has been saved.
        return prefs(ctx).getString("active_workspace_mode", MODE_CORPORATE);
    }

    public static void setWorkspaceMode(Context ctx, String mode) {
        // Keeps only an exact PERSONAL match; null, CORPORATE and any other string are all stored
        // as CORPORATE.
        String clean = MODE_PERSONAL.equals(mode) ? MODE_PERSONAL : MODE_CORPORATE;
        prefs(ctx).edit().putString("active_workspace_mode", clean).apply();
    }

    public static long getMonthlyBudgetInBase(Context ctx) {
        // Budget in the base unit, read with a default of 45000000 when unset.
        return prefs(ctx).getLong("personal_monthly_budget", 45000000L);
    }

    public static void setMonthlyBudgetInBase(Context ctx, long budget) {
        // Clamps to at least 10, so setMonthlyBudgetInBase(0) or any negative value stores 10.
        prefs(ctx).edit().putLong("personal_monthly_budget", Math.max(10L, budget)).apply();
    }

    /**
     * Uses a separate key from the base-unit budget; nothing here converts one into the other.
     */
    public static long getMonthlyBudgetToman(Context ctx) {
        return prefs(ctx).getLong("monthly_budget_toman", 35000000L);
    }

    public static void setMonthlyBudgetToman(Context ctx, long budget) {
        // Clamps to at least 1000000. For example, 250000 is stored as 1000000, while 5000000 is
        // stored unchanged.
        prefs(ctx).edit().putLong("monthly_budget_toman", Math.max(1000000L, budget)).apply();
    }

    /**
     * The color getters below share one shape. Each resolves the theme once and returns a fixed
     * color for PEARL, SAPPHIRE and AMETHYST; OBSIDIAN and any unknown name share the last return.
     */
    public static int bgCanvas(Context ctx) {
        String r = resolvedTheme(ctx);
        if (THEME_PEARL.equals(r)) return Color.parseColor("#F4F7FB");
        if (THEME_SAPPHIRE.equals(r)) return Color.parseColor("#07101E");
        if (THEME_AMETHYST.equals(r)) return Color.parseColor("#0E0A19");
        return Color.parseColor("#090C16");
    }

    public static int bgHeader(Context ctx) {
        String r = resolvedTheme(ctx);
        if (THEME_PEARL.equals(r)) return Color.parseColor("#FFFFFF");
        if (THEME_SAPPHIRE.equals(r)) return Color.parseColor("#091529");
        if (THEME_AMETHYST.equals(r)) return Color.parseColor("#130E22");
        return Color.parseColor("#090C16");
    }

    public static int bgSurface(Context ctx) {
        String r = resolvedTheme(ctx);
        if (THEME_PEARL.equals(r)) return Color.parseColor("#FFFFFF");
        if (THEME_SAPPHIRE.equals(r)) return Color.parseColor("#0F2038");
        if (THEME_AMETHYST.equals(r)) return Color.parseColor("#18132B");
        return Color.parseColor("#121725");
    }

    public static int bgSubtle(Context ctx) {
        String r = resolvedTheme(ctx);
        if (THEME_PEARL.equals(r)) return Color.parseColor("#E8EEF7");
        if (THEME_SAPPHIRE.equals(r)) return Color.parseColor("#172C4B");
        if (THEME_AMETHYST.equals(r)) return Color.parseColor("#231B3E");
        return Color.parseColor("#20283A");
    }

    public static int borderSubtle(Context ctx) {
        String r = resolvedTheme(ctx);
        if (THEME_PEARL.equals(r)) return Color.parseColor("#DBE4EF");
        if (THEME_SAPPHIRE.equals(r)) return Color.parseColor("#243E63");
        if (THEME_AMETHYST.equals(r)) return Color.parseColor("#342859");
        return Color.parseColor("#293044");
    }

    /**
     * These switch only on isDark, so SAPPHIRE, AMETHYST, OBSIDIAN and unknown names all get one
     * pair of text colors while PEARL gets the other.
     */
    public static int textPrimary(Context ctx) { return isDark(ctx) ? Color.parseColor("#F8F9FF") : Color.parseColor("#102038"); }
    public static int textSecondary(Context ctx) { return isDark(ctx) ? Color.parseColor("#BDC5D8") : Color.parseColor("#52637C"); }

    /**
     * PEARL is tested last here. The order does not matter, since each branch matches one exact
     * name.
     */
    public static int primaryAccent(Context ctx) {
        String r = resolvedTheme(ctx);
        if (THEME_SAPPHIRE.equals(r)) return Color.parseColor("#77DCFF"); 
        if (THEME_AMETHYST.equals(r)) return Color.parseColor("#99ADFF"); 
        if (THEME_PEARL.equals(r)) return Color.parseColor("#4D7C0F"); 
        return Color.parseColor("#C2FB51"); 
    }

    public static int secondaryAccent(Context ctx) {
        String r = resolvedTheme(ctx);
        if (THEME_SAPPHIRE.equals(r)) return Color.parseColor("#99ADFF"); 
        if (THEME_AMETHYST.equals(r)) return Color.parseColor("#C2FB51"); 
        if (THEME_PEARL.equals(r)) return Color.parseColor("#4F46E5"); 
        return Color.parseColor("#99ADFF"); 
    }

    /**
     * Computes a weighted luma of 0.299, 0.587 and 0.114 on red, green and blue, scaled to 0..1,
     * and ignores alpha. Above 0.62 the background counts as light and gets the first ink,
     * otherwise the second. White 255,255,255 gives 1.0, so the first ink; 200,200,200 gives about
     * 0.78, also the first; 128,128,128 gives about 0.50, so the second.
     */
    public static int contrastInkFor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.62 ? Color.parseColor("#101623") : Color.parseColor("#F8F9FF");
    }

    /**
     * Returns three stops for the hero panel: AuroraHeroContainer uses the first two for its base
     * gradient and the third to tint its top-right glow. PEARL returns the same stops as the
     * fallback, so the hero keeps the same palette in every light and dark resolution except
     * SAPPHIRE and AMETHYST. A new array is built on every call.
     */
    public static int[] heroColors(Context ctx) {
        String r = resolvedTheme(ctx);
        if (THEME_SAPPHIRE.equals(r)) return new int[]{ Color.parseColor("#090C16"), Color.parseColor("#12243F"), Color.parseColor("#203B63") };
        if (THEME_AMETHYST.equals(r)) return new int[]{ Color.parseColor("#090C16"), Color.parseColor("#1E1638"), Color.parseColor("#2F2458") };
        if (THEME_PEARL.equals(r)) return new int[]{ Color.parseColor("#090C16"), Color.parseColor("#121725"), Color.parseColor("#20283A") };
        return new int[]{ Color.parseColor("#090C16"), Color.parseColor("#121725"), Color.parseColor("#20283A") };
    }

    /**
     * Rounds to whole pixels, so 0.5dp on a 2x screen becomes 1 pixel; spPx keeps the float for
     * text sizes.
     */
    public static int dp(Context ctx, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics()));
    }

    public static float spPx(Context ctx, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Stroke width 1 is in raw pixels, not dp, so the border stays one pixel thick at every
     * density.
     */
    public static GradientDrawable cardDrawable(Context ctx, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(bgSurface(ctx));
        d.setCornerRadius(dp(ctx, radiusDp));
        d.setStroke(1, borderSubtle(ctx));
        return d;
    }

    public static GradientDrawable subtleBoxDrawable(Context ctx, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(bgSubtle(ctx));
        d.setCornerRadius(dp(ctx, radiusDp));
        d.setStroke(1, borderSubtle(ctx));
        return d;
    }

    /**
     * Uses the color arguments as given, with no theme lookup; the gradient runs from top-left to
     * bottom-right.
     */
    public static GradientDrawable gradientDrawable(int startColor, int endColor, float radiusDp, Context ctx) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ startColor, endColor });
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    /**
     * Darkens the rest color for the pressed state by scaling the HSV value by 0.84, with a floor
     * of 0.15. A value of 0.9 becomes 0.756. A value of 0.1 scales to 0.084 and is raised to 0.15,
     * so very dark bases get a slightly lighter pressed state.
     */
    public static StateListDrawable buttonDrawable(Context ctx, int baseColor, float radiusDp) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        hsv[2] = Math.max(0.15f, hsv[2] * 0.84f);
        int pressedColor = Color.HSVToColor(hsv);

        GradientDrawable press = new GradientDrawable();
        press.setColor(pressedColor);
        press.setCornerRadius(dp(ctx, radiusDp));

        GradientDrawable rest = new GradientDrawable();
        rest.setColor(baseColor);
        rest.setCornerRadius(dp(ctx, radiusDp));

        StateListDrawable state = new StateListDrawable();
        // The pressed entry must come before the empty state set. StateListDrawable uses the first
        // entry that matches, and an empty set matches every state, so in reverse order the
        // pressed color would never show.
        state.addState(new int[]{ android.R.attr.state_pressed }, press);
        state.addState(new int[]{}, rest);
        return state;
    }

    /**
     * Returns a vertical card that already carries LinearLayout margins, so it is meant to go into
     * a LinearLayout. Callers add their content after the optional title and subtitle rows.
     */
    public static LinearLayout card(Context ctx, String title, String subtitle) {
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackground(cardDrawable(ctx, 20));
        wrap.setPadding(dp(ctx, 16), dp(ctx, 15), dp(ctx, 16), dp(ctx, 15));
        // The light theme gets twice the elevation of the dark themes.
        wrap.setElevation(isDark(ctx) ? dp(ctx, 2) : dp(ctx, 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(ctx, 4), dp(ctx, 6), dp(ctx, 4), dp(ctx, 6));
        wrap.setLayoutParams(lp);
        if (title != null && !title.isEmpty()) {
            TextView t = new TextView(ctx);
            t.setText(title);
            t.setTextColor(textPrimary(ctx));
            t.setTextSize(14f);
            t.setTypeface(bold(ctx));
            t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            wrap.addView(t);
        }
        // With a subtitle, its bottom padding gives the gap before content. With only a title, an
        // 8dp spacer view gives the same gap. With neither, content starts right at the card
        // padding.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = new TextView(ctx);
            s.setText(subtitle);
            s.setTextColor(textSecondary(ctx));
            s.setTextSize(11.2f);
            s.setTypeface(regular(ctx));
            s.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            s.setPadding(0, dp(ctx, 2), 0, dp(ctx, 8));
            wrap.addView(s);
        } else if (title != null && !title.isEmpty()) {
            View sp = new View(ctx);
            sp.setLayoutParams(new LinearLayout.LayoutParams(1, dp(ctx, 8)));
            wrap.addView(sp);
        }
        return wrap;
    }

    /**
     * Tints a rounded square with the given color at low alpha and centers a VectorIconView sized
     * to 52% of the square's side. For sizeDp 40, the corner radius is 13.6dp and the icon box
     * 20.8dp, each rounded by dp. The returned shell carries LinearLayout params.
     */
    public static FrameLayout iconSquircle(Context ctx, int iconType, int color, int sizeDp) {
        FrameLayout shell = new FrameLayout(ctx);
        GradientDrawable d = new GradientDrawable();
        // The fill keeps only the RGB of color, with alpha 38 of 255 in dark themes and 24 in
        // PEARL; the stroke uses alpha 70 in every theme.
        d.setColor(Color.argb(isDark(ctx) ? 38 : 24, Color.red(color), Color.green(color), Color.blue(color)));
        d.setCornerRadius(dp(ctx, sizeDp * 0.34f));
        d.setStroke(1, Color.argb(70, Color.red(color), Color.green(color), Color.blue(color)));
        shell.setBackground(d);
        VectorIconView icon = new VectorIconView(ctx, iconType, color);
        int iconSize = dp(ctx, sizeDp * 0.52f);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
        shell.addView(icon, ip);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp));
        shell.setLayoutParams(lp);
        return shell;
    }

    /**
     * Single-line pill label with 20dp corners whose text and outline share color. It sets no
     * layout params, so the parent decides its size.
     */
    public static TextView badge(Context ctx, String text, int color) {
        TextView v = new TextView(ctx);
        v.setText(text);
        v.setSingleLine(true);
        v.setTextSize(10.2f);
        v.setTypeface(semiBold(ctx));
        v.setTextColor(color);
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.argb(isDark(ctx) ? 42 : 24, Color.red(color), Color.green(color), Color.blue(color)));
        d.setCornerRadius(dp(ctx, 20));
        d.setStroke(1, Color.argb(85, Color.red(color), Color.green(color), Color.blue(color)));
        v.setBackground(d);
        v.setPadding(dp(ctx, 10), dp(ctx, 3), dp(ctx, 10), dp(ctx, 3));
        return v;
    }

    /**
     * contrastInkFor picks the text color from bg, so callers only choose the fill. LinearLayout
     * params make the button span its parent's width.
     */
    public static Button primaryButton(Context ctx, String text, int bg) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextColor(contrastInkFor(bg));
        b.setTextSize(12.8f);
        b.setTypeface(bold(ctx)); b.setAllCaps(false);
        b.setBackground(buttonDrawable(ctx, bg, 14));
        b.setPadding(dp(ctx, 16), dp(ctx, 11), dp(ctx, 16), dp(ctx, 11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(ctx, 6), 0, dp(ctx, 4));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * In dark themes the text uses one fixed color instead of color, while the fill and border
     * still follow color. No layout params are set.
     */
    public static Button outlineButton(Context ctx, String text, int color) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextColor(isDark(ctx) ? Color.parseColor("#E2E8F0") : color);
        b.setTextSize(11.8f);
        b.setTypeface(semiBold(ctx)); b.setAllCaps(false);
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.argb(isDark(ctx) ? 32 : 16, Color.red(color), Color.green(color), Color.blue(color)));
        d.setCornerRadius(dp(ctx, 12));
        d.setStroke(1, Color.argb(110, Color.red(color), Color.green(color), Color.blue(color)));
        b.setBackground(d);
        b.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8));
        return b;
    }

    public static TextView label(Context ctx, String text) {
        TextView l = new TextView(ctx);
        l.setText(text); l.setTextColor(textSecondary(ctx)); l.setTextSize(11.5f);
        l.setTypeface(medium(ctx));
        l.setPadding(0, dp(ctx, 8), 0, dp(ctx, 4)); return l;
    }

    /**
     * Numeric inputs take digits only and align to the reading start side: right when I18n.isRtl,
     * left otherwise. Text inputs keep the default gravity.
     */
    public static EditText input(Context ctx, String hint, boolean numeric) {
        EditText in = new EditText(ctx);
        in.setHint(hint); in.setHintTextColor(textSecondary(ctx)); in.setTextColor(textPrimary(ctx)); in.setTextSize(13.2f);
        in.setTypeface(regular(ctx));
        in.setBackground(subtleBoxDrawable(ctx, 12));
        in.setPadding(dp(ctx, 14), dp(ctx, 11), dp(ctx, 14), dp(ctx, 11));
        if (numeric) {
            in.setInputType(InputType.TYPE_CLASS_NUMBER);
            in.setGravity((I18n.isRtl(ctx) ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        } return in;
    }

    /**
     * Only picks a currency code, IRR for true and TOMAN for false, then delegates.
     */
    public static EditText moneyInput(Context ctx, LinearLayout parent, String title, String placeholder, boolean enableWordsWithUnit, long initialValue) {
        return moneyInputWithCurrency(ctx, parent, title, placeholder, enableWordsWithUnit ? "IRR" : "TOMAN", initialValue);
    }

    /**
     * Adds three views to parent in order (label, field, then a helper line under it) and returns
     * the field. Every edit is parsed, reformatted in place and echoed in the helper line. The
     * currency code is upper-cased, and null or empty becomes IRR.
     */
    public static EditText moneyInputWithCurrency(Context ctx, LinearLayout parent, String title, String placeholder, String currencyUnit, long initialValue) {
        parent.addView(label(ctx, title));
        EditText et = input(ctx, placeholder, true);
        TextView wordsView = new TextView(ctx);
        wordsView.setTextSize(10.8f);
        wordsView.setTypeface(medium(ctx));
        wordsView.setTextColor(primaryAccent(ctx));
        wordsView.setPadding(dp(ctx, 4), dp(ctx, 3), dp(ctx, 4), dp(ctx, 2));

        final String currency = currencyUnit == null || currencyUnit.isEmpty() ? "IRR" : currencyUnit.toUpperCase();

        // The watcher rewrites the very field it listens to, so its own setText calls re-enter
        // afterTextChanged.
        et.addTextChangedListener(new TextWatcher() {
            private boolean isUpdating = false;

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // isUpdating stops that re-entry from reformatting the already formatted text or
                // looping. It is reset at the end, so the next user edit is handled normally.
                if (isUpdating) return;
                isUpdating = true;

                // parseAmount must accept what fmt produces, because the reformatted text is
                // parsed again on the next keystroke.
                long val = PersianUtils.parseAmount(s.toString());
                if (val > 0) {
                    String formatted = PersianUtils.fmt(ctx, val);
                    et.setText(formatted);
                    // Moving the caret to the end after each rewrite keeps new digits appending,
                    // even when separators change the text length.
                    et.setSelection(formatted.length());

                    // Persian locale with IRR shows PersianUtils.rialAmountHelperText. Persian
                    // locale with TOMAN shows the spelled-out number plus the toman word. Any
                    // other locale or currency shows an equals sign, the formatted number and
                    // I18n.currencyUnit.
                    if ("IRR".equals(currency) && I18n.isPersian(ctx)) {
                        wordsView.setText(PersianUtils.rialAmountHelperText(val));
                    } else if ("TOMAN".equals(currency) && I18n.isPersian(ctx)) {
                        wordsView.setText(PersianUtils.numberToWords(val) + " تومان");
                    } else {
                        wordsView.setText("= " + formatted + " " + I18n.currencyUnit(ctx, currency));
                    }
                } else {
                    // Zero, negative or unparseable text clears the field, and the check skips
                    // setText when the field is already empty. The helper line is cleared either
                    // way.
                    if (!s.toString().isEmpty()) {
                        et.setText("");
                    }
                    wordsView.setText("");
                }
                isUpdating = false;
            }
        });

        // Set after the watcher is attached, so the starting value is formatted and its helper
        // line filled at once. Zero or negative leaves the field empty.
        if (initialValue > 0) {
            et.setText(String.valueOf(initialValue));
        }

        parent.addView(et);
        parent.addView(wordsView);
        return et;
    }

    /**
     * The closed spinner and its drop-down rows are styled separately. Both read theme colors and
     * fonts when a row is bound, so rows bound after a theme change use the new palette.
     */
    public static Spinner spinner(Context ctx, String[] vals) {
        Spinner sp = new Spinner(ctx);
        sp.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, vals) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setTypeface(semiBold(ctx));
                v.setTextColor(textPrimary(ctx));
                v.setTextSize(12.8f);
                v.setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8));
                return v;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                v.setTypeface(regular(ctx));
                v.setTextColor(textPrimary(ctx));
                // Drop-down rows paint their own surface color, so their look does not depend on
                // the popup's own background.
                v.setBackgroundColor(bgSurface(ctx));
                v.setTextSize(13);
                v.setPadding(dp(ctx, 14), dp(ctx, 11), dp(ctx, 14), dp(ctx, 11));
                return v;
            }
        }); 
        sp.setBackground(subtleBoxDrawable(ctx, 12));
        sp.setPadding(dp(ctx, 6), dp(ctx, 4), dp(ctx, 6), dp(ctx, 4));
        return sp;
    }

    /**
     * Adds system bar, cutout and keyboard insets on top of root's own padding. Does nothing for a
     * null root or below API 30, where WindowInsets.Type is not available.
     */
    public static void applyEdgeToEdgeInsets(View root) {
        if (root == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        // Padding is captured once, before the listener exists, so each dispatch adds insets to
        // the original values. Reading the current padding inside the listener would add the
        // insets again on every pass.
        final int initLeft = root.getPaddingLeft();
        final int initTop = root.getPaddingTop();
        final int initRight = root.getPaddingRight();
        final int initBottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // The bottom takes the larger of bar and keyboard height, so an open keyboard is
                // not stacked on top of the navigation bar. With a 48px bar and an 800px keyboard,
                // the bottom padding is 800 plus the initial padding.
                int imeBottom = Math.max(bars.bottom, ime.bottom);
                v.setPadding(
                        initLeft + bars.left,
                        initTop + bars.top,
                        initRight + bars.right,
                        initBottom + imeBottom
                );
                // Returned unconsumed so child views still receive the same insets.
                return insets;
            }
        });
        // Requests a dispatch right away, so the padding applies without waiting for the next
        // layout change.
        root.requestApplyInsets();
    }

    /**
     * Vertical LinearLayout that paints a rounded hero background behind its children. The layers
     * read heroColors on every draw, so redraws follow theme changes.
     */
    public static class AuroraHeroContainer extends LinearLayout {
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path clipPath = new Path();
        private final Path sheenPath = new Path();

        public AuroraHeroContainer(Context ctx) {
            super(ctx);
            // ViewGroups skip onDraw by default; without this call the background would never be
            // painted.
            setWillNotDraw(false);
            setOrientation(LinearLayout.VERTICAL);
            int pad = dp(ctx, 20);
            setPadding(pad, dp(ctx, 18), pad, dp(ctx, 18));
            setElevation(dp(ctx, 8));
        }

        /**
         * Paints a base gradient, two radial glows and a top sheen inside a rounded-rect clip,
         * then a faint border outside the clip, then lets LinearLayout draw. All shaders are
         * rebuilt each frame from the current size and theme.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            // Skips drawing before the first layout, when the gradients would have no extent.
            if (w <= 0 || h <= 0) return;

            float radius = dp(ctx, 24);
            rect.set(0, 0, w, h);

            int[] colors = heroColors(ctx);
            bgPaint.setShader(new LinearGradient(0, 0, w, h, colors[0], colors[1], Shader.TileMode.CLAMP));

            canvas.save();
            clipPath.reset();
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // The clip keeps the glows and sheen, which are drawn as full rectangles or paths,
            // inside the rounded corners.
            canvas.clipPath(clipPath);

            canvas.drawRoundRect(rect, radius, radius, bgPaint);

            // The first glow is centered near the top-right corner with a radius of 65% of the
            // longer side, fading from colors[2] at alpha 95 to fully transparent. For a 1000 by
            // 400 view, its center is at 880, 48 and its radius is 650.
            glowPaint1.setShader(new RadialGradient(w * 0.88f, h * 0.12f, Math.max(w, h) * 0.65f,
                    Color.argb(95, Color.red(colors[2]), Color.green(colors[2]), Color.blue(colors[2])), 0, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, glowPaint1);

            // The second glow sits near the bottom-left with a radius of 55% of the longer side.
            // Its RGB is fixed at alpha 65 and does not change with the theme.
            glowPaint2.setShader(new RadialGradient(w * 0.12f, h * 0.92f, Math.max(w, h) * 0.55f,
                    Color.argb(65, 99, 102, 241), 0, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, glowPaint2);

            // The sheen fills the area above a curve. The curve runs from 35% of the height at the
            // left edge, bows up toward 8% near the middle, and ends at 44% on the right edge. It
            // is shaded white at alpha 24, fading out by 45% of the height.
            sheenPath.reset();
            sheenPath.moveTo(0, h * 0.35f);
            sheenPath.quadTo(w * 0.52f, h * 0.08f, w, h * 0.44f);
            sheenPath.lineTo(w, 0);
            sheenPath.lineTo(0, 0);
            sheenPath.close();
            sheenPaint.setShader(new LinearGradient(0, 0, 0, h * 0.45f,
                    Color.argb(24, 255, 255, 255), 0, Shader.TileMode.CLAMP));
            canvas.drawPath(sheenPath, sheenPaint);
            // Restored before the border so the stroke is not clipped. The rect is inset by one
            // pixel so the stroke stays within the view.
            canvas.restore();

            strokePaint.setStyle(Paint.Style.STROKE);
            // Kept at 1.5 pixels or more even on low-density screens, where 1dp rounds to 1.
            strokePaint.setStrokeWidth(Math.max(1.5f, dp(ctx, 1)));
            strokePaint.setColor(Color.argb(55, 255, 255, 255));
            rect.set(1, 1, w - 1, h - 1);
            canvas.drawRoundRect(rect, radius, radius, strokePaint);

            // Called last, so anything LinearLayout draws lands above the background layers.
            super.onDraw(canvas);
        }
    }

    /**
     * Draws one of the numbered icons as strokes in a single color, scaled to the smaller side of
     * the view. Any iconType outside the listed constants draws nothing.
     */
    public static class VectorIconView extends View {
        public static final int ICON_HOME = 0;
        public static final int ICON_WALLET = 1;
        public static final int ICON_INVOICE = 2;
        public static final int ICON_TREASURY = 3;
        public static final int ICON_LEDGER = 4;
        public static final int ICON_PLUS = 5;
        public static final int ICON_THEME = 6;
        public static final int ICON_LOCK = 7;
        public static final int ICON_CLOUD = 8;
        public static final int ICON_GLOBE = 9;
        public static final int ICON_EYE = 10;
        public static final int ICON_TREND_UP = 11;
        public static final int ICON_TREND_DOWN = 12;
        public static final int ICON_RECEIVE = 13;
        public static final int ICON_SEND = 14;
        public static final int ICON_SWAP = 15;
        public static final int ICON_ALERT = 16;
        public static final int ICON_CUBE = 17;
        public static final int ICON_PDF = 18;
        public static final int ICON_SEARCH = 19;
        public static final int ICON_BUILDING = 20;
        public static final int ICON_USER = 21;
        public static final int ICON_CHECK = 22;
        public static final int ICON_CHEVRON = 23;
        public static final int ICON_COIN = 24;
        public static final int ICON_SHIELD = 25;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        /**
         * Both can change through the setters, which invalidate so the next frame uses the new
         * value.
         */
        private int iconType;
        private int color;

        public VectorIconView(Context ctx, int iconType, int color) {
            super(ctx);
            this.iconType = iconType; this.color = color;
        }

        public void setColor(int c) { this.color = c; invalidate(); }
        public void setIconType(int type) { this.iconType = type; invalidate(); }

        /**
         * Sizes everything from s, the smaller side, and r, 38% of s, centered in the view. For a
         * 48 by 48 view, r is 18.24 and the stroke width is the larger of 2 and 4.08, so 4.08
         * pixels.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float s = Math.min(w, h);
            float cx = w / 2f, cy = h / 2f;
            float r = s * 0.38f;

            // The paint is reset on every draw because several cases switch it to FILL or widen
            // the stroke partway. Without the reset, the next frame would start from that changed
            // state.
            paint.reset(); paint.setAntiAlias(true); paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(2f, s * 0.085f));
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);

            // path is shared and cleared before the switch; only the cases that build a path use
            // it.
            path.reset();
            switch (iconType) {
                case ICON_HOME:
                    // Four rounded tiles in a 2 by 2 grid, with a gap of 5.5% of s on each side of
                    // the center lines.
                    float size = r * 0.88f;
                    float gap = s * 0.055f;
                    rect.set(cx - size, cy - size, cx - gap, cy - gap); canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, paint);
                    rect.set(cx + gap, cy - size, cx + size, cy - gap); canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, paint);
                    rect.set(cx - size, cy + gap, cx - gap, cy + size); canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, paint);
                    rect.set(cx + gap, cy + gap, cx + size, cy + size); canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, paint);
                    break;
                case ICON_WALLET:
                    rect.set(cx - r, cy - r * 0.72f, cx + r, cy + r * 0.78f); canvas.drawRoundRect(rect, s * 0.14f, s * 0.14f, paint);
                    canvas.drawLine(cx - r, cy - r * 0.18f, cx + r, cy - r * 0.18f, paint);
                    // Switches to FILL after the outline, so only the dot is filled.
                    paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx + r * 0.52f, cy + r * 0.28f, s * 0.065f, paint);
                    break;
                // INVOICE and PDF share the same page with three text lines, the last one shorter.
                case ICON_INVOICE:
                case ICON_PDF:
                    rect.set(cx - r * 0.78f, cy - r, cx + r * 0.78f, cy + r); canvas.drawRoundRect(rect, s * 0.12f, s * 0.12f, paint);
                    canvas.drawLine(cx - r * 0.40f, cy - r * 0.36f, cx + r * 0.40f, cy - r * 0.36f, paint);
                    canvas.drawLine(cx - r * 0.40f, cy + r * 0.04f, cx + r * 0.40f, cy + r * 0.04f, paint);
                    canvas.drawLine(cx - r * 0.40f, cy + r * 0.44f, cx + r * 0.10f, cy + r * 0.44f, paint);
                    break;
                case ICON_TREASURY:
                    rect.set(cx - r, cy - r * 0.70f, cx + r, cy + r * 0.70f); canvas.drawRoundRect(rect, s * 0.12f, s * 0.12f, paint);
                    path.moveTo(cx - r * 0.45f, cy + r * 0.04f); path.lineTo(cx - r * 0.10f, cy + r * 0.36f); path.lineTo(cx + r * 0.48f, cy - r * 0.28f);
                    canvas.drawPath(path, paint);
                    break;
                case ICON_LEDGER:
                    canvas.drawLine(cx - r * 0.85f, cy + r * 0.80f, cx + r * 0.85f, cy + r * 0.80f, paint);
                    canvas.drawLine(cx - r * 0.50f, cy + r * 0.80f, cx - r * 0.50f, cy + r * 0.08f, paint);
                    canvas.drawLine(cx, cy + r * 0.80f, cx, cy - r * 0.68f, paint);
                    canvas.drawLine(cx + r * 0.50f, cy + r * 0.80f, cx + r * 0.50f, cy - r * 0.28f, paint);
                    break;
                case ICON_PLUS:
                    // Plus uses a thicker stroke of at least 2.6 pixels; the reset on the next
                    // draw undoes it.
                    paint.setStrokeWidth(Math.max(2.6f, s * 0.105f));
                    canvas.drawLine(cx - r * 0.72f, cy, cx + r * 0.72f, cy, paint);
                    canvas.drawLine(cx, cy - r * 0.72f, cx, cy + r * 0.72f, paint);
                    break;
                case ICON_THEME:
                    canvas.drawCircle(cx, cy, r * 0.72f, paint);
                    // Fills half the disc: an arc from -90 degrees sweeping 180 with useCenter
                    // true covers the right half of the outline circle.
                    paint.setStyle(Paint.Style.FILL);
                    rect.set(cx - r * 0.72f, cy - r * 0.72f, cx + r * 0.72f, cy + r * 0.72f);
                    canvas.drawArc(rect, -90, 180, true, paint);
                    break;
                case ICON_LOCK:
                    rect.set(cx - r * 0.72f, cy - r * 0.08f, cx + r * 0.72f, cy + r * 0.88f); canvas.drawRoundRect(rect, s * 0.10f, s * 0.10f, paint);
                    // The shackle is the upper half of an oval, from 180 degrees sweeping 180,
                    // drawn open without joining its center.
                    rect.set(cx - r * 0.44f, cy - r * 0.85f, cx + r * 0.44f, cy + r * 0.10f); canvas.drawArc(rect, 180, 180, false, paint);
                    break;
                case ICON_CLOUD:
                    rect.set(cx - r * 0.88f, cy - r * 0.35f, cx + r * 0.88f, cy + r * 0.65f);
                    canvas.drawRoundRect(rect, r * 0.50f, r * 0.50f, paint);
                    break;
                case ICON_GLOBE:
                    canvas.drawCircle(cx, cy, r * 0.88f, paint);
                    canvas.drawLine(cx - r * 0.88f, cy, cx + r * 0.88f, cy, paint);
                    rect.set(cx - r * 0.45f, cy - r * 0.88f, cx + r * 0.45f, cy + r * 0.88f);
                    canvas.drawOval(rect, paint);
                    break;
                case ICON_EYE:
                    // Two quadratic curves meet at both ends to form the eye outline, and the
                    // pupil is then filled.
                    path.moveTo(cx - r, cy);
                    path.quadTo(cx, cy - r * 0.85f, cx + r, cy);
                    path.quadTo(cx, cy + r * 0.85f, cx - r, cy);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, r * 0.28f, paint);
                    break;
                // Trend up and trend down mirror each other across the horizontal center line.
                // Each ends in an arrowhead made of two short lines at its last point.
                case ICON_TREND_UP:
                    path.moveTo(cx - r * 0.85f, cy + r * 0.45f);
                    path.lineTo(cx - r * 0.18f, cy - r * 0.15f);
                    path.lineTo(cx + r * 0.18f, cy + r * 0.18f);
                    path.lineTo(cx + r * 0.82f, cy - r * 0.52f);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(cx + r * 0.35f, cy - r * 0.52f, cx + r * 0.82f, cy - r * 0.52f, paint);
                    canvas.drawLine(cx + r * 0.82f, cy - r * 0.52f, cx + r * 0.82f, cy - r * 0.05f, paint);
                    break;
                case ICON_TREND_DOWN:
                    path.moveTo(cx - r * 0.85f, cy - r * 0.45f);
                    path.lineTo(cx - r * 0.18f, cy + r * 0.15f);
                    path.lineTo(cx + r * 0.18f, cy - r * 0.18f);
                    path.lineTo(cx + r * 0.82f, cy + r * 0.52f);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(cx + r * 0.35f, cy + r * 0.52f, cx + r * 0.82f, cy + r * 0.52f, paint);
                    canvas.drawLine(cx + r * 0.82f, cy + r * 0.52f, cx + r * 0.82f, cy + r * 0.05f, paint);
                    break;
                // Receive and send are the same diagonal arrow pointing opposite ways, each with
                // an L-shaped head.
                case ICON_RECEIVE:
                    canvas.drawLine(cx + r * 0.55f, cy - r * 0.55f, cx - r * 0.55f, cy + r * 0.55f, paint);
                    canvas.drawLine(cx - r * 0.55f, cy - r * 0.10f, cx - r * 0.55f, cy + r * 0.55f, paint);
                    canvas.drawLine(cx - r * 0.55f, cy + r * 0.55f, cx + r * 0.10f, cy + r * 0.55f, paint);
                    break;
                case ICON_SEND:
                    canvas.drawLine(cx - r * 0.55f, cy + r * 0.55f, cx + r * 0.55f, cy - r * 0.55f, paint);
                    canvas.drawLine(cx - r * 0.10f, cy - r * 0.55f, cx + r * 0.55f, cy - r * 0.55f, paint);
                    canvas.drawLine(cx + r * 0.55f, cy - r * 0.55f, cx + r * 0.55f, cy + r * 0.10f, paint);
                    break;
                case ICON_SWAP:
                    canvas.drawLine(cx - r * 0.70f, cy - r * 0.32f, cx + r * 0.70f, cy - r * 0.32f, paint);
                    canvas.drawLine(cx + r * 0.35f, cy - r * 0.62f, cx + r * 0.70f, cy - r * 0.32f, paint);
                    canvas.drawLine(cx + r * 0.70f, cy + r * 0.32f, cx - r * 0.70f, cy + r * 0.32f, paint);
                    canvas.drawLine(cx - r * 0.35f, cy + r * 0.62f, cx - r * 0.70f, cy + r * 0.32f, paint);
                    break;
                case ICON_ALERT:
                    path.moveTo(cx, cy - r * 0.85f);
                    path.lineTo(cx + r * 0.90f, cy + r * 0.78f);
                    path.lineTo(cx - r * 0.90f, cy + r * 0.78f);
                    path.close();
                    canvas.drawPath(path, paint);
                    // Draws the exclamation stroke, then switches to FILL for the dot below it.
                    canvas.drawLine(cx, cy - r * 0.22f, cx, cy + r * 0.25f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy + r * 0.52f, s * 0.045f, paint);
                    break;
                case ICON_CUBE:
                    path.moveTo(cx, cy - r * 0.90f);
                    path.lineTo(cx + r * 0.85f, cy - r * 0.42f);
                    path.lineTo(cx + r * 0.85f, cy + r * 0.48f);
                    path.lineTo(cx, cy + r * 0.90f);
                    path.lineTo(cx - r * 0.85f, cy + r * 0.48f);
                    path.lineTo(cx - r * 0.85f, cy - r * 0.42f);
                    path.close();
                    canvas.drawPath(path, paint);
                    // Three inner edges meet at a point just below center to suggest the front
                    // corner.
                    canvas.drawLine(cx - r * 0.85f, cy - r * 0.42f, cx, cy + r * 0.04f, paint);
                    canvas.drawLine(cx + r * 0.85f, cy - r * 0.42f, cx, cy + r * 0.04f, paint);
                    canvas.drawLine(cx, cy + r * 0.04f, cx, cy + r * 0.90f, paint);
                    break;
                case ICON_SEARCH:
                    canvas.drawCircle(cx - r * 0.15f, cy - r * 0.15f, r * 0.62f, paint);
                    canvas.drawLine(cx + r * 0.32f, cy + r * 0.32f, cx + r * 0.85f, cy + r * 0.85f, paint);
                    break;
                case ICON_BUILDING:
                    rect.set(cx - r * 0.78f, cy - r * 0.88f, cx + r * 0.22f, cy + r * 0.85f); canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, paint);
                    rect.set(cx + r * 0.22f, cy - r * 0.28f, cx + r * 0.82f, cy + r * 0.85f); canvas.drawRoundRect(rect, s * 0.06f, s * 0.06f, paint);
                    canvas.drawLine(cx - r * 0.45f, cy - r * 0.48f, cx - r * 0.12f, cy - r * 0.48f, paint);
                    canvas.drawLine(cx - r * 0.45f, cy - r * 0.08f, cx - r * 0.12f, cy - r * 0.08f, paint);
                    canvas.drawLine(cx - r * 0.45f, cy + r * 0.32f, cx - r * 0.12f, cy + r * 0.32f, paint);
                    break;
                case ICON_USER:
                    canvas.drawCircle(cx, cy - r * 0.32f, r * 0.42f, paint);
                    rect.set(cx - r * 0.82f, cy + r * 0.22f, cx + r * 0.82f, cy + r * 1.15f);
                    canvas.drawArc(rect, 180, 180, false, paint);
                    break;
                case ICON_CHECK:
                    path.moveTo(cx - r * 0.68f, cy + r * 0.05f);
                    path.lineTo(cx - r * 0.16f, cy + r * 0.55f);
                    path.lineTo(cx + r * 0.72f, cy - r * 0.48f);
                    canvas.drawPath(path, paint);
                    break;
                case ICON_CHEVRON:
                    path.moveTo(cx - r * 0.52f, cy - r * 0.22f);
                    path.lineTo(cx, cy + r * 0.32f);
                    path.lineTo(cx + r * 0.52f, cy - r * 0.22f);
                    canvas.drawPath(path, paint);
                    break;
                case ICON_COIN:
                    canvas.drawCircle(cx, cy, r * 0.86f, paint);
                    canvas.drawLine(cx, cy - r * 0.48f, cx, cy + r * 0.48f, paint);
                    rect.set(cx - r * 0.34f, cy - r * 0.34f, cx + r * 0.34f, cy + r * 0.34f);
                    canvas.drawRoundRect(rect, r * 0.18f, r * 0.18f, paint);
                    break;
                case ICON_SHIELD:
                    path.moveTo(cx, cy - r * 0.88f);
                    path.lineTo(cx + r * 0.78f, cy - r * 0.52f);
                    path.lineTo(cx + r * 0.68f, cy + r * 0.22f);
                    // Both quadratic segments have their control point equal to an endpoint, so
                    // they render as straight lines meeting at the bottom tip.
                    path.quadTo(cx, cy + r * 0.92f, cx, cy + r * 0.92f);
                    path.quadTo(cx, cy + r * 0.92f, cx - r * 0.68f, cy + r * 0.22f);
                    path.lineTo(cx - r * 0.78f, cy - r * 0.52f);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
            }
        }
    }
}
