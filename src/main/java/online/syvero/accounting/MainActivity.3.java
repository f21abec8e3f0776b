/*
 * Builds this activity's whole interface in code, starting with a PIN lock screen. A correct PIN
 * or a successful biometric check marks the session unlocked, builds the main shell and starts a
 * background cloud check. The shell is rebuilt from scratch on every call: a header with the
 * workspace pill, sync/update, privacy and account buttons, a corporate/personal mode toggle, and
 * a scrolling content area under a floating bottom navigation bar. renderActiveWorkspaceContent
 * then fills that area. Mode changes are saved through UiKit.setWorkspaceMode and take effect only
 * by rebuilding the shell.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The activity passes itself to the workspace switcher, the sync modal and the currency settings
 * modal as both callback types, so those dialogs can call back to refresh content or rebuild the
 * shell.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {
    /**
     * buildMainAppShell reads the active organization and the organization list from this helper
     * and hands it to dialogs, so it must be set before the shell is first built.
     */
    private LocalAccountingDb dbHelper;
    /**
     * contentContainer and mainScroll are replaced with new views on every buildMainAppShell call,
     * so any code that filled or scrolled the previous instances is working on views that are no
     * longer on screen.
     */
    private LinearLayout contentContainer;
    private ScrollView mainScroll;
    /**
     * Holds the root view most recently passed to setContentView by buildMainAppShell.
     */
    private LinearLayout rootShell;
    /**
     * Only the PIN and biometric unlock paths set this to true, and nothing here sets it back to
     * false.
     */
    private boolean pinUnlockedThisSession = false;

    // ─── PIN lock screen ─────────────────────────────────────────────────

    private void renderPinLockScreen(final String expectedPin) {
        applySystemBarColors();
        boolean isRtl = I18n.isRtl(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The layout direction follows the current language, so in right-to-left languages the
        // card and its texts are mirrored.
        root.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(UiKit.bgCanvas(this));
        root.setPadding(UiKit.dp(this, 26), UiKit.dp(this, 26), UiKit.dp(this, 26), UiKit.dp(this, 26));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(UiKit.cardDrawable(this, 24));
        int cardPad = UiKit.dp(this, 26);
        card.setPadding(cardPad, cardPad, cardPad, cardPad);

        card.addView(UiKit.iconSquircle(this, 7, UiKit.primaryAccent(this), 56));

        TextView tLabel = new TextView(this);
        tLabel.setText(I18n.tr(this,
                "حسابداری وزین — قفل امنیتی",
                "Syvero Accounting — Security Lock",
                "قفل الأمان — وزين",
                "Защитный вход Syvero"));
        tLabel.setTypeface(UiKit.extraBold(this));
        tLabel.setTextSize(16);
        tLabel.setTextColor(UiKit.textPrimary(this));
        tLabel.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 4));
        card.addView(tLabel);

        TextView subLabel = new TextView(this);
        subLabel.setText(I18n.tr(this,
                "لطفاً رمز امنیتی برنامه را وارد نمایید",
                "Enter your security PIN to continue",
                "أدخل رمز المرور للمتابعة",
                "Введите ПИН-код для входа"));
        subLabel.setTypeface(UiKit.regular(this));
        subLabel.setTextSize(12);
        subLabel.setTextColor(UiKit.textSecondary(this));
        subLabel.setPadding(0, 0, 0, UiKit.dp(this, 16));
        card.addView(subLabel);

        final EditText pinInput = UiKit.input(this, "••••", true);
        pinInput.setGravity(Gravity.CENTER);
        card.addView(pinInput, new LinearLayout.LayoutParams(-1, -2));

        Button unlockBtn = UiKit.primaryButton(this,
                I18n.tr(this, "ورود به برنامه", "Unlock Workspace", "فتح التطبيق", "Разблокировать"),
                UiKit.primaryAccent(this));
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Refuse any attempt while the failed-PIN lockout is still running
                long lockRem = SecureVault.getRemainingLockoutSeconds(MainActivity.this);
                // The remaining lockout is in seconds. The Persian message formats it with fmtFa,
                // while the English message uses the raw number.
                if (lockRem > 0) {
                    Toast.makeText(MainActivity.this, I18n.t(MainActivity.this,
                            "تلاش ناموفق زیاد؛ " + PersianUtils.fmtFa(lockRem) + " ثانیه دیگر تلاش کنید.",
                            "Too many attempts; retry in " + lockRem + "s."), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Every non-digit character is removed after digit conversion, so spaces or
                // separators never reach verifyPin; for example, an input of "12-34" is checked as
                // "1234".
                String val = PersianUtils.toEnDigits(pinInput.getText().toString()).replaceAll("[^0-9]", "");
                // The unlock order matters. The flag is set first, then the shell replaces the
                // lock screen, and only then does the cloud check start, so its results can land
                // in a shell that already exists.
                if (SecureVault.verifyPin(MainActivity.this, expectedPin, val)) {
                    pinUnlockedThisSession = true;
                    buildMainAppShell();
                    triggerBackgroundCloudCheck();
                } else {
                    Toast.makeText(MainActivity.this, I18n.t(MainActivity.this,
                            "رمز صحیح نیست.", "Incorrect PIN."), Toast.LENGTH_SHORT).show();
                    // A wrong PIN clears the field so the next attempt starts empty; the lockout
                    // counter itself is kept inside SecureVault.
                    pinInput.setText("");
                }
            }
        });
        card.addView(unlockBtn);

        // The biometric button is added only when SecureVault allows it; otherwise the PIN is the
        // only way in.
        if (SecureVault.canOfferBiometric()) {
            Button bioBtn = UiKit.outlineButton(this,
                    I18n.tr(this, "ورود سریع با اثر انگشت / چهره", "Unlock with Biometrics", "فتح بالبصمة", "Вход по биометрии"),
                    UiKit.secondaryAccent(this));
            LinearLayout.LayoutParams bioParams = new LinearLayout.LayoutParams(-1, -2);
            bioParams.setMargins(0, UiKit.dp(this, 8), 0, 0);
            bioBtn.setLayoutParams(bioParams);
            bioBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    SecureVault.promptBiometric(MainActivity.this,
                            I18n.t(MainActivity.this, "احراز هویت وزین حسابداری", "Syvero Accounting Unlock"),
                            I18n.t(MainActivity.this, "برای باز کردن قفل مالی تأیید کنید", "Authenticate to open workspace"),
                            I18n.t(MainActivity.this, "استفاده از PIN", "Use PIN"),
                            new SecureVault.BiometricCallback() {
                                // On success this runs the same three steps as a correct PIN, in
                                // the same order.
                                @Override public void onSuccess() {
                                    pinUnlockedThisSession = true;
                                    buildMainAppShell();
                                    triggerBackgroundCloudCheck();
                                }
                                // A fallback does nothing here, so the lock card with the PIN
                                // field simply stays on screen.
                                @Override public void onFallback(String reason) {}
                            });
                }
            });
            card.addView(bioBtn);
        }

        root.addView(card, new LinearLayout.LayoutParams(-1, -2));
        // Insets are applied to the root before it becomes the content view.
        UiKit.applyEdgeToEdgeInsets(root);
        setContentView(root);
    }

    // ─── Main app shell ──────────────────────────────────────────────────

    private void buildMainAppShell() {
        // This is called after unlock and again after every mode switch; each call discards the
        // previous views and builds fresh ones from the stored mode and the database.
        applySystemBarColors();
        boolean isRtl = I18n.isRtl(this);
        String activeMode = UiKit.getWorkspaceMode(this);
        // Any stored mode other than exactly "PERSONAL" is treated as corporate.
        boolean isPersonal = "PERSONAL".equals(activeMode);
        // The active organization's fields are read only in corporate mode (name and description),
        // so in that mode getActiveOrg must return a non-null profile.
        LocalAccountingDb.OrgProfile activeOrg = dbHelper.getActiveOrg();

        rootShell = new LinearLayout(this);
        rootShell.setOrientation(LinearLayout.VERTICAL);
        rootShell.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        rootShell.setBackgroundColor(UiKit.bgCanvas(this));

        LinearLayout headerBar = new LinearLayout(this);
        headerBar.setOrientation(LinearLayout.VERTICAL);
        headerBar.setBackgroundColor(UiKit.bgHeader(this));
        headerBar.setPadding(
                UiKit.dp(this, 14), UiKit.dp(this, 10),
                UiKit.dp(this, 14), UiKit.dp(this, 10));

        LinearLayout headerTopRow = new LinearLayout(this);
        headerTopRow.setOrientation(LinearLayout.HORIZONTAL);
        headerTopRow.setGravity(Gravity.CENTER_VERTICAL);

        final LinearLayout accountSelectorPill = new LinearLayout(this);
        accountSelectorPill.setOrientation(LinearLayout.HORIZONTAL);
        accountSelectorPill.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(UiKit.bgSubtle(this));
        pillBg.setCornerRadius(UiKit.dp(this, 16));
        pillBg.setStroke(1, UiKit.borderSubtle(this));
        accountSelectorPill.setBackground(pillBg);
        accountSelectorPill.setPadding(
                UiKit.dp(this, 8), UiKit.dp(this, 6),
                UiKit.dp(this, 10), UiKit.dp(this, 6));

        // Personal mode uses a fixed blue accent, and the same colour literal is passed to the
        // personal tab below, so the pill and the tab match.
        int accentColor = isPersonal ? Color.parseColor("#3B82F6") : UiKit.primaryAccent(this);
        accountSelectorPill.addView(UiKit.iconSquircle(this,
                isPersonal ? 21 : 20, accentColor, 30));

        LinearLayout nameTextCol = new LinearLayout(this);
        nameTextCol.setOrientation(LinearLayout.VERTICAL);
        nameTextCol.setPadding(UiKit.dp(this, 8), 0, UiKit.dp(this, 6), 0);

        TextView tvOrgName = new TextView(this);
        tvOrgName.setSingleLine(true);
        tvOrgName.setEllipsize(TextUtils.TruncateAt.END);
        tvOrgName.setTypeface(UiKit.bold(this));
        tvOrgName.setTextSize(12.2f);
        tvOrgName.setTextColor(UiKit.textPrimary(this));
        tvOrgName.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        tvOrgName.setText(isPersonal
                ? I18n.tr(this, "حسابداری شخصی من", "My Personal Finance", "محاسبتي الشخصية", "Личные финансы")
                : activeOrg.name);
        nameTextCol.addView(tvOrgName);

        TextView tvOrgDesc = new TextView(this);
        tvOrgDesc.setSingleLine(true);
        tvOrgDesc.setTypeface(UiKit.medium(this));
        tvOrgDesc.setTextSize(9.8f);
        tvOrgDesc.setTextColor(accentColor);
        tvOrgDesc.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // In corporate mode the line reads "<short country name> (<code>) · <currency> · VAT
        // <rate>%"; for example, countryCode "DE", baseCurrency "EUR" and defaultVatRate 19 give
        // "… (DE) · EUR · VAT 19%".
        tvOrgDesc.setText(isPersonal ? I18n.tr(this,
                "فضای مستقل · ارز پایه: ", "Private · Base: ", "العملة: ", "Валюта: ") + I18n.getPersonalBaseCurrency(this)
                : I18n.presetForCountry(activeOrg.countryCode).shortCountryName(this) + " (" + activeOrg.countryCode + ") · "
                        + activeOrg.baseCurrency + " · VAT " + activeOrg.defaultVatRate + "%");
        nameTextCol.addView(tvOrgDesc);

        // Zero width with weight 1 lets the text column take all the remaining width, which pushes
        // the chevron icon to the far end of the pill.
        accountSelectorPill.addView(nameTextCol,
                new LinearLayout.LayoutParams(0, -2, 1.0f));

        accountSelectorPill.addView(new UiKit.VectorIconView(this, 23,
                UiKit.textSecondary(this)),
                new LinearLayout.LayoutParams(UiKit.dp(this, 16), UiKit.dp(this, 16)));

        accountSelectorPill.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppDialogs.showWorkspaceSwitcherSheet(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        headerTopRow.addView(accountSelectorPill,
                new LinearLayout.LayoutParams(0, -2, 1.0f));

        // A fixed 8dp spacer separates the pill from the header icon buttons.
        headerTopRow.addView(new View(this), new LinearLayout.LayoutParams(UiKit.dp(this, 8), 1));

        // The "!" badge reflects the update state only at build time. The click handler checks
        // hasPendingUpdate again, so a tap follows the current state even if the badge is stale.
        String syncBadge = AppUpdateManager.hasPendingUpdate(this) ? "!" : null;
        headerTopRow.addView(headerIconBtn(8, syncBadge, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (AppUpdateManager.hasPendingUpdate(MainActivity.this)) {
                    AppUpdateManager.showUpdaterSheet(MainActivity.this, true);
                } else {
                    CloudSyncEngine.showCrossDeviceSyncModal(MainActivity.this, dbHelper, MainActivity.this);
                }
            }
        }));

        headerTopRow.addView(headerIconBtn(10, null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggling the privacy mask re-renders only the content area; the header is not
                // rebuilt.
                UiKit.togglePrivacyMask(MainActivity.this);
                renderActiveWorkspaceContent();
            }
        }));
        headerTopRow.addView(accountAvatarHeaderBtn());

        headerBar.addView(headerTopRow);

        LinearLayout modeToggleBox = new LinearLayout(this);
        modeToggleBox.setOrientation(LinearLayout.HORIZONTAL);
        modeToggleBox.setBackground(UiKit.subtleBoxDrawable(this, 14));
        modeToggleBox.setPadding(
                UiKit.dp(this, 3), UiKit.dp(this, 3),
                UiKit.dp(this, 3), UiKit.dp(this, 3));
        LinearLayout.LayoutParams modeToggleParams = new LinearLayout.LayoutParams(-1, -2);
        modeToggleParams.setMargins(0, UiKit.dp(this, 9), 0, 0);
        modeToggleBox.setLayoutParams(modeToggleParams);

        // The organization count is queried on each build. The Persian label formats it with
        // PersianUtils.fmt, while the other languages use the raw number.
        int orgCount = dbHelper.getOrganizations().size();
        String leftTabLabel = I18n.tr(this,
                "حسابداری شرکتی (" + PersianUtils.fmt(this, orgCount) + " شرکت)",
                "Corporate (" + orgCount + " Co.)",
                "محاسبة الشركات (" + orgCount + ")",
                "Компании (" + orgCount + ")");

        // The Arabic label is the only one that leaves out the personal base currency.
        String rightTabLabel = I18n.tr(this,
                "حسابداری شخصی (" + I18n.getPersonalBaseCurrency(this) + ")",
                "Personal (" + I18n.getPersonalBaseCurrency(this) + ")",
                "المحاسبة الشخصية",
                "Личный учёт (" + I18n.getPersonalBaseCurrency(this) + ")");

        // Tapping the corporate tab while in personal mode switches the mode and rebuilds. Tapping
        // it while already corporate opens the organization switcher instead.
        modeToggleBox.addView(workspaceModeTab(leftTabLabel, !isPersonal,
                UiKit.primaryAccent(this), new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isPersonal) {
                    UiKit.setWorkspaceMode(MainActivity.this, "CORPORATE");
                    buildMainAppShell();
                } else {
                    AppDialogs.showWorkspaceSwitcherSheet(MainActivity.this, dbHelper, MainActivity.this);
                }
            }
        }), new LinearLayout.LayoutParams(0, -2, 1.0f));

        // This mirrors the corporate tab. Tapping while in corporate mode switches to personal,
        // and tapping while already personal opens the personal currency settings.
        modeToggleBox.addView(workspaceModeTab(rightTabLabel, isPersonal,
                Color.parseColor("#3B82F6"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!isPersonal) {
                    UiKit.setWorkspaceMode(MainActivity.this, "PERSONAL");
                    buildMainAppShell();
                } else {
                    AppDialogs.showPersonalCurrencySettingsModal(MainActivity.this, MainActivity.this);
                }
            }
        }), new LinearLayout.LayoutParams(0, -2, 1.0f));

        headerBar.addView(modeToggleBox);

        View headerShadowLine = new View(this);
        headerShadowLine.setBackgroundColor(UiKit.borderSubtle(this));
        rootShell.addView(headerBar);
        rootShell.addView(headerShadowLine, new LinearLayout.LayoutParams(-1, 1));

        // The FrameLayout lets the navigation bar float over the scroll view. The 96dp bottom
        // padding on contentContainer leaves room for the last items to scroll clear of it.
        FrameLayout canvasStack = new FrameLayout(this);

        mainScroll = new ScrollView(this);
        mainScroll.setVerticalScrollBarEnabled(false);
        contentContainer = new LinearLayout(this);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setPadding(
                UiKit.dp(this, 10), UiKit.dp(this, 10),
                UiKit.dp(this, 10), UiKit.dp(this, 96));
        mainScroll.addView(contentContainer);
        canvasStack.addView(mainScroll, new FrameLayout.LayoutParams(-1, -1));

        // The navigation bar is built for the current mode, so its items change when the shell is
        // rebuilt after a mode switch.
        LinearLayout navBar = buildBottomNavigationBar(isPersonal);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        navParams.setMargins(UiKit.dp(this, 12), 0, UiKit.dp(this, 12), UiKit.dp(this, 10));
        canvasStack.addView(navBar, navParams);

        // Zero height with weight 1 gives the canvas all the vertical space left below the header
        // and its divider line.
        rootShell.addView(canvasStack, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        UiKit.applyEdgeToEdgeInsets(rootShell);
        setContentView(rootShell);

        // Content is rendered last, because renderActiveWorkspaceContent fills the
        // contentContainer created just above.
        renderActiveWorkspaceContent();
    }

}
