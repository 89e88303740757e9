/*
 * Stand-in for Przelewy24's p24lib (pl.przelewy24.p24lib), which no registry serves.
 * Wraps the transaction for TransferActivity; this stand-in's TransferActivity always answers
 * unpaid.
 */
package pl.przelewy24.p24lib.transfer.direct;

import java.io.Serializable;

/** A direct transfer request: the transaction plus the sandbox switch. */
public class TrnDirectParams implements Serializable {
    private final TransactionParams transactionParams;
    private boolean sandbox;

    private TrnDirectParams(TransactionParams transactionParams) {
        this.transactionParams = transactionParams;
    }

    public static TrnDirectParams create(TransactionParams transactionParams) {
        return new TrnDirectParams(transactionParams);
    }

    public TrnDirectParams setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
        return this;
    }
}
