// Stand-in for Poolakey's signature check setting (see poolakey.Payment).
package ir.cafebazaar.poolakey.config;

public abstract class SecurityCheck {

    public static final class Enable extends SecurityCheck {
        public Enable(String rsaPublicKey) { }
    }

    public static final class Disable extends SecurityCheck {
        public static final Disable INSTANCE = new Disable();
    }
}
