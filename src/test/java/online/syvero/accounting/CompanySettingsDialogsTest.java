/*
 * Drives the company, workspace, language, theme, personal currency, FX calculator and PIN dialogs
 * of AppDialogs under Robolectric. It checks what each dialog writes to the LocalAccountingDb
 * books and to the app preferences. Each test opens a dialog and fills its fields by index within
 * the newest shown dialog. It then presses a button found by its exact label and checks stored
 * values, toasts, whether the dialog closed, and how often the shared callback counter ran.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanySettingsDialogsTest {
    private Activity act;
    private LocalAccountingDb db;
    /**
     * A one-slot array lets both lambdas bump a single counter. JUnit builds a fresh instance for
     * each test, so every test starts at zero and a successful save is expected to raise it to
     * exactly one.
     */
    private final int[] calls = {0};
    private final AppDialogs.ShellRebuilder rebuilder = () -> calls[0]++;
    private final AppDialogs.Refreshable refresh = () -> calls[0]++;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs can attach to a
        // live window.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        db = new LocalAccountingDb(act);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private Dialog dialog() {
        // Running pending main-looper tasks first lets a dialog shown by posted work or by a
        // just-handled click become the latest one before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private <T extends View> List<T> views(Class<T> type) {
        // Every lookup reads the most recently shown dialog, so field and spinner indexes count in
        // layout order within that dialog only.
        return AppStart.views(dialog().getWindow().getDecorView(), type);
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    private void click(String text) {
        for (TextView t : views(TextView.class)) {
            // contentEquals compares the displayed CharSequence exactly, so a label with any extra
            // text does not match.
            if (!text.contentEquals(t.getText())) continue;
            View v = t;
            while (!v.isClickable()) v = (View) v.getParent();
            v.performClick();
            // Idling after the click lets the handler's posted work, such as dismissing or
            // rebuilding, finish before the test asserts.
            ShadowLooper.idleMainLooper();
            return;
        }
        fail("no view with text " + text);
    }

    private void select(int spinner, int position) {
        views(Spinner.class).get(spinner).setSelection(position);
        // Spinner selection listeners run through the looper, so idling here lets dependent fields
        // update, for example currency and VAT after a country pick.
        ShadowLooper.idleMainLooper();
    }

    private EditText field(int i) {
        return views(EditText.class).get(i);
    }

    private long scalar(String sql, String... args) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        long v = c.getLong(0);
        c.close();
        return v;
    }

    @Test
    public void createCompanySeedsBooksAndMakesItActive() {
        // Starting in personal mode makes the later switch to corporate mode observable.
        UiKit.setWorkspaceMode(act, UiKit.MODE_PERSONAL);
        AppDialogs.showCreateCompanyModal(act, db, rebuilder);
        dialog();
        field(0).setText("Aria Trading");
        select(0, 1); // Russia: RUB, Gregorian, 20% VAT
        // The currency spinner follows the country choice, and its selected position indexes
        // I18n.SUPPORTED_CURRENCIES.
        assertEquals("RUB", I18n.SUPPORTED_CURRENCIES[views(Spinner.class).get(1).getSelectedItemPosition()]);
        assertEquals("20", field(1).getText().toString());
        field(2).setText("7701234567");
        // Field 3 is taken as opening capital: the assertion below expects the same 5000000 as the
        // debit total on account 1201.
        field(3).setText("5000000");
        click("Create Company & Books");

        LocalAccountingDb.OrgProfile org = db.getActiveOrg();
        assertEquals("Aria Trading", org.name);
        assertEquals("RU", org.countryCode);
        assertEquals("RUB", org.baseCurrency);
        assertEquals("GREGORIAN", org.calendarType);
        assertEquals(20, org.defaultVatRate);
        assertEquals("7701234567", org.taxRegNo);
        // Creating the company seeds two items and more than ten accounts under the new org id.
        assertEquals(2, db.getItemNames().size());
        assertTrue(scalar("SELECT COUNT(*) FROM accounts WHERE org_id = ?", String.valueOf(org.id)) > 10);
        assertEquals(5000000, scalar("SELECT SUM(debit) FROM journal_lines WHERE org_id = ? AND account_code = '1201'", String.valueOf(org.id)));
        assertEquals(UiKit.MODE_CORPORATE, UiKit.getWorkspaceMode(act));
        // The dialog closes and the rebuild callback runs once only on a successful create.
        assertFalse(dialog().isShowing());
        assertEquals(1, calls[0]);
    }

    @Test
    public void createCompanyRefusesEmptyName() {
        AppDialogs.showCreateCompanyModal(act, db, rebuilder);
        dialog();
        click("Create Company & Books");
        // Validation runs before any write: the toast appears, no organization exists, the dialog
        // stays open and the callback never runs.
        assertEquals("Enter the company name.", ShadowToast.getTextOfLatestToast());
        assertFalse(db.hasAnyOrganization());
        assertTrue(dialog().isShowing());
        assertEquals(0, calls[0]);
    }

    @Test
    public void workspaceSwitcherActivatesTheTappedCompany() {
        int first = db.createOrganization("First Co", "IR", "IRR", "JALALI", 10, "", 0);
        // createOrganization makes each new company active, so Second Co is active until the tap
        // switches back to First Co.
        db.createOrganization("Second Co", "AE", "AED", "GREGORIAN", 5, "", 0);
        UiKit.setWorkspaceMode(act, UiKit.MODE_PERSONAL);
        AppDialogs.showWorkspaceSwitcherSheet(act, db, rebuilder);
        click("First Co");
        assertEquals(first, db.getActiveOrgId());
        assertEquals(UiKit.MODE_CORPORATE, UiKit.getWorkspaceMode(act));
        assertFalse(dialog().isShowing());
        assertEquals(1, calls[0]);
    }

    @Test
    public void editActiveCompanySavesSettings() {
        db.createOrganization("Old Name", "IR", "IRR", "JALALI", 10, "", 0);
        AppDialogs.showEditActiveCompanyModal(act, db, rebuilder);
        dialog();
        field(0).setText("New Name");
        // In this dialog spinner 0 is the currency and spinner 1 the calendar; field 1 holds the
        // VAT rate and field 2 the tax number.
        select(0, 2); // USD
        select(1, 1); // GREGORIAN
        field(1).setText("9");
        field(2).setText("TX-1");
        click("Save Settings");
        LocalAccountingDb.OrgProfile org = db.getActiveOrg();
        assertEquals("New Name", org.name);
        assertEquals("USD", org.baseCurrency);
        assertEquals("GREGORIAN", org.calendarType);
        assertEquals(9, org.defaultVatRate);
        assertEquals("TX-1", org.taxRegNo);
        assertEquals(1, calls[0]);
    }

    @Test
    public void languagePickerSavesLanguage() {
        AppDialogs.showLanguagePickerSheet(act, rebuilder);
        // The language sheet lists each language under its native label, so the click targets that
        // label.
        click("Русский");
        assertEquals(I18n.LANG_RU, I18n.getSavedLanguagePref(act));
        assertEquals(1, calls[0]);
    }

    @Test
    public void themePickerSavesTheme() {
        AppDialogs.showThemePickerSheet(act, rebuilder);
        click("Pearl (Light)");
        assertEquals(UiKit.THEME_PEARL, UiKit.getThemePref(act));
        assertEquals(1, calls[0]);
    }

    @Test
    public void personalCurrencySettingsSaveBaseAndRates() {
        AppDialogs.showPersonalCurrencySettingsModal(act, rebuilder);
        dialog();
        select(0, 4); // EUR
        // After switching the base to EUR, the budget field shows 45000000; the 2500 typed next is
        // stored as the monthly budget in the new base.
        assertEquals("45000000", field(0).getText().toString());
        field(0).setText("2500");      // the monthly budget
        field(12).setText("30000000"); // GOLD18; the Emami coin's untouched default follows it
        click("Save");
        assertEquals("EUR", I18n.getPersonalBaseCurrency(act));
        assertEquals(2500, UiKit.getMonthlyBudgetInBase(act));
        // The rate is read back as a floating value, hence the 0.5 tolerance.
        assertEquals(30000000d, I18n.getRateToToman(act, "GOLD18"), 0.5);
        assertFalse(UiKit.prefs(act).contains("fx_toman_EMAMI_COIN"));
        assertEquals(1, calls[0]);
    }

    @Test
    public void fxCalculatorConvertsLive() {
        // The calculator takes no callback and writes nothing, so only its result label is
        // checked.
        AppDialogs.showFxCalculatorModal(act);
        dialog();
        field(0).setText("10");
        select(1, 4); // USD -> EUR
        boolean found = false;
        // No button is pressed: the label updates as the amount and spinner change. With default
        // rates 10 USD gives 9 EUR, as in the convertCurrency case of ParsersTest.
        for (TextView t : views(TextView.class)) found |= "10 USD ($)  =  9 EUR (€)".contentEquals(t.getText());
        assertTrue(found);
    }

    @Test
    public void pinSetupStoresAVerifiablePin() {
        AppDialogs.showPinSetupDialog(act, refresh);
        dialog();
        field(0).setText("1234");
        field(1).setText("1234");
        click("Save PIN");
        // The stored PIN is checked through SecureVault.verifyPin rather than compared with
        // "1234", so the stored form need not be the plain digits.
        assertTrue(SecureVault.verifyPin(act, UiKit.getPin(act), "1234"));
        assertEquals(1, calls[0]);
    }

    @Test
    public void pinSetupRefusesMismatch() {
        AppDialogs.showPinSetupDialog(act, refresh);
        dialog();
        field(0).setText("1234");
        field(1).setText("4321");
        click("Save PIN");
        assertEquals("The PINs do not match.", ShadowToast.getTextOfLatestToast());
        // A mismatch stores nothing: the PIN stays empty and refresh never runs.
        assertEquals("", UiKit.getPin(act));
        assertEquals(0, calls[0]);
    }

    @Test
    public void pinRemovalNeedsTheCurrentPin() {
        UiKit.setPin(act, "1111");
        AppDialogs.showPinSetupDialog(act, refresh);
        dialog();
        // Field 0 takes the current PIN here; a wrong one keeps "1111" verifiable and skips the
        // refresh.
        field(0).setText("2222");
        click("Remove PIN");
        assertEquals("The current PIN is incorrect.", ShadowToast.getTextOfLatestToast());
        assertTrue(SecureVault.verifyPin(act, UiKit.getPin(act), "1111"));
        assertEquals(0, calls[0]);
    }
}
