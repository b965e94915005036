// Stand-in for the MoPub SDK's consent manager, which can't be had here: the consent never
// changes, so no listener is kept or called.
package com.mopub.common.privacy;

public class PersonalInfoManager {

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
    }

    public void unsubscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
    }
}
