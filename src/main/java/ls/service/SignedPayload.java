/*
 * Pairs serialized JSON bytes with their signature; the constructor stores both array references
 * as given.
 */
package ls.service;

public class SignedPayload {
    public final byte[] json;
    public final byte[] signature;

    SignedPayload(byte[] json, byte[] signature) {
        this.json = json;
        this.signature = signature;
    }
}
