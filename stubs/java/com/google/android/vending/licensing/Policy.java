// Stand-in for the licence library: the policy that decides from the last answer whether to allow access.
package com.google.android.vending.licensing;

public interface Policy {
    boolean allowAccess();
}
