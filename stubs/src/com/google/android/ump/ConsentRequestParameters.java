// Stand-in for the User Messaging Platform's ConsentRequestParameters (the UMP SDK is not served
// here): the request takes no parameters that the app sets.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
