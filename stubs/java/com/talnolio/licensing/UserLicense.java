// Stand-in for the maker's com.talnolio.licensing.UserLicense, which is not part of these sources:
// the serialized holder of a licence (its serialized attribute map) and the maker's signature over it,
// as read by ls.service.license2.License2. The maker's serialVersionUID and field layout are unknown,
// so licence files made by the maker do not deserialize into this class.
package com.talnolio.licensing;

import java.io.Serializable;

public class UserLicense implements Serializable {

    private byte[] license;
    private byte[] signature;

    public byte[] getLicense() {
        return license;
    }

    public byte[] getSignature() {
        return signature;
    }
}
