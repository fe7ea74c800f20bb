// Stand-in for the User Messaging Platform's FormError (the UMP SDK is not served here): the error
// a failed consent update reports.
package com.google.android.ump;

public class FormError {
}
