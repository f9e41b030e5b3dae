// Stand-in for Poolakey's payment settings (see poolakey.Payment).
package ir.cafebazaar.poolakey.config;

public class PaymentConfiguration {

    public PaymentConfiguration(SecurityCheck localSecurityCheck) { }
}
