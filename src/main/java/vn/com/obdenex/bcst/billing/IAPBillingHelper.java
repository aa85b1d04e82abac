/*
 * Declares an empty public class that has no fields or methods.
 */
package vn.com.obdenex.bcst.billing;

public class IAPBillingHelper {
}
