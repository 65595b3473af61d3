/* Stand-in for the Baidu platform SDK's PayOrderInfo (the SDK is not served by any registry): the order's fields. */
package com.baidu.platformsdk;

public class PayOrderInfo {
    public String cooperatorOrderSerial;
    public String cpUid;
    public String productName;
    public long totalPriceCent;
    public int ratio;
    public String extInfo;

    public void setCooperatorOrderSerial(String value) {
        cooperatorOrderSerial = value;
    }

    public void setCpUid(String value) {
        cpUid = value;
    }

    public void setProductName(String value) {
        productName = value;
    }

    public void setTotalPriceCent(long value) {
        totalPriceCent = value;
    }

    public void setRatio(int value) {
        ratio = value;
    }

    public void setExtInfo(String value) {
        extInfo = value;
    }
}
