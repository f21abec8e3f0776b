/*
 * Builds the personal settings screen by appending views to contentContainer: one card of buttons,
 * then an update card, then a security and backup card, in that order. Each button opens a dialog
 * from AppDialogs or CloudSyncEngine. The activity is passed both as the context and as the
 * Refreshable or ShellRebuilder callback, so a dialog can redraw the screen after a change.
 * contentContainer must be set before rendering.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/*
 * The personal settings tab builds a card with buttons for the personal currency, the theme,
 * the app language, the FX calculator and cloud sync, then adds the update card and the
 * security and backup card.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {
    /**
     * Read inside the sync click listener, so the helper passed is whatever this field holds at
     * click time, not at render time.
     */
    private LocalAccountingDb dbHelper;

    /**
     * Rendering only adds children and never removes any, so calling the tab twice without
     * clearing this container first would stack duplicate cards.
     */
    private LinearLayout contentContainer;

    private void renderPersonalSettingsTab() {
        LinearLayout card = UiKit.card(this, I18n.tr(this, "تنظیمات ارز، ظاهر و زبان", "Currency, Theme & Language", "إعدادات العملة والمظهر واللغة", "Валюта, тема и язык"), I18n.tr(this, "شخصی‌سازی کامل تجربه کاربری با حفظ پیش‌فرض سیستم", "System-default adaptive preferences with manual overrides", "تخصيص كامل", "Гибкие персональные настройки"));

        // All four language arguments are built before I18n.tr runs, so the currency lookup
        // happens four times per render. The label is fixed until the tab is rendered again.
        Button btnCurrency = UiKit.primaryButton(this, I18n.tr(this, "ارز پیش‌فرض شخصی و نرخ تبدیل (" + I18n.getPersonalBaseCurrency(this) + ")", "Personal Default Currency & FX (" + I18n.getPersonalBaseCurrency(this) + ")", "العملة الافتراضية الشخصية (" + I18n.getPersonalBaseCurrency(this) + ")", "Базовая валюта (" + I18n.getPersonalBaseCurrency(this) + ")"), Color.parseColor("#3B82F6"));
        btnCurrency.setOnClickListener(new View.OnClickListener() {
            // MainActivity.this is passed twice: once as the Activity, once as the callback
            // interface.
            @Override public void onClick(View v) { AppDialogs.showPersonalCurrencySettingsModal(MainActivity.this, MainActivity.this); }
        });
        card.addView(btnCurrency);

        Button btnTheme = UiKit.outlineButton(this, I18n.tr(this, "انتخاب تم گرافیکی (فعلی: " + UiKit.getThemePref(this) + ")", "Appearance Theme (Current: " + UiKit.getThemePref(this) + ")", "سمة المظهر (" + UiKit.getThemePref(this) + ")", "Тема оформления (" + UiKit.getThemePref(this) + ")"), UiKit.primaryAccent(this));
        // One LayoutParams object is shared by the theme, language, FX and sync buttons, so
        // changing its margins moves all four. The currency button keeps the params primaryButton
        // gave it.
        LinearLayout.LayoutParams pTheme = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pTheme.setMargins(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 4));
        btnTheme.setLayoutParams(pTheme);
        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showThemePickerSheet(MainActivity.this, MainActivity.this); }
        });
        card.addView(btnTheme);

        Button btnLang = UiKit.outlineButton(this, I18n.tr(this, "انتخاب زبان برنامه (فعلی: " + I18n.getSavedLanguagePref(this) + ")", "App Language (Current: " + I18n.getSavedLanguagePref(this) + ")", "لغة التطبيق (" + I18n.getSavedLanguagePref(this) + ")", "Язык приложения (" + I18n.getSavedLanguagePref(this) + ")"), UiKit.secondaryAccent(this));
        btnLang.setLayoutParams(pTheme);
        btnLang.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showLanguagePickerSheet(MainActivity.this, MainActivity.this); }
        });
        card.addView(btnLang);

        Button btnFxCalc = UiKit.outlineButton(this, I18n.tr(this, "ماشین‌حساب تبدیل آنی ۱۴ ارز و طلا", "Instant 14-Asset FX Calculator", "حاسبة تحويل العملات الفورية", "Калькулятор конвертации 14 валют"), Color.parseColor("#F59E0B"));
        btnFxCalc.setLayoutParams(pTheme);
        btnFxCalc.setOnClickListener(new View.OnClickListener() {
            // Unlike the other dialogs, this one gets no refresh callback.
            @Override public void onClick(View v) { AppDialogs.showFxCalculatorModal(MainActivity.this); }
        });
        card.addView(btnFxCalc);

        Button btnSync = UiKit.primaryButton(this, I18n.tr(this, "☁ همگام‌سازی ابری با نسخه نیتیو دسکتاپ ویندوز", "☁ Sync with Windows Desktop & Cloud", "☁ المزامنة مع نسخة ويندوز والسحابة", "☁ Синхронизация с версией для Windows"), Color.parseColor("#2563EB"));
        btnSync.setLayoutParams(pTheme);
        btnSync.setOnClickListener(new View.OnClickListener() {
            // Gets the database helper as well as the activity and the refresh callback.
            @Override public void onClick(View v) { CloudSyncEngine.showCrossDeviceSyncModal(MainActivity.this, dbHelper, MainActivity.this); }
        });
        card.addView(btnSync);

        contentContainer.addView(card);

        contentContainer.addView(AppUpdateManager.buildSettingsUpdaterCard(this));

        appendSecurityAndBackupCard();
    }
}
