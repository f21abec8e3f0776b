/*
 * Builds the settings cards of the main screen in code and appends them to contentContainer: an
 * account card, the updater card, an appearance and sync card, and a security and backup card.
 * Small view factories (hero pills, mini stats, quick-action tiles, filter chips) return styled
 * views for the caller to place. Buttons hand off to AppDialogs, SyveroIdAuthManager and
 * CloudSyncEngine, passing this activity as the Refreshable and ShellRebuilder callback. Restore
 * is a two-step flow: the restore button opens a content picker with request code 901, and
 * onActivityResult copies the picked file into the cache, restores it through dbHelper and
 * rebuilds the shell. Both fields must be set before any append method runs or any button is
 * tapped.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Implements both AppDialogs callbacks so the sheets and dialogs it opens can call back into this
 * activity.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {

    /**
     * Database helper shared by the account sheet, the sync modal, backup and restore; it is used
     * without null checks.
     */
    private LocalAccountingDb dbHelper;
    /**
     * Parent layout that the append methods add cards to, in the order they are called.
     */
    private LinearLayout contentContainer;

    /**
     * Appends three cards in a fixed order: account, updater, then appearance and sync. The
     * current theme and language preferences are baked into the button labels when they are built,
     * so the labels change only when these cards are built again.
     */
    private void appendAppearanceAndCloudCards() {
        // The subtitle shows the stored email, or "ID: " plus the subject when the email is empty.
        // I18n.tr here takes four label variants, while I18n.t elsewhere takes two.
        LinearLayout accCard = UiKit.card(this,
            I18n.tr(this,
                "حساب کاربری وزین‌آیدی: " + SyveroIdAuthManager.getDisplayName(this),
                "Syvero ID Account: " + SyveroIdAuthManager.getDisplayName(this),
                "حساب Syvero ID: " + SyveroIdAuthManager.getDisplayName(this),
                "Аккаунт Syvero ID: " + SyveroIdAuthManager.getDisplayName(this)),
            (SyveroIdAuthManager.getEmail(this).isEmpty() ? "ID: " + SyveroIdAuthManager.getSubject(this) : SyveroIdAuthManager.getEmail(this)) + "  ·  auth.example");
        Button btnAccDetails = UiKit.outlineButton(this, I18n.tr(this,
            "مشاهده حساب کاربری / خروج از حساب",
            "Account Details / Sign Out",
            "تفاصيل الحساب / تسجيل الخروج",
            "Профиль аккаунта / Выйти"), Color.parseColor("#10B981"));
        btnAccDetails.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The activity is passed twice, as the Activity and as the callback that the
                // profile sheet may use to refresh or rebuild.
                SyveroIdAuthManager.showAccountProfileSheet(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        accCard.addView(btnAccDetails);
        contentContainer.addView(accCard);
        // Inserted between the account card and the appearance card, so it appears in that
        // position on screen.
        contentContainer.addView(AppUpdateManager.buildSettingsUpdaterCard(this));

        LinearLayout appearanceCard = UiKit.card(this,
                I18n.tr(this, "پوسته گرافیکی، زبان و همگام‌سازی ابری",
                        "Theme, Language & Cloud Sync",
                        "المظهر واللغة والمزامنة",
                        "Тема, язык и облачная синхронизация"),
                I18n.tr(this,
                        "پیش‌فرض سیستم با قابلیت انتخاب دستی + اتصال به سرور S17",
                        "System-default adaptive UI + sync.example sync",
                        "الوضع الافتراضي للنظام + مزامنة السحابة",
                        "Системные настройки по умолчанию + синхронизация"));

        LinearLayout rowBtns = new LinearLayout(this);
        rowBtns.setOrientation(LinearLayout.HORIZONTAL);

        Button btnTheme = UiKit.outlineButton(this, I18n.t(this,
                "تم برنامه (" + UiKit.getThemePref(this) + ")",
                "Theme (" + UiKit.getThemePref(this) + ")"), UiKit.primaryAccent(this));
        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showThemePickerSheet(MainActivity.this, MainActivity.this); }
        });

        Button btnLang = UiKit.outlineButton(this, I18n.t(this,
                "زبان (" + I18n.getSavedLanguagePref(this) + ")",
                "Lang (" + I18n.getSavedLanguagePref(this) + ")"), UiKit.secondaryAccent(this));
        btnLang.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showLanguagePickerSheet(MainActivity.this, MainActivity.this); }
        });

        // A single LayoutParams object is shared by both buttons. Width 0 with weight 1 gives each
        // button half of the row's width, with 3dp side margins.
        LinearLayout.LayoutParams lpBt = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpBt.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), UiKit.dp(this, 6));
        rowBtns.addView(btnTheme, lpBt);
        rowBtns.addView(btnLang, lpBt);
        appearanceCard.addView(rowBtns);

        Button btnSync = UiKit.primaryButton(this, I18n.t(this,
                "☁ همگام‌سازی ابری موبایل و دسکتاپ ویندوز (S17)",
                "☁ Sync Mobile & Windows Desktop (sync.example)"), Color.parseColor("#2563EB"));
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The sync modal receives dbHelper and this activity so it can read the database
                // and ask the screen to refresh afterwards.
                CloudSyncEngine.showCrossDeviceSyncModal(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        appearanceCard.addView(btnSync);
        contentContainer.addView(appearanceCard);
    }

    /**
     * Appends one card holding a full-width PIN button above a row with the backup and restore
     * buttons.
     */
    private void appendSecurityAndBackupCard() {
        LinearLayout securityCard = UiKit.card(this,
                I18n.t(this, "امنیت، پشتیبان‌گیری و بازیابی دیتابیس",
                        "Security, Backup & Restore"),
                I18n.t(this, "پشتیبان کامل از تمام شرکت‌ها و کیف‌پول‌های شخصی شما",
                        "Full encrypted-ready SQLite backup of all personal & company ledgers"));

        // The PIN button's title switches on whether UiKit.getPin returns an empty string, so the
        // same button either sets a new PIN or manages the existing one.
        String pinBtnTitle = UiKit.getPin(this).isEmpty() ?
                I18n.t(this, "تنظیم قفل امنیتی PIN", "Set Security PIN Lock") :
                I18n.t(this, "مدیریت / حذف قفل PIN", "Manage PIN Lock");
        Button btnPinSetup = UiKit.outlineButton(this, pinBtnTitle, Color.parseColor("#8B5CF6"));
        LinearLayout.LayoutParams lpPin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top and bottom margins separate the PIN button from the card header and from the backup
        // row below it.
        lpPin.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 6));
        btnPinSetup.setLayoutParams(lpPin);
        btnPinSetup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppDialogs.showPinSetupDialog(MainActivity.this, MainActivity.this); }
        });
        securityCard.addView(btnPinSetup);

        LinearLayout rowBkp = new LinearLayout(this);
        rowBkp.setOrientation(LinearLayout.HORIZONTAL);

        Button btnBackup = UiKit.primaryButton(this, I18n.t(this, "تهیه فایل پشتیبان", "Create Backup"), UiKit.primaryAccent(this));
        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Creates the backup file and passes it straight to PdfReportEngine.shareFile.
                    // Any exception from either step is shown as a long toast with its message.
                    File backupFile = dbHelper.createDatabaseBackupFile();
                    PdfReportEngine.shareFile(MainActivity.this, backupFile, "Syvero Accounting Backup");
                } catch (Exception e) { android.widget.Toast.makeText(MainActivity.this, e.getMessage(), android.widget.Toast.LENGTH_LONG).show(); }
            }
        });

        Button btnRestore = UiKit.outlineButton(this, I18n.t(this, "بازیابی پشتیبان", "Restore Backup"), Color.parseColor("#F59E0B"));
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "Select .vazinbak"), 901);
            }
        });

        // Same equal-weight split as the theme and language row, but with no bottom margin.
        LinearLayout.LayoutParams lpBkp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpBkp.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), 0);
        rowBkp.addView(btnBackup, lpBkp);
        rowBkp.addView(btnRestore, lpBkp);
        securityCard.addView(rowBkp);
        contentContainer.addView(securityCard);
    }

    /**
     * Returns a single-line pill with white semi-bold text on a translucent white fill, framed by
     * a 1px border of a more opaque white. The caller sets its layout params.
     */
    private TextView heroPillTag(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setSingleLine(true);
        tv.setTypeface(UiKit.semiBold(this));
        tv.setTextSize(10.2f);
        tv.setTextColor(Color.WHITE);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.argb(46, 255, 255, 255));
        bg.setCornerRadius(UiKit.dp(this, 16));
        bg.setStroke(1, Color.argb(75, 255, 255, 255));
        tv.setBackground(bg);
        tv.setPadding(UiKit.dp(this, 10), UiKit.dp(this, 4), UiKit.dp(this, 10), UiKit.dp(this, 4));
        return tv;
    }

    /**
     * Returns a vertical box with a small single-line label over a bold value. valueColor goes
     * through Color.parseColor, which throws IllegalArgumentException on a string it cannot parse.
     * The value is ellipsized at the end; the label is not.
     */
    private LinearLayout heroMiniStat(String label, String value, String valueColor) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.argb(38, 255, 255, 255));
        bg.setCornerRadius(UiKit.dp(this, 14));
        bg.setStroke(1, Color.argb(48, 255, 255, 255));
        box.setBackground(bg);
        box.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 9), UiKit.dp(this, 12), UiKit.dp(this, 9));

        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setSingleLine(true);
        tvLabel.setTypeface(UiKit.regular(this));
        tvLabel.setTextSize(10.2f);
        tvLabel.setTextColor(Color.parseColor("#CBD5E1"));
        box.addView(tvLabel);

        TextView tvVal = new TextView(this);
        tvVal.setText(value);
        tvVal.setSingleLine(true);
        tvVal.setEllipsize(android.text.TextUtils.TruncateAt.END);
        tvVal.setTypeface(UiKit.bold(this));
        tvVal.setTextSize(12.2f);
        tvVal.setTextColor(Color.parseColor(valueColor));
        tvVal.setPadding(0, UiKit.dp(this, 2), 0, 0);
        box.addView(tvVal);
        return box;
    }

    /**
     * Returns a tile with an icon over a one-line title. Width 0 with weight 1 means tiles added
     * to the same horizontal row share its width equally. The listener goes on the whole tile, so
     * a tap anywhere in it fires the action.
     */
    private LinearLayout quickActionTile(int iconRes, int accentColor, String title, View.OnClickListener listener) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(UiKit.cardDrawable(this, 16));
        tile.setPadding(UiKit.dp(this, 6), UiKit.dp(this, 11), UiKit.dp(this, 6), UiKit.dp(this, 10));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(UiKit.dp(this, 3), UiKit.dp(this, 2), UiKit.dp(this, 3), UiKit.dp(this, 2));
        tile.setLayoutParams(lp);

        // The icon is drawn by UiKit.iconSquircle with the accent color; 38 is the size argument
        // passed to it.
        tile.addView(UiKit.iconSquircle(this, iconRes, accentColor, 38));

        TextView tvLabel = new TextView(this);
        tvLabel.setText(title);
        tvLabel.setSingleLine(true);
        tvLabel.setEllipsize(android.text.TextUtils.TruncateAt.END);
        tvLabel.setGravity(Gravity.CENTER);
        tvLabel.setTypeface(UiKit.semiBold(this));
        tvLabel.setTextSize(10.6f);
        tvLabel.setTextColor(UiKit.textPrimary(this));
        tvLabel.setPadding(0, UiKit.dp(this, 6), 0, 0);
        tile.addView(tvLabel);

        tile.setOnClickListener(listener);
        return tile;
    }

    /**
     * Returns a rounded chip styled by the selected flag. When selected, it has bold white text on
     * the primary accent with no border. Otherwise it has medium-weight secondary text on the
     * subtle background with a 1px border. No click listener is set; the caller attaches one.
     */
    private TextView filterChip(String text, boolean selected) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setSingleLine(true);
        chip.setTypeface(selected ? UiKit.bold(this) : UiKit.medium(this));
        chip.setTextSize(11f);
        int primary = UiKit.primaryAccent(this);
        chip.setTextColor(selected ? Color.WHITE : UiKit.textSecondary(this));

        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(selected ? primary : UiKit.bgSubtle(this));
        bg.setCornerRadius(UiKit.dp(this, 18));
        if (!selected) bg.setStroke(1, UiKit.borderSubtle(this));
        chip.setBackground(bg);
        chip.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 6), UiKit.dp(this, 12), UiKit.dp(this, 6));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(UiKit.dp(this, 3), 0, UiKit.dp(this, 3), 0);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * Handles only the restore picker result. Any other request code falls through after the super
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Proceeds only for request 901 with RESULT_OK and a non-null data URI, so a cancelled
        // picker does nothing.
        if (requestCode == 901 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Uri uri = data.getData();
                // Uses a fixed file name, so each restore overwrites the temp file left by the
                // previous one.
                File tempFile = new File(getCacheDir(), "restore_temp.vazinbak");

                // Copy the picked backup into the cache before restoring it
                java.io.InputStream inputStream = getContentResolver().openInputStream(uri);
                java.io.FileOutputStream outputStream = new java.io.FileOutputStream(tempFile);
                // Copies in 8192-byte chunks until read stops returning a positive count.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.close();
                inputStream.close();

                // Called only after both streams are closed, so the temp file is fully written
                // when the restore reads it.
                dbHelper.restoreDatabaseFromBackup(tempFile);
                android.widget.Toast.makeText(this, I18n.t(this,
                        "پشتیبان با موفقیت بازیابی شد.", "Backup restored successfully."),
                        android.widget.Toast.LENGTH_LONG).show();
                // Rebuilds the whole shell so every card and list reflects the restored database.
                buildMainAppShell();
            } catch (Exception e) {
                // Any failure in the copy or the restore shows the exception message after a
                // localized prefix, and skips the shell rebuild.
                android.widget.Toast.makeText(this, I18n.t(this,
                        "خطا در بازیابی: ", "Restore failed: ") + e.getMessage(),
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }
}
