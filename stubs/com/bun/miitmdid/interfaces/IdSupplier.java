// Stand-in for the device vendors' OAID SDK (not served): only what MiitHelper calls.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
