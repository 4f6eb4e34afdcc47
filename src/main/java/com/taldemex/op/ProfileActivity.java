/*
 * Hosts the profile screen with bottom navigation and carries out second-factor approvals for the
 * loaded profile. A QR scan through ZXing's IntentIntegrator, or a "ProfileFido2" broadcast,
 * starts a request. firstAuth asks the FIDO server for a challenge. With no registered credential
 * it posts the request straight to NotificationService; otherwise it launches a FIDO2 sign intent.
 * The signed assertion comes back through onActivityResult to secondAuth, which builds a JSON body
 * from tempProfile and authModel, and AuthLastRest posts that body to the makeAssertion endpoint.
 * Static fields carry state between these steps, so onCreate must load profile, and authModel and
 * tempProfile must be set before the auth calls read them.
 */
package com.taldemex.op;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.taldemex.op.Helper.LoadingHelper;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.Services.Fido2Service;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.model.DeviceListModel;
import com.taldemex.op.model.FidoAuthModel;
import com.taldemex.op.security.Aes256;
import com.taldemex.op.security.Legacy.Base64;
import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.Fido2ApiClient;
import com.google.android.gms.fido.fido2.Fido2PendingIntent;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialType;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import database.DBHelper;
import database.models.Computers;
import database.models.Profile;
import database.models.Sites;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    BottomNavigationView navView;

    /**
     * Set in onCreate from the ProfileID extra and decrypted in place there. The QR handling and
     * the no-credential branches read its ProfileId, AppCode, DownID and NotifServiceAddress as
     * plain text.
     */
    public static Profile profile;
    /**
     * The profile being authorised. firstAuth sends its DownID to the FIDO server, and secondAuth
     * fills the request body from it. The QR path sets it to profile; the broadcast path loads it
     * by the received profileID.
     */
    public static Profile tempProfile;
    /**
     * Describes the pending request. secondAuth uses reqType to choose which extra fields to send,
     * and AuthLastRest uses it to choose the dialog. The QR path sets it here; the DeviceAccept
     * and WinLogin values are not assigned in this class.
     */
    public static FidoAuthModel authModel;
    /**
     * Only DeviceID is read, in the device branch of firstAuth, so it must be set before that
     * branch runs.
     */
    public static DeviceListModel dModel;
    /**
     * Written by secondAuth just before AuthLastRest uses it as the POST target.
     */
    public static String authURL = "";
    /**
     * True while the QR scanner is open, so that onStop does not close this screen. It is cleared
     * when the scan result arrives.
     */
    public static boolean isQR = false;
    /**
     * Supplies ComputerID, Username, Domain and ComputerName for the LoginLock request in
     * firstAuth.
     */
    public static Computers tempComp;

    private final int REQUEST_CODE_REGISTER = 1;
    /**
     * Passed to launchPendingIntent and matched in onActivityResult, so that only sign results
     * reach secondAuth.
     */
    private final int REQUEST_CODE_SIGN = 2;

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ProfileFido2");

        // The receiver is registered in onStart and removed in onStop, so broadcasts are handled
        // only while the screen is visible. RECEIVER_NOT_EXPORTED limits it to broadcasts from
        // this app.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(broadcastReceiver);
        // Leaving the foreground closes the screen, unless the stop came from opening the scanner,
        // which sets isQR before it starts.
        if (!isQR)
            onBackPressed();
    }

    // sign result and QR scan result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for request codes other than the scanner's, so null
        // here means the result came from the FIDO2 sign intent.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result == null) {
            if (data != null) {
                // Response message
                if (data.hasExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA)) {
                    byte[] responseBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA);
                    // Assertion bytes are acted on only for the sign request code.
                    if (requestCode == REQUEST_CODE_SIGN) {
                        try {
                            // A failure while decoding the assertion or building the request shows
                            // the failure dialog.
                            secondAuth(responseBytes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showCustomDialog(false, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showCustomDialog(false, false);
                        }
                    }
                }
                // Error message
                else if (data.hasExtra(Fido.FIDO2_KEY_ERROR_EXTRA)) {
                    byte[] errorBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_ERROR_EXTRA);
                    AuthenticatorErrorResponse authenticatorErrorResponse =
                            AuthenticatorErrorResponse.deserializeFromBytes(errorBytes);
                    // Joins the enum name of the error code with the authenticator's message text,
                    // separated by ": ".
                    String gmsMessage = authenticatorErrorResponse.getErrorCode().name() + ": " + authenticatorErrorResponse.getErrorMessage();
                    LoadingHelper.stopLoading();
                    new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.alert).setMessage(gmsMessage).show();
                }
            }
        }
        else {
            // Cleared so that the next onStop closes the screen normally.
            isQR = false;
            LoadingHelper.startLoading(ProfileActivity.this);
            // getContents is null when the scan is cancelled, and then only the loading indicator
            // is stopped.
            if (result.getContents() != null) {
                // The second test also accepts the Windows form, where "TaldeMex" is followed
                // directly by the payload with no "|" separator.
                if (result.getContents().split("\\|")[0].equals("TaldeMex") || result.getContents().startsWith("TaldeMex")) {
                    boolean IsSSO = false;
                    String ssoAddress = "";
                    // The first site named "SSO" decides the route. Its address becomes the FIDO
                    // address passed to firstAuth. Without such a site, the scan is sent straight
                    // to NotificationService further down.
                    List<Sites> sites = new DBHelper(ProfileActivity.this).GetSitesList(profile.ProfileId);
                    for (int i = 0; i < sites.size(); i++) {
                        if (sites.get(i).SiteName.equals("SSO")) {
                            IsSSO = true;
                            ssoAddress = sites.get(i).SiteAddress;
                            break;
                        }
                    }
                    if (IsSSO) {
                        // firstAuth reads DownID from tempProfile, so tempProfile must point at
                        // this profile first.
                        tempProfile = profile;

                        String contents = result.getContents();
                        String[] parts = contents.split("\\|");
                        // Web form is "TaldeMex|<field1>|<field2>". parts[1] and parts[2] must both
                        // exist, or the index error falls into the catch below.
                        if (parts[0].equals("TaldeMex")) {
                            // Web Login
                            try {
                                // Both fields are decrypted with the same fixed key. A decryption
                                // failure lands in the catches below, which stop the loading
                                // indicator without an alert.
                                String CID = Aes256.decrypt(parts[1], "QR_WEB_KEY_PLACEHOLDER");

                                String encInfo = Aes256.decrypt(parts[2], "QR_WEB_KEY_PLACEHOLDER");

                                // parts[2] is stored still encrypted as the sixth argument, alongside
                                // its decrypted text.
                                authModel = new FidoAuthModel("QRLogin", "", CID, "", "", parts[2], encInfo);
                                // Passes "QRLogin" as the type, which covers both QR forms in
                                // firstAuth. authModel.reqType still tells the web form apart from
                                // the other form.
                                firstAuth(profile.ProfileId, ssoAddress, profile.NotifServiceAddress, "QRLogin");
                            } catch (JSONException e) {
                                LoadingHelper.stopLoading();
                                e.printStackTrace();
                            } catch (Exception e) {
                                LoadingHelper.stopLoading();
                                e.printStackTrace();
                            }
                        } else if (contents.substring(0,8).equals("TaldeMex")) {
                            // Windows Login
                            try {
                                // Strips the prefix, decrypts the rest, then splits it on the
                                // "(;auth;)" separator. For example, "LOG(;auth;)X" gives ["LOG",
                                // "X"].
                                contents = contents.substring(8);

                                contents = Aes256.decrypt(contents, "QR_WINDOWS_KEY_PLACEHOLDER");
                                parts = contents.split("\\(;auth;\\)");

                                String otp = Standarts.GenerateOTP(profile, ProfileActivity.this);

                                // Only the "LOG" command is acted on. Any other command is an
                                // incorrect QR.
                                if (parts[0].equals("LOG")) {
                                    // Re-encrypts the command, parts[1] and the fresh OTP under
                                    // the ProfileId key. The result becomes EncInfo, which
                                    // secondAuth later sends with the OTP for reqType WLQRLogin.
                                    String encinfo = Aes256.encrypt("LOG(;auth;)" + parts[1] + "(;auth;)" + otp, profile.ProfileId);
                                    authModel = new FidoAuthModel("WLQRLogin", otp, "", "", "", encinfo, "");
                                    firstAuth(profile.ProfileId, ssoAddress, profile.NotifServiceAddress, "QRLogin");
                                }
                                else {
                                    LoadingHelper.stopLoading();
                                    new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                }
                            } catch (Exception e) {
                                LoadingHelper.stopLoading();
                                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                builder.setTitle(R.string.alert);
                                builder.setMessage(R.string.incorrectQR);
                                builder.show();
                            }
                        }
                        else
                        {
                            LoadingHelper.stopLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                            builder.setTitle(R.string.alert);
                            builder.setMessage(R.string.incorrectQR);
                            builder.show();
                        }
                    }
                    else
                    {
                        // Without an SSO site no FIDO step happens; the scan is handed to
                        // NotificationService at once, and any exception shows the incorrect-QR
                        // alert.
                        try {
                            String contents = result.getContents();
                            String[] parts = contents.split("\\|");

                            if (parts[0].equals("TaldeMex")) {
                                // Web login etc.
                                NotificationService.SetURL(profile.NotifServiceAddress);

                                // The decrypted field is rejoined with ProfileId, AppCode and the
                                // OTP, separated by "(;auth;)", and encrypted again as a single
                                // string.
                                String enc = Aes256.decrypt(parts[1], Standarts.StandartPass);

                                String otp = Standarts.GenerateOTPDec(profile, ProfileActivity.this);

                                if (NotificationService.SetQR(Aes256.encrypt(profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + otp + "(;auth;)" + enc, Standarts.StandartPass)))
                                    showCustomDialog(true, false);
                                else
                                    showCustomDialog(false, false);
                            } else if (contents.substring(0,8).equals("TaldeMex")) {
                                // Windows Login
                                NotificationService.SetURL(profile.NotifServiceAddress);
                                // CreateCredential's result, cast to String, is decrypted with the
                                // ProfileId key. The resulting pid is the target passed to
                                // SetDLogin.
                                String pid = (String) NotificationService.CreateCredential(profile.ProfileId);

                                pid = Aes256.decrypt(pid, profile.ProfileId);
                                String otp = Standarts.GenerateOTP(profile, ProfileActivity.this);

                                contents = contents.substring(8);
                                contents = Aes256.decrypt(contents, "QR_WINDOWS_KEY_PLACEHOLDER");
                                parts = contents.split("\\(;auth;\\)");

                                if (parts[0].equals("LOG")) {
                                    // The boolean result of SetDLogin picks the success or failure
                                    // dialog.
                                    if (NotificationService.SetDLogin(pid, Aes256.encrypt("LOG(;auth;)" + parts[1] + "(;auth;)" + otp, profile.ProfileId)))
                                        showCustomDialog(true, false);
                                    else
                                        showCustomDialog(false, false);
                                }
                                else
                                {
                                    LoadingHelper.stopLoading();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                    builder.setTitle(R.string.alert);
                                    builder.setMessage(R.string.incorrectQR);
                                    builder.show();
                                }
                            }
                            else
                            {
                                LoadingHelper.stopLoading();
                                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                builder.setTitle(R.string.alert);
                                builder.setMessage(R.string.incorrectQR);
                                builder.show();
                            }
                        } catch (Exception e) {
                            LoadingHelper.stopLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                            builder.setTitle(R.string.alert);
                            builder.setMessage(R.string.incorrectQR);
                            builder.show();
                        }
                    }
                } else {
                    LoadingHelper.stopLoading();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle(R.string.alert);
                    builder.setMessage(R.string.incorrectQR);
                    builder.show();
                }
            }
            else LoadingHelper.stopLoading();
        }
    }

    /**
     * The "Notification" extra selects the action. LoginLockWinLogin and DeviceAccept both load
     * tempProfile by profileID and call firstAuth with the received FIDO and service addresses.
     * Any other value is ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String NotifType = intent.getStringExtra("Notification");
            if (NotifType.equals("LoginLockWinLogin"))
            {
                String profileId = intent.getStringExtra("profileID");
                String FPAddress = intent.getStringExtra("fidoAddress");
                String SerAddress = intent.getStringExtra("serviceAddress");

                DBHelper dbHelper = new DBHelper(getBaseContext());
                // Loaded as stored; firstAuth's no-credential branches and secondAuth decrypt it
                // in place before use.
                tempProfile = dbHelper.getProfileByID(profileId);

                try {
                    firstAuth(profileId, FPAddress, SerAddress, "LoginLock");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (NotifType.equals("DeviceAccept"))
            {
                String profileId = intent.getStringExtra("profileID");
                String FPAddress = intent.getStringExtra("fidoAddress");
                String SerAddress = intent.getStringExtra("serviceAddress");

                DBHelper dbHelper = new DBHelper(getBaseContext());
                tempProfile = dbHelper.getProfileByID(profileId);

                try {
                    firstAuth(profileId, FPAddress, SerAddress, "DeviceAccept");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sets Fido2Service's base URL to the scheme, host and port of serviceAddress, then requests a
     * challenge for tempProfile.DownID. The JSON reply must hold "challenge" and
     * "allowCredentials". An empty credential list sends the request through NotificationService,
     * with type choosing the branch. Otherwise the FIDO2 sign flow continues in onActivityResult.
     */
    public void firstAuth(String profileId, String fidoAddress, String serviceAddress, String type) throws JSONException {
        try {
            // A malformed service address is only logged, and the challenge request still runs.
            Fido2Service.SetURL(GetEmptyURL(serviceAddress));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String challRes = Fido2Service.AuthFirst(tempProfile.DownID, "1", fidoAddress);
        JSONObject ch = new JSONObject(challRes);

        String challenge = ch.getString("challenge");
        JSONArray array = ch.getJSONArray("allowCredentials");
        List<PublicKeyCredentialDescriptor> keyDescriptors = new ArrayList<>();
        // An empty allowCredentials array means the user has no credential to sign with.
        if (array.length() == 0) {
            // No registered credential: send the request directly to the notification service
            if (type.equals("LoginLock")) {
                try {
                    // WindowsLogin
                    tempProfile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);

                    // Set lock
                    NotificationService.SetURL(profile.NotifServiceAddress);

                    // The encrypted pid from CreateCredential is decrypted with the ProfileId key.
                    // The command, computer id and details are then each encrypted with that same
                    // key.
                    String pid = (String) NotificationService.CreateCredential(profile.ProfileId);

                    pid = Aes256.decrypt(pid, profile.ProfileId);
                    String req = Aes256.encrypt("LOG", profile.ProfileId);
                    // tempComp must have been set beforehand. If it is null, the failure dialog
                    // is shown.
                    String comid = Aes256.encrypt(tempComp.ComputerID, profile.ProfileId);
                    String otp = Standarts.GenerateOTP(profile, getApplicationContext());

                    // Joins Username, Domain, ComputerName and the OTP with "(;auth;)" before
                    // encrypting them.
                    String enc = Aes256.encrypt(tempComp.Username + "(;auth;)" + tempComp.Domain + "(;auth;)" + tempComp.ComputerName + "(;auth;)" + otp, profile.ProfileId);

                    // The boolean result of SetComProcess picks the success or failure dialog.
                    if (NotificationService.SetComProcess(pid, req, comid, enc)) {
                        // Success
                        showCustomDialog(true, false);
                    } else {
                        // Failed
                        showCustomDialog(false, false);
                    }
                } catch (Exception e) {
                    showCustomDialog(false, false);
                }
            }
            else if (type.equals("QRLogin"))
            {
                // The QR login goes straight to the notification service, as without an SSO site;
                // profile is already decrypted.
                try {
                    NotificationService.SetURL(profile.NotifServiceAddress);
                    boolean sent;
                    // The web form sends ProfileId, AppCode, OTP, RefCode and socketAddress as one
                    // encrypted string. The other form sends the already encrypted EncInfo to the
                    // pid that CreateCredential returns.
                    if (authModel.reqType.equals("QRLogin"))
                        sent = NotificationService.SetQR(Aes256.encrypt(profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + Standarts.GenerateOTPDec(profile, ProfileActivity.this) + "(;auth;)" + authModel.RefCode + "(;auth;)" + authModel.socketAddress, Standarts.StandartPass));
                    else
                        sent = NotificationService.SetDLogin(Aes256.decrypt((String) NotificationService.CreateCredential(profile.ProfileId), profile.ProfileId), authModel.EncInfo);
                    showCustomDialog(sent, false);
                } catch (Exception e) {
                    showCustomDialog(false, false);
                }
            }
            else
            {
                try {
                    // Any failure in this branch shows the failure dialog.
                    tempProfile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);

                    NotificationService.SetURL(profile.NotifServiceAddress);

                    // DownID, DeviceID and the request code "1" are each encrypted with
                    // StandartPass. The OTP is sent as generated.
                    String pid = profile.DownID;
                    String cid;
                    String req = "1";
                    String otp;
                    try {
                        pid = Aes256.encrypt(pid, Standarts.StandartPass);
                        // dModel must have been set before this branch runs.
                        cid = Aes256.encrypt(dModel.DeviceID, Standarts.StandartPass);
                        req = Aes256.encrypt(req, Standarts.StandartPass);
                        otp = Standarts.GenerateOTP(profile, getBaseContext());
                        if (NotificationService.SetDevice(pid, cid, req, otp)) {
                            // Success
                            showCustomDialog(true, false);
                        } else {
                            // Failed
                            showCustomDialog(false, false);
                        }
                    } catch (Exception e) {
                        showCustomDialog(false, false);
                    }
                } catch (Exception e) {
                    showCustomDialog(false, false);
                }
            }
        }
        else {
            // Each credential id arrives URL-safe base64 encoded and is decoded to raw bytes for
            // the allow list. The challenge is decoded the same way.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                keyDescriptors.add(new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY.toString(), Base64.decode(object.getString("id"), Base64.URL_SAFE), null));
            }
            PublicKeyCredentialRequestOptions requestOptions = new PublicKeyCredentialRequestOptions.Builder()
                    .setRpId(fidoAddress)
                    .setAllowList(keyDescriptors)
                    .setChallenge(Base64.decode(challenge, Base64.URL_SAFE))
                    .build();
            Fido2ApiClient fido2ApiClient = Fido.getFido2ApiClient(getApplicationContext());
            // getSignIntent runs asynchronously. On success, the pending intent is launched with
            // REQUEST_CODE_SIGN, so the authenticator's answer arrives in onActivityResult.
            Task<Fido2PendingIntent> SignTask = fido2ApiClient.getSignIntent(requestOptions);
            SignTask.addOnSuccessListener(authenticationPendingIntent -> {
                if (authenticationPendingIntent.hasPendingIntent()) {
                    try {
                        authenticationPendingIntent.launchPendingIntent(ProfileActivity.this, REQUEST_CODE_SIGN);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    /**
     * Encodes the assertion's key handle, signature, authenticator data and client data in
     * standard base64 without line breaks, then assembles a credential-shaped JSON body. The key
     * handle is used as both id and rawId. Fields that depend on authModel.reqType are added
     * before AuthLastRest posts the body.
     */
    public void secondAuth(byte[] data) throws Exception {
        AuthenticatorAssertionResponse authAssertion = AuthenticatorAssertionResponse.deserializeFromBytes(data);
        String credId = Base64.encodeToString(authAssertion.getKeyHandle(), Base64.NO_WRAP);
        String sig = Base64.encodeToString(authAssertion.getSignature(), Base64.NO_WRAP);
        String auth = Base64.encodeToString(authAssertion.getAuthenticatorData(), Base64.NO_WRAP);
        String clientData = Base64.encodeToString(authAssertion.getClientDataJSON(), Base64.NO_WRAP);

        DBHelper dbHelper = new DBHelper(ProfileActivity.this);
        // This local name hides the static profile field; from here on, profile means tempProfile.
        Profile profile = ProfileActivity.tempProfile;

        try {
            // A decryption failure is ignored, and the fields are sent as they are.
            profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
        } catch (Exception e) {
        }
        JSONObject response = new JSONObject();
        response.put("clientDataJSON", clientData);
        response.put("signature", sig);
        response.put("userHandle", "");
        response.put("authenticatorData", auth);
        JSONObject object = new JSONObject();
        object.put("appCode", profile.AppCode);
        object.put("serviceAddress", profile.NotifServiceAddress);
        authURL = GetAuthURL(profile.NotifServiceAddress);
        object.put("profileId", profile.ProfileId);
        object.put("downId", profile.DownID);
        // A reqType that matches none of these branches sends only the common fields.
        if (authModel.reqType.equals("WinLogin")) {
            object.put("otp", authModel.OTP);
            object.put("encInfo", authModel.EncInfo);
            object.put("reqType", authModel.reqType);
            object.put("wlType", authModel.WLType);
            object.put("cId", authModel.CID);
        }
        else if (authModel.reqType.equals("DeviceAccept"))
        {
            object.put("otp", authModel.OTP);
            object.put("encInfo", authModel.EncInfo);
            object.put("reqType", authModel.reqType);
            object.put("wlType", authModel.WLType);
            object.put("cId", authModel.CID);
            object.put("refCode", authModel.RefCode);
        }
        else if (authModel.reqType.equals("QRLogin"))
        {
            // QRLogin generates a fresh OTP here instead of using authModel.OTP.
            object.put("otp", Standarts.GenerateOTP(profile, getBaseContext()));
            object.put("data", authModel.EncInfo);
            object.put("refCode", authModel.RefCode);
            object.put("reqType", authModel.reqType);
            object.put("socketAddress", authModel.socketAddress);
        }
        else if (authModel.reqType.equals("WLQRLogin"))
        {
            object.put("otp", authModel.OTP);
            object.put("encInfo", authModel.EncInfo);
            object.put("reqType", authModel.reqType);
        }

        object.put("type", "public-key");
        object.put("id", credId);
        object.put("rawId", credId);
        object.put("extensions", new JSONObject());
        object.put("response", response);

        AuthLastRest(object);
    }

    /**
     * Keeps only protocol, host and any explicit port from the URL, dropping path, query and user
     * info, and appends "/makeAssertion".
     */
    public String GetAuthURL(String url) throws MalformedURLException {
        URL aURL = new URL(url);
        String protocol = aURL.getProtocol();
        String authority = aURL.getHost();
        int port = aURL.getPort();
        String adr = "";

        // getPort returns -1 when the URL names no port, so no ":port" part is written.
        if (port == -1)
            adr = String.format("%s://%s", protocol, authority);
        else
            adr = String.format("%s://%s:%d", protocol, authority, port);

        return adr + "/makeAssertion";
    }
    public String GetEmptyURL(String url) throws MalformedURLException {
        URL aURL = new URL(url);
        String protocol = aURL.getProtocol();
        String authority = aURL.getHost();
        int port = aURL.getPort();
        String adr = "";

        if (port == -1)
            adr = String.format("%s://%s", protocol, authority);
        else
            adr = String.format("%s://%s:%d", protocol, authority, port);

        return adr;
    }

    public void AuthLastRest(JSONObject object) {
        JsonObjectRequest jsonObjectRequest = null;
        // Volley delivers both callbacks on the main thread, where the dialogs and the navigation
        // change are made. A new request queue is created on each call.
        jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, authURL, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A "Results" value of "OK" or "True" counts as success. "False" or any other
                    // value counts as failure, and the "Notification" request type then shows the
                    // notification-rejected text.
                    if (response.get("Results").equals("OK") || response.get("Results").equals("True")) {
                        // Success
                        if (authModel.reqType.equals("DeviceAccept"))
                        {
                            // After a device is accepted, the bottom navigation switches to the
                            // device tab before the dialog appears.
                            navView.setSelectedItemId(R.id.navigation_device);
                            showCustomDialog(true, false);
                        }
                        else
                            showCustomDialog(true, false);
                    } else if (response.get("Results").equals("True")) {
                        // Success
                        if (authModel.reqType.equals("DeviceAccept"))
                        {
                            navView.setSelectedItemId(R.id.navigation_device);
                            showCustomDialog(true, false);
                        }
                        else
                            showCustomDialog(true, false);
                    } else if (response.get("Results").equals("False")) {
                        // Failed
                        if (authModel.reqType.equals("Notification"))
                            showCustomDialog(false, true);
                        else
                            showCustomDialog(false, false);
                    } else {
                        // Failed
                        if (authModel.reqType.equals("Notification"))
                            showCustomDialog(false, true);
                        else
                            showCustomDialog(false, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure replaces the result dialog with an alert showing
                // Volley's error message.
                LoadingHelper.stopLoading();
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                builder.setTitle("Uyarı!");
                builder.setMessage(error.getMessage());
                builder.show();
            }
        });

        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Stops the loading indicator, then fills the custom_dialog layout with one of four message
     * and icon pairs, chosen by success and whether the request is a notification. The dialog
     * closes itself 3000 ms after it is shown.
     */
    public void showCustomDialog(boolean isSuccess, boolean isNotification) {
        final int AUTO_DISMISS_MILLIS = 3000;
        LoadingHelper.stopLoading();

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView title = dialog.findViewById(R.id.txtAlertTitle);
        TextView message = dialog.findViewById(R.id.txtAlertMessage);
        ImageView image = dialog.findViewById(R.id.imageAlert);

        if(isSuccess) {
            // INVISIBLE hides the title but keeps its space, so the layout does not shift between
            // success and failure.
            title.setVisibility(View.INVISIBLE);

            if(isNotification) {
                title.setText(R.string.alert);
                message.setText(R.string.notificationConfirm);
                image.setImageResource(R.drawable.ic_success);
            } else {
                title.setText(R.string.alert);
                message.setText(R.string.processSuccess);
                image.setImageResource(R.drawable.ic_success);
            }
        }
        else {
            title.setVisibility(View.VISIBLE);

            if(isNotification) {
                title.setText(R.string.alert);
                message.setText(R.string.notificationReject);
                image.setImageResource(R.drawable.ic_failed);
            } else {
                title.setText(R.string.alert);
                message.setText(R.string.processFailed);
                image.setImageResource(R.drawable.ic_failed);
            }
        }

        // Dismiss the dialog automatically after a short delay
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The timer ticks every 100 ms, but only onFinish does anything.
                new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Checks isShowing so that a dialog the user has already closed is not
                        // dismissed again.
                        if (((Dialog) dialogInterface).isShowing()) {
                            dialogInterface.dismiss();
                        }
                    }
                }.start();
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        navView = findViewById(R.id.nav_view_profile);

        // FLAG_SECURE blocks screenshots and screen recording of this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        // These four destinations count as top level, so the action bar shows no Up arrow on them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_profile, R.id.navigation_computers, R.id.navigation_device, R.id.navigation_setting)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_profile);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Set tabbar custom
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replaces the default title with the custom_tabbar view, whose buttons are configured
        // below.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_tabbar);
        getSupportActionBar().setBackgroundDrawable(this.getDrawable(R.drawable.header_background));

        getWindow().setBackgroundDrawable(this.getDrawable(R.drawable.header_background));

        // Button Settings
        Button btPrf = getSupportActionBar().getCustomView().findViewById(R.id.btnInfo);
        // The info button is hidden, and the language button is reused as the QR scan button.
        btPrf.setVisibility(View.GONE);
        Button bt = getSupportActionBar().getCustomView().findViewById(R.id.btnLang);
        TextView title = getSupportActionBar().getCustomView().findViewById(R.id.tbTitle);
        title.setGravity(Gravity.START);
        bt.setForeground(getDrawable(R.drawable.qr_2));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isQR is set before the scanner opens, so the onStop that follows keeps this
                // screen alive.
                isQR = true;
                MainActivity.tempName = profile.ProfileName;
                IntentIntegrator integrator = new IntentIntegrator(ProfileActivity.this);
                integrator.setOrientationLocked(false);
                integrator.setPrompt("");
                integrator.setBeepEnabled(false);
                // Only QR codes are accepted. The result returns through onActivityResult, where
                // parseActivityResult is non-null.
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.initiateScan();
            }
        });
        // Get profile
        Bundle extras = getIntent().getExtras();
        // The intent must carry the ProfileID and Type extras.
        String id = extras.getString("ProfileID");
        String type = extras.getString("Type");
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        profile = dbHelper.getProfileByID(id);
        try {
            // The profile is decrypted in place once here. A failure is only logged, and later
            // code reads the fields as they are.
            profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "Computers" opens the computers tab. Any other Type, including "OfflineProfile", opens
        // the profile tab.
        if (type.equals("Computers")) {
            navView.setSelectedItemId(R.id.navigation_computers);
        } else if (type.equals("OfflineProfile")) {
            navView.setSelectedItemId(R.id.navigation_profile);
        }
        else
            navView.setSelectedItemId(R.id.navigation_profile);
    }
}
