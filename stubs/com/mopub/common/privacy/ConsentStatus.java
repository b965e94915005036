// Stand-in for the MoPub SDK's consent states, which can't be had here.
package com.mopub.common.privacy;

public enum ConsentStatus {
    EXPLICIT_YES
}
