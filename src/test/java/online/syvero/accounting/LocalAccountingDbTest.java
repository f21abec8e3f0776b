/*
 * Runs company creation, sales invoices, treasury receipts and reversals, cheque transitions,
 * wallet transfers and backup restore through LocalAccountingDb. It then checks account balances
 * by code and that no journal entry is left unbalanced. Each test builds its database on the
 * Robolectric application.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;

import android.database.Cursor;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The books' public operations, through LocalAccountingDb as the dialogs call them. */
@RunWith(RobolectricTestRunner.class)
public class LocalAccountingDbTest {

    private LocalAccountingDb db;

    @Before
    public void setUp() {
        db = new LocalAccountingDb(RuntimeEnvironment.getApplication());
    }

    /** Entry numbers whose debit and credit totals differ. */
    private int unbalancedEntries() {
        // Groups lines by entry_no and keeps entries whose debit and credit sums differ, so a
        // count of 0 means every entry balances.
        Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT entry_no FROM journal_lines GROUP BY entry_no HAVING SUM(debit) <> SUM(credit)", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private long scalar(String sql, String... args) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, args);
        // Yields -1 when the query returns no row.
        long v = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return v;
    }

    private int newCompany(long capital) {
        // Every company here is USD with 10% VAT, which the cash sales test's arithmetic relies
        // on.
        return db.createOrganization("Acme", "US", "USD", "GREGORIAN", 10, "TX-1", capital);
    }

    @Test
    public void creatingACompanySeedsBalancedBooksAndMakesItActive() {
        int id = newCompany(50_000);
        assertEquals(id, db.getActiveOrgId());
        assertEquals("USD", db.getActiveOrg().baseCurrency);
        // The 50,000 capital shows on both 1201 and 3101, and the entry holding it balances.
        assertEquals(50_000, db.getAccountBalance("1201"));
        assertEquals(50_000, db.getAccountBalance("3101"));
        assertFalse(db.getPartyNames().isEmpty());
        assertEquals(2, db.getItemNames().size());
        assertEquals(0, unbalancedEntries());
    }

    @Test
    public void cashSalesInvoicePostsABalancedEntryWithVat() {
        newCompany(0);
        String service = db.getItemNames().get(0);
        // Passing true for the eighth and ninth arguments with account "1201" posts the sale as
        // paid into that account, with VAT added.
        long invoiceId = db.postProInvoice("2026-01-10", "SALES", db.getPartyNames().get(0), service,
                3, 1000, 500, true, true, "1201", "");
        assertTrue(invoiceId > 0);
        // 3 × 1000 − 500 = 2500 net, 10% VAT → 2750 paid into the bank.
        assertEquals(2750, db.getAccountBalance("1201"));
        assertEquals(2750, scalar("SELECT total_amount FROM invoices WHERE invoice_no = ?", String.valueOf(invoiceId)));
        assertEquals(0, unbalancedEntries());
    }

    @Test
    public void treasuryReceiptRaisesTheBankAndReversalUndoesIt() {
        newCompany(0);
        // A RECEIPT of 7000 into 1201 writes a treasury_receipts row and returns its journal entry
        // number.
        long entry = db.recordTreasuryTransfer("2026-01-11", "RECEIPT", db.getPartyNames().get(0), "1201", 7000, "R-1", "");
        assertEquals(7000, db.getAccountBalance("1201"));
        assertEquals(1, scalar("SELECT COUNT(*) FROM treasury_receipts"));

        assertTrue(db.reverseJournalEntry(entry) > 0);
        assertEquals(0, db.getAccountBalance("1201"));
        // Only the first reversal posts: a second attempt returns -2 and an unknown entry number
        // returns -1.
        assertEquals(-2L, db.reverseJournalEntry(entry));
        assertEquals(-1L, db.reverseJournalEntry(99_999));
        assertEquals(0, unbalancedEntries());
    }

    @Test
    public void receivedChequeMovesToTheBankAndClears() {
        newCompany(0);
        // A RECEIVED cheque first lands on 1305. IN_BANK moves it to 1306 and CLEARED to 1201, and
        // each step leaves the previous account at zero.
        db.addCheque("CH-1", "SY-1", "RECEIVED", db.getPartyNames().get(0), "Bank", "2026-02-01", 4000);
        int id = (int) scalar("SELECT id FROM cheques WHERE cheque_no = 'CH-1'");
        assertEquals(4000, db.getAccountBalance("1305"));

        db.transitionChequeStatus(id, "IN_BANK", null);
        assertEquals(0, db.getAccountBalance("1305"));
        assertEquals(4000, db.getAccountBalance("1306"));
        db.transitionChequeStatus(id, "CLEARED", null);
        assertEquals(0, db.getAccountBalance("1306"));
        assertEquals(4000, db.getAccountBalance("1201"));
        assertEquals(1, scalar("SELECT COUNT(*) FROM cheques WHERE status = 'CLEARED'"));
        assertEquals(0, unbalancedEntries());
    }

    @Test
    public void walletTransferMovesEachLegInItsOwnCurrency() {
        db.addPersonalWallet("Dollars", "USD", 100);
        db.addPersonalWallet("Rials", "IRR", 0);
        // 40 leaves the USD wallet and 117,620,000 enters the IRR wallet; each amount is taken as
        // given, in its own wallet's currency.
        db.transferBetweenWallets("Dollars", "Rials", 40, 117_620_000, "exchange");
        assertEquals(60, db.getWalletBalance("Dollars"));
        assertEquals(117_620_000, db.getWalletBalance("Rials"));
    }

    @Test
    public void backupHoldsTheLastWriteAndRestoreBringsItBack() throws Exception {
        // As on a device, committed pages wait in the write-ahead log until a checkpoint.
        db.setWriteAheadLoggingEnabled(true);
        db.addPersonalWallet("Before", "USD", 5);
        // The backup is taken while "Before" may still sit only in the log, so it must carry the
        // log's contents.
        File backup = db.createDatabaseBackupFile();
        assertTrue(backup.getName().endsWith(".vazinbak"));
        db.addPersonalWallet("After", "USD", 7);

        // Restoring replaces the live database, dropping "After", which was written since the
        // backup.
        db.restoreDatabaseFromBackup(backup);
        assertEquals(5, db.getWalletBalance("Before"));
        assertFalse(db.getWalletNames().contains("After"));

        File bad = new File(backup.getParentFile(), "bad.vazinbak");
        // A 10-byte file is rejected with IllegalArgumentException, and the live data is left as
        // it was.
        java.nio.file.Files.write(bad.toPath(), new byte[10]);
        try {
            db.restoreDatabaseFromBackup(bad);
            fail("a short file is no backup");
        } catch (IllegalArgumentException expected) {
            assertTrue(db.getWalletNames().contains("Before"));
        }
    }
}
