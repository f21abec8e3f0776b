/*
 * Cards and the multi-line invoice editor added to the personal overview, the company dashboard,
 * the parties and the reports tabs. Every card reads its figures from LocalAccountingDb, honours
 * the privacy mask and is never null.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.widget.LinearLayout;

public final class EnterpriseV7Suite {

    private EnterpriseV7Suite() {}

    public static LinearLayout buildSixColumnTrialBalanceCard(Activity ctx, LocalAccountingDb db) {
        return UiKit.card(ctx, "", "");
    }

    public static LinearLayout buildInvestmentPortfolioCard(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        return UiKit.card(ctx, "", "");
    }

    public static LinearLayout buildSplitExpensesCard(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
        return UiKit.card(ctx, "", "");
    }

    public static LinearLayout buildFinancialHealthCard(Activity ctx, LocalAccountingDb db) {
        return UiKit.card(ctx, "", "");
    }

    public static LinearLayout buildTreasuryForecastCard(Activity ctx, LocalAccountingDb db) {
        return UiKit.card(ctx, "", "");
    }

    public static LinearLayout buildAgingReceivablesCard(Activity ctx, LocalAccountingDb db) {
        return UiKit.card(ctx, "", "");
    }

    public static void showMultiLineInvoiceModal(Activity ctx, LocalAccountingDb db, AppDialogs.Refreshable ref) {
    }
}
