/*
 * Builds the main screen shell in code: header controls, a five-slot bottom navigation bar and a
 * content area that is cleared and refilled for the selected tab. Two workspace modes, personal
 * and corporate, each keep their own selected tab index. The mode is read again from UiKit every
 * time content is rendered. A tab click updates that mode's index, clears the search query and
 * calls renderActiveWorkspaceContent, which restyles the bar through the shared view arrays and
 * then dispatches to one render method. The center slot opens a quick action sheet instead of
 * switching tabs.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The activity passes itself as the callback argument to the sheets it opens from AppDialogs and
 * SyveroIdAuthManager.
 */
public class MainActivity extends Activity implements AppDialogs.Refreshable, AppDialogs.ShellRebuilder {
    /**
     * Cleared and refilled on every render; it must be set before any tab click or render call,
     * since both use it without a null check.
     */
    private LinearLayout contentContainer;
    /**
     * Handed to the sheets and queried for organizations before corporate content is drawn.
     */
    private LocalAccountingDb dbHelper;
    /**
     * Scrolled back to the top after each tab click, so the new tab starts at its beginning.
     */
    private ScrollView mainScroll;
    /**
     * These three arrays are indexed by bottom bar slot 0 to 4; slot 2 stays null because it holds
     * the add button, not a tab. Rebuilding the bar overwrites the entries, so only the most
     * recently built bar is restyled.
     */
    private final LinearLayout[] navTabViews = new LinearLayout[5];
    private final UiKit.VectorIconView[] navIcons = new UiKit.VectorIconView[5];
    private final TextView[] navLabels = new TextView[5];
    /**
     * The selected slot is kept separately per mode, so switching modes returns to each mode's
     * last tab. Tab clicks only ever store 0, 1, 3 or 4.
     */
    private int personalTab = 0;
    private int corpTab = 0;
    /**
     * Cleared on every tab click before the content is re-rendered.
     */
    private String activeSearchQuery = "";

    // Small rounded header button with an icon and an optional accent label.
    private LinearLayout headerIconBtn(int iconId, String label, View.OnClickListener listener) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(UiKit.subtleBoxDrawable(this, 12.0F));
        // Icon-only buttons get 9 dp of side padding and labelled ones 8 dp; the height is fixed
        // at 36 dp either way, so a label only widens the button.
        int horizontalPadding = label != null ? UiKit.dp(this, 8.0F) : UiKit.dp(this, 9.0F);
        button.setPadding(horizontalPadding, UiKit.dp(this, 8.0F), horizontalPadding, UiKit.dp(this, 8.0F));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(this, 36.0F));
        buttonParams.setMargins(UiKit.dp(this, 3.0F), 0, UiKit.dp(this, 3.0F), 0);
        button.setLayoutParams(buttonParams);
        button.addView(new UiKit.VectorIconView(this, iconId, UiKit.textPrimary(this)),
                new LinearLayout.LayoutParams(UiKit.dp(this, 17.0F), UiKit.dp(this, 17.0F)));
        // A null label gives an icon-only button, while an empty string still adds a TextView with
        // its padding.
        if (label != null) {
            TextView labelView = new TextView(this);
            labelView.setText(label);
            labelView.setTypeface(UiKit.bold(this));
            labelView.setTextSize(10.0F);
            labelView.setTextColor(UiKit.primaryAccent(this));
            labelView.setPadding(UiKit.dp(this, 4.0F), 0, UiKit.dp(this, 2.0F), 0);
            button.addView(labelView);
        }
        button.setOnClickListener(listener);
        return button;
    }

    // Round avatar with the account initials; opens the account profile sheet.
    private View accountAvatarHeaderBtn() {
        TextView avatar = new TextView(this);
        // Initials are read once when the view is built, so they stay the same until the header is
        // rebuilt.
        avatar.setText(SyveroIdAuthManager.getInitials(this));
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(UiKit.extraBold(this));
        avatar.setTextSize(11.0F);
        avatar.setTextColor(Color.WHITE);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setCornerRadius(UiKit.dp(this, 12.0F));
        avatarBg.setColor(Color.parseColor("#10B981"));
        avatarBg.setStroke(UiKit.dp(this, 1.5F), Color.parseColor("#34D399"));
        avatar.setBackground(avatarBg);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(UiKit.dp(this, 36.0F), UiKit.dp(this, 36.0F));
        avatarParams.setMargins(UiKit.dp(this, 3.0F), 0, 0, 0);
        avatar.setLayoutParams(avatarParams);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.this is passed twice, once as the context and once as the callback
                // for the sheet.
                SyveroIdAuthManager.showAccountProfileSheet(MainActivity.this, dbHelper, MainActivity.this);
            }
        });
        return avatar;
    }

    /**
     * Builds one segment of a mode switcher: the active segment gets a filled rounded background
     * in activeColor with bold white text, and an inactive one gets secondary text and no
     * background, so the parent shows through.
     */
    private TextView workspaceModeTab(String label, boolean active, int activeColor, View.OnClickListener listener) {
        TextView tab = new TextView(this);
        tab.setText(label);
        tab.setSingleLine(true);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(11.4F);
        tab.setTypeface(active ? UiKit.bold(this) : UiKit.medium(this));
        tab.setTextColor(active ? Color.WHITE : UiKit.textSecondary(this));
        if (active) {
            GradientDrawable activeBg = new GradientDrawable();
            activeBg.setColor(activeColor);
            activeBg.setCornerRadius(UiKit.dp(this, 11.0F));
            tab.setBackground(activeBg);
        }
        tab.setPadding(UiKit.dp(this, 8.0F), UiKit.dp(this, 7.0F), UiKit.dp(this, 8.0F), UiKit.dp(this, 7.0F));
        tab.setOnClickListener(listener);
        return tab;
    }

    /**
     * Builds the five-slot bar for one mode and records the four tab views in the shared arrays.
     * Each click listener captures isPersonal, so a bar always writes to the selected-tab field of
     * the mode it was built for.
     */
    private LinearLayout buildBottomNavigationBar(boolean isPersonal) {
        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(UiKit.bgHeader(this));
        barBg.setCornerRadius(UiKit.dp(this, 24));
        barBg.setStroke(1, UiKit.borderSubtle(this));
        bottomBar.setBackground(barBg);
        bottomBar.setPadding(UiKit.dp(this, 6), UiKit.dp(this, 6), UiKit.dp(this, 6), UiKit.dp(this, 6));
        bottomBar.setElevation(UiKit.dp(this, 10));

        int[] iconMap;
        String[] labelMap;
        // Both arrays hold five entries so that iconMap[i] and labelMap[i] line up with slot i.
        // Entry 2 fills the center position, but the center branch builds its own icon and shows
        // no label.
        if (isPersonal) {
            iconMap = new int[]{0, 1, 5, 15, 24};
            labelMap = new String[]{
                    I18n.tr(this, "خلاصه", "Overview", "ملخص", "Обзор"),
                    I18n.tr(this, "کیف\u200cپول\u200cها", "Wallets", "المحافظ", "Кошельки"),
                    "+",
                    I18n.tr(this, "تراکنش\u200cها", "Activity", "العمليات", "Операции"),
                    I18n.tr(this, "تنظیمات", "Settings", "الإعدادات", "Настройки")
            };
        } else {
            iconMap = new int[]{0, 2, 5, 3, 4};
            labelMap = new String[]{
                    I18n.tr(this, "داشبورد", "Pulse", "الرئيسية", "Обзор"),
                    I18n.tr(this, "تجاری", "Sales/Inv", "المبيعات", "Продажи"),
                    "+",
                    I18n.tr(this, "خزانه", "Treasury", "الخزينة", "Казна"),
                    I18n.tr(this, "دفترکل", "Ledger", "الأستاذ", "Учёт")
            };
        }

        for (int i = 0; i < 5; i++) {
            // Slot 2 becomes a gradient circle that opens the quick action sheet; it neither
            // changes the selected tab nor goes into the arrays, which is why updateNavHighlight
            // skips it.
            if (i == 2) {
                FrameLayout centerBtnFrame = new FrameLayout(this);
                FrameLayout fabCircle = new FrameLayout(this);
                GradientDrawable fabBg = UiKit.gradientDrawable(
                        isPersonal ? Color.parseColor("#2563EB") : UiKit.primaryAccent(this),
                        isPersonal ? Color.parseColor("#38BDF8") : UiKit.secondaryAccent(this),
                        24, this);
                fabCircle.setBackground(fabBg);
                UiKit.VectorIconView addIcon = new UiKit.VectorIconView(this, 5, Color.WHITE);
                fabCircle.addView(addIcon, new FrameLayout.LayoutParams(UiKit.dp(this, 22), UiKit.dp(this, 22), Gravity.CENTER));
                centerBtnFrame.addView(fabCircle, new FrameLayout.LayoutParams(UiKit.dp(this, 48), UiKit.dp(this, 46), Gravity.CENTER));
                centerBtnFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDialogs.showQuickActionSheet(MainActivity.this, dbHelper, MainActivity.this);
                    }
                });
                // Weight 1.05 against 1.0 for each tab makes the center slot slightly wider: out
                // of a total weight of 5.05 it takes about 20.8% of the bar, and each tab about
                // 19.8%.
                bottomBar.addView(centerBtnFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.05f));
            } else {
                LinearLayout tabLayout = new LinearLayout(this);
                tabLayout.setOrientation(LinearLayout.VERTICAL);
                tabLayout.setGravity(Gravity.CENTER);
                tabLayout.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 5), UiKit.dp(this, 4), UiKit.dp(this, 5));
                UiKit.VectorIconView tabIcon = new UiKit.VectorIconView(this, iconMap[i], UiKit.textSecondary(this));
                tabLayout.addView(tabIcon, new LinearLayout.LayoutParams(UiKit.dp(this, 20), UiKit.dp(this, 20)));
                TextView tabName = new TextView(this);
                tabName.setText(labelMap[i]);
                tabName.setSingleLine(true);
                tabName.setGravity(Gravity.CENTER);
                tabName.setTextSize(10.2f);
                tabName.setTypeface(UiKit.medium(this));
                tabName.setPadding(0, UiKit.dp(this, 2), 0, 0);
                tabLayout.addView(tabName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The anonymous listener needs a final copy of the loop index to capture.
                final int slot = i;
                tabLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The query is cleared and the slot stored before rendering, because
                        // renderActiveWorkspaceContent reads the tab fields. The scroll to the top
                        // comes last, so it applies to the new content.
                        activeSearchQuery = "";
                        if (isPersonal) {
                            personalTab = slot;
                        } else {
                            corpTab = slot;
                        }
                        renderActiveWorkspaceContent();
                        mainScroll.smoothScrollTo(0, 0);
                    }
                });
                navTabViews[i] = tabLayout;
                navIcons[i] = tabIcon;
                navLabels[i] = tabName;
                bottomBar.addView(tabLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
        return bottomBar;
    }

    /**
     * Colors the selected tab of the given mode with that mode's accent and resets all other tabs;
     * slot 2 and slots not yet built are skipped.
     */
    private void updateNavHighlight(boolean isPersonal) {
        int activeIndex = isPersonal ? personalTab : corpTab;
        int accentColor = isPersonal ? Color.parseColor("#3B82F6") : UiKit.primaryAccent(this);
        for (int i = 0; i < 5; i++) {
            if (i == 2 || navTabViews[i] == null) {
                continue;
            }
            boolean active = (i == activeIndex);
            navIcons[i].setColor(active ? accentColor : UiKit.textSecondary(this));
            navLabels[i].setTextColor(active ? accentColor : UiKit.textSecondary(this));
            navLabels[i].setTypeface(active ? UiKit.bold(this) : UiKit.medium(this));
            if (active) {
                GradientDrawable activeBg = new GradientDrawable();
                // The tint reuses the accent's RGB values with alpha 38 of 255 (about 15%) on dark
                // themes and 20 (about 8%) on light ones.
                activeBg.setColor(Color.argb(UiKit.isDark(this) ? 38 : 20, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
                activeBg.setCornerRadius(UiKit.dp(this, 16));
                navTabViews[i].setBackground(activeBg);
            } else {
                navTabViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * The mode is read on every call, so a mode change made elsewhere shows at the next render.
     * Any value other than PERSONAL, including null, is treated as corporate.
     */
    private void renderActiveWorkspaceContent() {
        boolean isPersonal = "PERSONAL".equals(UiKit.getWorkspaceMode(this));
        updateNavHighlight(isPersonal);
        // Removing all views first means each render starts from an empty container, with the
        // update banner, when present, placed at the top.
        contentContainer.removeAllViews();

        // The banner is given this method as its refresh callback; a null result means no banner
        // is added.
        View banner = AppUpdateManager.buildUpdateAvailableBanner(this, new Runnable() {
            @Override
            public void run() {
                renderActiveWorkspaceContent();
            }
        });
        if (banner != null) {
            contentContainer.addView(banner);
        }

        if (isPersonal) {
            // Tab clicks never store slot 2, so any value other than 0, 1 or 3, such as 4, falls
            // through to the settings tab.
            if (personalTab == 0) renderPersonalOverviewTab();
            else if (personalTab == 1) renderPersonalWalletsTab();
            else if (personalTab == 3) renderPersonalTransactionsTab();
            else renderPersonalSettingsTab();
        } else {
            // Until any organization exists, the onboarding view replaces all corporate tabs and
            // corpTab is ignored.
            if (!dbHelper.hasAnyOrganization()) {
                renderEmptyCorporateOnboarding();
                return;
            }
            if (corpTab == 0) renderCorporateDashboardTab();
            else if (corpTab == 1) renderCorporateCommercialTab();
            else if (corpTab == 3) renderCorporateTreasuryTab();
            else renderCorporateLedgerAndOrgsTab();
        }
    }
}
