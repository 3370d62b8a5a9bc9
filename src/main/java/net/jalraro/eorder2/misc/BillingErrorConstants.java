/*
 * Constants for a billing-error broadcast: its filter name, the message extra key and the
 * trial-expired message text.
 */
package net.jalraro.eorder2.misc;

public interface BillingErrorConstants
{
    public static final String BROADCAST_INTENT_FILER_NAME = "billing_error";
    public static final String ARG_MESSAGE = "msg";

    public static final String MESSAGE_WHEN_TRIAL_ENDS = "Your trial period has expired";
}
