/*
 * Feeds Persian, Russian and English bank SMS texts, a deep link and a README example to
 * BankSmsParser. It checks the amount, direction, currency, bank, tag and category it reports,
 * then checks date conversion both ways and currency conversion through Toman rates.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BankSmsParser, PersianUtils dates and I18n currency conversion. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void persianBankSmsIsAnExpenseInRialWithItsBankAndTag() {
        // Persian digits with thousands commas give 1,250,000. The word after "#" becomes the
        // project tag, and the balance line after the amount is not taken as the amount.
        BankSmsParser.ParsedBankTx tx = BankSmsParser.parseText(
                "بانک ملت\nبرداشت: ۱,۲۵۰,۰۰۰ ریال\nخرید از رستوران #سفر\nمانده: ۹,۸۰۰,۰۰۰");
        assertTrue(tx.valid);
        assertFalse(tx.isIncome);
        assertEquals(1_250_000L, tx.amount);
        assertEquals("IRR", tx.currency);
        assertEquals("بانک ملت", tx.detectedBank);
        assertEquals("سفر", tx.projectTag);
        assertEquals("خوراک و خرید روزمره", tx.category);
    }

    @Test
    public void readmesSmsExampleIsRead() throws Exception {
        String readme = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("README.md")), "UTF-8");
        // Takes from README.md, read relative to the working directory, the first quoted --sign-in
        // argument whose first character is neither a quote nor "v".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\./start --sign-in \"([^\"v][^\"]*)\"").matcher(readme);
        assertTrue(m.find());
        BankSmsParser.ParsedBankTx tx = BankSmsParser.parseText(m.group(1));
        assertTrue(tx.valid);
        assertEquals(125_000_000L, tx.amount);
    }

    @Test
    public void russianSmsIsIncomeInRoublesAndBalanceLineIsNotTheAmount() {
        // Spaces group thousands here, and the 120 500 balance figure must not win over 15 000.
        BankSmsParser.ParsedBankTx tx = BankSmsParser.parseText("СберБанк: зачисление 15 000 ₽ зарплата. Баланс: 120 500 ₽");
        assertTrue(tx.valid);
        assertTrue(tx.isIncome);
        assertEquals(15_000L, tx.amount);
        assertEquals("RUB", tx.currency);
        assertEquals("SberBank", tx.detectedBank);

        // Text with no amount in it is not valid.
        assertFalse(BankSmsParser.parseText("hi").valid);
        assertFalse(BankSmsParser.parseText("موجودی حساب شما").valid);
    }

    @Test
    public void decimalAmountsKeepTheirWholeUnitsAndAnIncomingTransferIsIncome() {
        // Decimals are cut to whole units: 12.50 gives 12, and with a comma as the decimal
        // separator, 1 250,50 gives 1250.
        assertEquals(12L, BankSmsParser.parseText("Card debited 12.50 USD at the store").amount);
        BankSmsParser.ParsedBankTx tx = BankSmsParser.parseText("Сбербанк: входящий перевод 1 250,50 ₽ от Ивана");
        assertTrue(tx.isIncome);
        assertEquals(1_250L, tx.amount);
    }

    @Test
    public void importTxLinkCarriesKindAmountAndCurrency() {
        BankSmsParser.ParsedBankTx tx = BankSmsParser.parseDeepLink(
                Uri.parse("vazinaccounting://import-tx?kind=income&amount=2500&currency=usd&wallet=Cash&tag=trip"));
        assertTrue(tx.isIncome);
        assertEquals(2500L, tx.amount);
        assertEquals("USD", tx.currency);
        assertEquals("Cash", tx.detectedBank);
        assertEquals("trip", tx.projectTag);
        assertNull(BankSmsParser.parseDeepLink(Uri.parse("vazinaccounting://import-tx?kind=income&amount=0")));
    }

    @Test
    public void jalaliAndGregorianDatesConvertBothWays() {
        assertArrayEquals(new int[]{1404, 12, 17}, PersianUtils.gregorianToJalali(2026, 3, 8));
        // 2024-03-20 is 1403-01-01. The 30th of month 12 exists only in leap years and 1403/12/30
        // maps to 2025-03-20, while 1402/12/10 lands on the Gregorian leap day.
        assertArrayEquals(new int[]{1403, 1, 1}, PersianUtils.gregorianToJalali(2024, 3, 20));
        assertArrayEquals(new int[]{2026, 3, 8}, PersianUtils.jalaliToGregorian(1404, 12, 17));
        assertArrayEquals(new int[]{2025, 3, 20}, PersianUtils.jalaliToGregorian(1403, 12, 30));
        assertEquals("2024-02-29", PersianUtils.jalaliToIso(1402, 12, 10));
    }

    @Test
    public void currencyConversionPivotsThroughToman() {
        Context ctx = RuntimeEnvironment.getApplication();
        // IRR to TOMAN divides by ten: 1,000,000 becomes 100,000.
        assertEquals(100_000L, I18n.convertCurrency(ctx, 1_000_000L, "IRR", "TOMAN"));
        assertEquals(9L, I18n.convertCurrency(ctx, 10L, "USD", "EUR"));
        I18n.setRateToToman(ctx, "USD", 100_000f);
        // With USD set to 100,000 Toman, 50 USD is 5,000,000 Toman, or 50,000,000 IRR. Codes match
        // regardless of case, and converting between the same currency returns the amount
        // unchanged.
        assertEquals(50_000_000L, I18n.convertCurrency(ctx, 50L, "usd", "IRR"));
        assertEquals(42L, I18n.convertCurrency(ctx, 42L, "USD", "usd"));
    }
}
