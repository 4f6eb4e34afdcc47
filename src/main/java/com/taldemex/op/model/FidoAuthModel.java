/*
 * Holds seven public strings set once by the constructor, with no checks on any of them.
 */
package com.taldemex.op.model;

public class FidoAuthModel {


    public String reqType;
    public String OTP;
    public String RefCode;
    public String WLType;
    public String CID;
    public String EncInfo;
    public String socketAddress;

    public FidoAuthModel(String reqType,String OTP, String refCode, String WLType, String CID,String encInfo,String socketAddress) {
        // this. is used wherever a parameter has the same name as its field.
        this.reqType = reqType;
        this.OTP = OTP;
        RefCode = refCode;
        this.WLType = WLType;
        this.CID = CID;
        EncInfo = encInfo;
        this.socketAddress = socketAddress;
    }
}
