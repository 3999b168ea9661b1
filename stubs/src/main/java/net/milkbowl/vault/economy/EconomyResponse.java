/*
 * Stand-in for Vault's EconomyResponse: the outcome of a balance change.
 */
package net.milkbowl.vault.economy;

public final class EconomyResponse {
    /** Whether the economy carried out the change. */
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    private final ResponseType type;

    /** Amount, balance and error message are the host's too; the plug-in only asks about success. */
    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
