package com.fendatro.smartconnect.activation;

/**
 * Voucher an activation request can carry.
 */
class VoucherData {

    private String voucherCode;

    String getVoucherCode() {
        return voucherCode;
    }
}
