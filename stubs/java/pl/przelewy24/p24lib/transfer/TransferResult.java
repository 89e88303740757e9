/*
 * Stand-in for Przelewy24's p24lib (pl.przelewy24.p24lib), which no registry serves.
 * The outcome TransferActivity.parseResult reads back; this stand-in's TransferActivity always
 * answers unpaid.
 */
package pl.przelewy24.p24lib.transfer;

/** Whether the transfer was paid. */
public class TransferResult {
    private final boolean success;

    TransferResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
