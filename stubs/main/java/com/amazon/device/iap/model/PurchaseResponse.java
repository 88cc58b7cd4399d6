// Stand-in for the Amazon Appstore SDK (not served here in this version): only the members this app calls.
package com.amazon.device.iap.model;

/**
 * Unlike the Amazon SDK class, this stub has no getRequestId(), so responses carry no RequestId.
 */
public final class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED, PENDING, INACTIVE_BASE_SUBSCRIPTION
    }

    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "PurchaseResponse(" + requestStatus + ", " + receipt + ")";
    }
}
