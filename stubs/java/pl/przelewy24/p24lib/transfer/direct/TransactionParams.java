/*
 * Stand-in for Przelewy24's p24lib (pl.przelewy24.p24lib), which no registry serves.
 * The transaction description that TrnDirectParams carries to TransferActivity; this stand-in
 * never contacts Przelewy24, and its TransferActivity always answers unpaid.
 */
package pl.przelewy24.p24lib.transfer.direct;

import java.io.Serializable;

/**
 * Data of one direct transfer, built with {@link Builder}. Amount is in the smallest unit of the
 * currency (grosze for PLN).
 */
public class TransactionParams implements Serializable {
    private final int merchantId;
    private final String crc;
    private final String sessionId;
    private final int amount;
    private final String currency;
    private final String description;
    private final String transferLabel;
    private final String email;
    private final String country;
    private final String client;
    private final String address;
    private final String language;
    private final int channel;
    private final String urlStatus;

    private TransactionParams(Builder builder) {
        merchantId = builder.merchantId;
        crc = builder.crc;
        sessionId = builder.sessionId;
        amount = builder.amount;
        currency = builder.currency;
        description = builder.description;
        transferLabel = builder.transferLabel;
        email = builder.email;
        country = builder.country;
        client = builder.client;
        address = builder.address;
        language = builder.language;
        channel = builder.channel;
        urlStatus = builder.urlStatus;
    }

    public int getAmount() {
        return amount;
    }

    /** Collects the transaction fields; each setter returns the builder. */
    public static class Builder {
        private int merchantId;
        private String crc;
        private String sessionId;
        private int amount;
        private String currency;
        private String description;
        private String transferLabel;
        private String email;
        private String country;
        private String client;
        private String address;
        private String language;
        private int channel;
        private String urlStatus;

        public Builder merchantId(int merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        public Builder crc(String crc) {
            this.crc = crc;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder amount(int amount) {
            this.amount = amount;
            return this;
        }

        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder transferLabel(String transferLabel) {
            this.transferLabel = transferLabel;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        public Builder client(String client) {
            this.client = client;
            return this;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder channel(int channel) {
            this.channel = channel;
            return this;
        }

        public Builder urlStatus(String urlStatus) {
            this.urlStatus = urlStatus;
            return this;
        }

        public TransactionParams build() {
            return new TransactionParams(this);
        }
    }
}
