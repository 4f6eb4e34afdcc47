/*
 * Reads sixteen named properties from a SOAP object into public strings, then DecryptProfile
 * replaces most of them in place with Aes256 plaintext, using the constant Standarts.StandartPass
 * as the password. The constructor must run first, and calling DecryptProfile a second time would
 * pass already-decrypted text back to Aes256.decrypt. Nine fields are decrypted unconditionally.
 * LogoPath falls back to empty on failure. ErrorCode is never decrypted. The last five are
 * decrypted only when present and non-empty.
 */
package com.taldemex.op.model;

import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.security.Aes256;

import org.ksoap2.serialization.SoapObject;

public class ProfileDownModel {

    public String TokenID;
    public String SecretKey;
    public String TimeStep;
    public String Algorithm;
    public String Counter;
    public String Length;
    public String OTPType;
    public String AppCode;
    public String TimeDrift;
    public String LogoPath;
    public String ErrorCode;
    public String PassReq;
    public String ProfileRP;
    public String OffTokenID;
    public String Unlock;
    public String ChangePass;

    /**
     * ProfileDet is expected to carry each named property; values are stored as received, still
     * encrypted, until DecryptProfile runs.
     */
    public ProfileDownModel(SoapObject ProfileDet){

        // Each property is fetched twice; one whose value is null leaves the field null instead of
        // calling toString on it.
        TokenID = ProfileDet.getProperty("TokenID") != null ? ProfileDet.getProperty("TokenID").toString() : null;
        SecretKey = ProfileDet.getProperty("SecretKey") != null ? ProfileDet.getProperty("SecretKey").toString() : null;
        TimeStep = ProfileDet.getProperty("TimeStep") != null ? ProfileDet.getProperty("TimeStep").toString() : null;
        Algorithm = ProfileDet.getProperty("Algorithm") != null ? ProfileDet.getProperty("Algorithm").toString() : null;
        Counter = ProfileDet.getProperty("Counter") != null ? ProfileDet.getProperty("Counter").toString() : null;
        Length = ProfileDet.getProperty("Length") != null ? ProfileDet.getProperty("Length").toString() : null;
        OTPType = ProfileDet.getProperty("OTPType") != null ? ProfileDet.getProperty("OTPType").toString() : null;
        TimeDrift = ProfileDet.getProperty("TimeDrift") != null ? ProfileDet.getProperty("TimeDrift").toString() : null;
        AppCode = ProfileDet.getProperty("AppCode") != null ? ProfileDet.getProperty("AppCode").toString() : null;
        LogoPath = ProfileDet.getProperty("LogoPath") != null ? ProfileDet.getProperty("LogoPath").toString() : null;
        // ErrorCode is read here but left as sent, since DecryptProfile never touches it.
        ErrorCode = ProfileDet.getProperty("ErrorCode") != null ? ProfileDet.getProperty("ErrorCode").toString() : null;
        PassReq = ProfileDet.getProperty("PassReq") != null ? ProfileDet.getProperty("PassReq").toString() : null;
        ProfileRP = ProfileDet.getProperty("ProfileRP") != null ? ProfileDet.getProperty("ProfileRP").toString() : null;
        OffTokenID = ProfileDet.getProperty("OffTokenID") != null ? ProfileDet.getProperty("OffTokenID").toString() : null;
        Unlock = ProfileDet.getProperty("Unlock") != null ? ProfileDet.getProperty("Unlock").toString() : null;
        ChangePass = ProfileDet.getProperty("ChangePass") != null ? ProfileDet.getProperty("ChangePass").toString() : null;

    }

    /**
     * An exception from any unconditional field stops the method, leaving earlier fields already
     * replaced and later ones still encrypted.
     */
    public void DecryptProfile() throws Exception {

        TokenID = Aes256.decrypt(TokenID, Standarts.StandartPass);
        SecretKey = Aes256.decrypt(SecretKey, Standarts.StandartPass);
        TimeStep = Aes256.decrypt(TimeStep, Standarts.StandartPass);
        Algorithm = Aes256.decrypt(Algorithm, Standarts.StandartPass);
        Counter = Aes256.decrypt(Counter, Standarts.StandartPass);
        Length = Aes256.decrypt(Length, Standarts.StandartPass);
        OTPType = Aes256.decrypt(OTPType, Standarts.StandartPass);
        TimeDrift = Aes256.decrypt(TimeDrift, Standarts.StandartPass);
        AppCode = Aes256.decrypt(AppCode,Standarts.StandartPass);
        // LogoPath alone tolerates a failed decrypt: any exception leaves it as an empty string
        // and decryption continues.
        try{
            LogoPath = Aes256.decrypt(LogoPath,Standarts.StandartPass);
        }catch (Exception ex){
            LogoPath = "";
        }

        // The five trailing fields may be absent: null or empty values are kept as they are, and
        // only non-empty ones are decrypted.
        if(PassReq != null && !PassReq.isEmpty())
            PassReq = Aes256.decrypt(PassReq,Standarts.StandartPass);
        if(ProfileRP != null && !ProfileRP.isEmpty())
            ProfileRP = Aes256.decrypt(ProfileRP,Standarts.StandartPass);
        if(OffTokenID != null && !OffTokenID.isEmpty())
            OffTokenID = Aes256.decrypt(OffTokenID,Standarts.StandartPass);
        if(Unlock != null && !Unlock.isEmpty())
            Unlock = Aes256.decrypt(Unlock,Standarts.StandartPass);
        if(ChangePass != null && !ChangePass.isEmpty())
            ChangePass = Aes256.decrypt(ChangePass,Standarts.StandartPass);

    }

}
