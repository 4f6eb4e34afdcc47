package com.taldemex.op;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.an.biometric.BiometricCallback;
import com.an.biometric.BiometricManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.taldemex.op.Helper.GetToken;
import com.taldemex.op.Helper.LoadingHelper;
import com.taldemex.op.Helper.SendToken;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.Services.Fido2Service;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.model.FidoAuthModel;
import com.taldemex.op.model.ProfileDownModel;
import com.taldemex.op.security.Aes256;
import com.taldemex.op.security.Legacy.Base64;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.Fido2PendingIntent;
import com.google.android.gms.fido.fido2.api.common.Attachment;
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria;
import com.google.android.gms.fido.fido2.api.common.EC2Algorithm;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialType;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import database.DBHelper;
import database.models.Computers;
import database.models.Notification;
import database.models.PhoneInformation;
import database.models.Profile;
import database.models.SendTokenModel;
import database.models.Sites;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Also acts as the BiometricCallback for every fingerprint prompt it starts, so all biometric
 * outcomes, from any flow, land in the on... methods at the end of this class.
 */
public class MainActivity extends AppCompatActivity implements BiometricCallback{

    /**
     * Profile of the request waiting for a biometric, password or FIDO2 result; firstAuth,
     * secondAuth and onAuthenticationSuccessful read it instead of taking it as a parameter, so it
     * must be assigned before any of those flows is started.
     */
    public static Profile tempProfile;
    /**
     * tempProfileID, tempAppCode and tempRP are written by firstRegister and read by
     * secondRegister and RegisterLastRest, which run after the FIDO2 registration activity
     * returns.
     */
    public static String tempProfileID="";
    public static String tempAppCode="";
    /**
     * Holds either the profile name taken from a list row in OnClickQR (looked up with
     * getProfileByName) or a computer's GivenName for the favourite-computer flows (matched
     * against GivenName in onAuthenticationSuccessful); the flow that last wrote it decides its
     * meaning.
     */
    public static String tempName="";
    public static String tempRP="";
    /**
     * Computer the pending lock/login request targets; firstAuth's "LoginLock" fallback reads its
     * ComputerID, Username, Domain and ComputerName when the server holds no FIDO2 credential.
     */
    public static Computers favModel;
    /**
     * Bottom navigation bar; UpdateBadge writes the notification count on it, so it has to be
     * assigned in onCreate before the first UpdateBadge call.
     */
    BottomNavigationView navView;
    /**
     * Rebuilt for each prompt; authenticate(MainActivity.this) routes the outcome to this
     * activity's BiometricCallback methods.
     */
    BiometricManager mBiometricManager;
    /**
     * Whether the pending notification answer is an approval; secondAuth and
     * onAuthenticationSuccessful send a generated OTP when true and an encrypted "0" when false,
     * and AuthLastRest picks the confirm or reject message from it.
     */
    public static boolean isAccept;
    /**
     * Branch selectors for onAuthenticationSuccessful, checked in the order isNotificationAuth,
     * isFavCompAuth, isFavLoginAuth; when none is set the success is treated as a QR approval that
     * uses tempContent.
     */
    public static boolean isNotificationAuth;
    /**
     * Guard that lets only one notification popup exist at a time; NotificationPopup sets it, and
     * the popup's dismiss listener and a successful biometric notification answer clear it.
     */
    public static boolean isActiveNot;
    public static boolean isFavCompAuth;
    /**
     * Chooses the "LGT" command over "LOG" for favourite-computer requests in
     * onAuthenticationSuccessful; the broadcast receiver sets it with Boolean.parseBoolean, so any
     * extra other than "true" in any letter case, including a missing one, gives false.
     */
    public static boolean isLockComp;
    /**
     * Read and cleared in onAuthenticationSuccessful; being public static, it can be raised by
     * other screens before they start a biometric prompt.
     */
    public static boolean isFavLoginAuth;
    /**
     * POST target for the registration result, set by firstRegister to the service base URL plus
     * "/makeCredential".
     */
    public static String registerURL="";
    /**
     * Optional "serviceAddress" taken from the server's first FIDO2 response (empty when absent)
     * and echoed back as "fServiceAddress" in the second request of both registration and sign-in.
     */
    public static String fServiceAddress="";
    /**
     * Set by secondAuth through GetAuthURL just before AuthLastRest posts to it.
     */
    public static String authURL="";
    /**
     * Describes the pending FIDO2 sign-in; its reqType ("Notification", "QRLogin", "WLQRLogin" or
     * "WinLogin") decides which extra fields secondAuth adds and how AuthLastRest reports the
     * result.
     */
    public static FidoAuthModel authModel;
    /**
     * Request code passed with the POST_NOTIFICATIONS request and matched again in
     * onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_CODE = 112;
    /**
     * Static so that firstAuth and AuthLastRest, which finish after the click that opened the
     * popup, can still dismiss it; it is null until the first popup has been built.
     */
    public static Dialog notDialog;

    /**
     * The notification currently being handled; OpenNotificationPopup fills it from launch extras,
     * and the broadcast receiver reads it (not the intent) for the RefCode markers "Information"
     * and "Update", so the sender must fill it before broadcasting.
     */
    public static Notification notModel;
    /**
     * True only when an active network exists and reports itself connected; with no active network
     * (for example, no connectivity at all) getActiveNetworkInfo returns null and the result is
     * false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Only forwards to super; the new intent is not passed to setIntent, so getIntent() keeps
     * returning the intent the activity was created with and its extras are not read again here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    /**
     * Builds and shows the approval dialog for notModel under the given profile; notModel must
     * already be filled. The isActiveNot check makes a second call while a popup is open a no-op,
     * and the flag is cleared again by the dismiss listener registered at the end.
     */
    public void NotificationPopup(String profileID)
    {
        if(!isActiveNot)
        {
            isActiveNot=true;
            DBHelper db=new DBHelper(this);
            Profile profile=db.getProfileByID(profileID);
            // NotificationService is addressed through a static SetURL, and this class calls it
            // before every request because each profile can point at a different service.
            NotificationService.SetURL(profile.NotifServiceAddress);
            // Stored names may carry a "(;auth;)" suffix and only the part before it is shown; for
            // example "Work(;auth;)x" is shown as "Work". The separator's parentheses are escaped
            // because split takes a regular expression.
            if(profile.ProfileName.contains("(;auth;)"))
            {
                String[] profileInf=profile.ProfileName.split("\\(;auth;\\)");
                MainActivity.notModel.ProfileName=profileInf[0];
            }
            else
            {
                MainActivity.notModel.ProfileName=profile.ProfileName;
            }
            // Not cancelable by back or outside touch, so the popup closes only through the close,
            // accept or reject handlers.
            notDialog = new Dialog(this);
            notDialog.setCanceledOnTouchOutside(false);
            notDialog.setCancelable(false);
            notDialog.setContentView(R.layout.popup_notification);
            notDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ImageView imgComp=notDialog.findViewById(R.id.imageView8);
            final Button btnAccept = notDialog.findViewById(R.id.button2);
            final Button btnReject = notDialog.findViewById(R.id.button5);
            ImageView btnClose=notDialog.findViewById(R.id.btnClose);
            final TextView txtRef=notDialog.findViewById(R.id.lblRefCode);
            final TextView txtLockTitle=notDialog.findViewById(R.id.textView4);
            final TextView txtLDesc=notDialog.findViewById(R.id.textView8);
            Computers fComp = null;
            boolean isLockProcess=false;
            // A non-empty CID marks a request about one of the profile's computers; when that ID
            // is found among the stored computers the popup switches to the lock wording with
            // yes/no buttons and the later handlers take the lock branches.
            if(MainActivity.notModel.CID !=null && !MainActivity.notModel.CID.isEmpty()) {
                // The list is read with StandartPass and matched on ComputerID; the first match
                // wins and the loop stops there.
                List<Computers> lstComp = db.GetComputerList(profile.ProfileId,Standarts.StandartPass);
                for (int i = 0; i < lstComp.size(); i++) {
                    if (lstComp.get(i).ComputerID.equals(MainActivity.notModel.CID)) {
                        fComp = lstComp.get(i);
                        break;
                    }
                }
                if(fComp!=null)
                {
                    // Carried into the accept and reject handlers as finalIsLockProcess; it routes
                    // approval to the computer-process calls and makes rejection only close
                    // dialogs.
                    isLockProcess = true;
                    imgComp.setVisibility(View.VISIBLE);
                    txtRef.setText(fComp.ComputerName);
                    txtRef.setTextSize(24);
                    btnAccept.setText(getResources().getString(R.string.yes));
                    btnReject.setText(getResources().getString(R.string.no));
                    txtLockTitle.setText(getResources().getString(R.string.lockTitle));
                    txtLockTitle.setTextColor(getResources().getColor(R.color.titleColor));
                    txtLDesc.setText(fComp.GivenName + " " + getResources().getString(R.string.lockDesc));
                    txtLDesc.setTextColor(getResources().getColor(R.color.titleColor));
                }
            }
            else
            {
                txtRef.setText(MainActivity.notModel.RefCode);
                imgComp.setVisibility(View.INVISIBLE);
            }

            TextView txtNotDate=notDialog.findViewById(R.id.lblNotDate);
            txtNotDate.setText(MainActivity.notModel.Date);
            TextView txtUsername=notDialog.findViewById(R.id.lblUsernameNot);
            txtUsername.setText(" :" + MainActivity.notModel.Username);
            TextView txtProfileName=notDialog.findViewById(R.id.lblProfileName);
            txtProfileName.setText(" :" + MainActivity.notModel.ProfileName);
            TextView txtApp=notDialog.findViewById(R.id.lblApp);
            txtApp.setText(" :" + MainActivity.notModel.Application);
            final TextView txtPType=notDialog.findViewById(R.id.lblPType);
            final TextView txtReqIp=notDialog.findViewById(R.id.lblReqIP);
            final TextView txtClientIp=notDialog.findViewById(R.id.lblClientIP);
            final Button btnShow=notDialog.findViewById(R.id.button6);

                // AuthType "0" marks a passwordless profile (the same mapping CreateToken uses
                // when storing profiles: "0" passwordless, "1" password, "2" fingerprint); for the
                // other types the IPs and service type stay masked until the show button is
                // tapped.
                if (!profile.AuthType.equals("0")) {
                txtClientIp.setText(" :**********");
                txtPType.setText(" :**********");
                txtReqIp.setText(" :**********");
                btnShow.setVisibility(View.VISIBLE);
            }
            else
                {
                    btnShow.setVisibility(View.INVISIBLE);
                    txtClientIp.setText(" :" + MainActivity.notModel.ClientIP);
                    txtPType.setText(" :" + MainActivity.notModel.ServiceType);
                    txtReqIp.setText(" :" + MainActivity.notModel.RequestIP);

                }

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notDialog.dismiss();
                }
            });

            // Reveals the masked values once and hides itself, so the values cannot be masked
            // again while this popup is open.
            btnShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnShow.setVisibility(View.INVISIBLE);
                    txtClientIp.setText(" :" + MainActivity.notModel.ClientIP);
                    txtPType.setText(" :" + MainActivity.notModel.ServiceType);
                    txtReqIp.setText(" :" + MainActivity.notModel.RequestIP);

                }
            });
            final ConstraintLayout CL = notDialog.findViewById(R.id.contentView);
            // With userShowRef "1" the plain accept/reject buttons are replaced by four choice
            // buttons: one shows the first character of RefCode, the other three show distinct
            // random characters, and tapping the matching one approves while tapping any other
            // rejects.
            if(MainActivity.notModel.userShowRef.equals("1"))
            {
                // The taller limit (600 dp instead of the 500 dp used below) leaves room for the
                // row of choice buttons.
                CL.setMaxHeight(Standarts.getValueInDP(MainActivity.this,600));
                Button btn=notDialog.findViewById(R.id.btn);
                Button btn1=notDialog.findViewById(R.id.btn1);
                Button btn2=notDialog.findViewById(R.id.btn2);
                Button btn3=notDialog.findViewById(R.id.btn3);
                txtRef.setText(MainActivity.notModel.Application);
                final ArrayList<String> shownChars=new ArrayList<>();
                final ArrayList<Button> rButtons=new ArrayList<>();
                rButtons.add(btn);
                rButtons.add(btn1);
                rButtons.add(btn2);
                rButtons.add(btn3);
                ArrayList<Button> eButtons=new ArrayList<>();
                // The correct character is placed in shownChars before any decoy is drawn, so no
                // random decoy can equal it; otherwise two buttons could both approve.
                shownChars.add(String.valueOf(MainActivity.notModel.RefCode.charAt(0)));
                Random rnd=new Random();
                int counter=0;
                // The first character of the reference goes on the last free button, the others get distinct random characters
                while(counter<4)
                {
                    // Buttons are drawn at random and a draw is skipped when the button is already
                    // in eButtons, so counter only rises on a new button. After three decoys only
                    // one button is left and the fourth pass keeps drawing until it hits that one;
                    // for example, the draws btn2, btn, btn2 (skipped), btn3 give decoys on btn2,
                    // btn and btn3, and the correct character then lands on btn1.
                    Button b=rButtons.get(rnd.nextInt(rButtons.size()));
                    if(counter==3)
                    {
                        if(!eButtons.contains(b))
                        {
                            eButtons.add(b);
                            b.setText(String.valueOf(MainActivity.notModel.RefCode.charAt(0)));
                            counter++;
                        }
                    }
                    else
                    {
                        if(!eButtons.contains(b))
                        {
                            eButtons.add(b);
                            // One random character per decoy, redrawn until it differs from every
                            // character already shown, so the four buttons always read
                            // differently.
                            String t=Standarts.getRandomString(1);
                            while (shownChars.contains(t))
                            {
                                t=Standarts.getRandomString(1);
                            }
                            shownChars.add(t);
                            b.setText(t);
                            counter++;
                        }
                    }
                }
                // The original buttons stay wired up but hidden; the choice buttons call them
                // through callOnClick, which runs their listeners even though they are not
                // visible.
                btnAccept.setVisibility(View.GONE);
                btnReject.setVisibility(View.GONE);
                btn1.setVisibility(View.VISIBLE);
                btn.setVisibility(View.VISIBLE);
                btn2.setVisibility(View.VISIBLE);
                btn3.setVisibility(View.VISIBLE);
                CL.refreshDrawableState();
                // Each choice button compares its own label with the first character of RefCode at
                // tap time and forwards to the accept or reject handler; the three listeners below
                // follow the same rule.
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(btn1.getText().toString().equals(String.valueOf(MainActivity.notModel.RefCode.charAt(0))))
                        {
                            btnAccept.callOnClick();
                        }
                        else
                        {
                            btnReject.callOnClick();
                        }
                    }
                });

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(btn.getText().toString().equals(String.valueOf(MainActivity.notModel.RefCode.charAt(0))))
                        {
                            btnAccept.callOnClick();
                        }
                        else
                        {
                            btnReject.callOnClick();
                        }
                    }
                });

                btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(btn2.getText().toString().equals(String.valueOf(MainActivity.notModel.RefCode.charAt(0))))
                        {
                            btnAccept.callOnClick();
                        }
                        else
                        {
                            btnReject.callOnClick();
                        }
                    }
                });

                btn3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(btn3.getText().toString().equals(String.valueOf(MainActivity.notModel.RefCode.charAt(0))))
                        {
                            btnAccept.callOnClick();
                        }
                        else
                        {
                            btnReject.callOnClick();
                        }
                    }
                });

            }
            else
            {
                // Without the choice row, btn1 is GONE while the other three are only INVISIBLE
                // and keep their layout space, and the plain accept/reject buttons are shown.
                txtRef.setText(MainActivity.notModel.Application);
                Button btn=notDialog.findViewById(R.id.btn);
                Button btn1=notDialog.findViewById(R.id.btn1);
                Button btn2=notDialog.findViewById(R.id.btn2);
                Button btn3=notDialog.findViewById(R.id.btn3);
                btn1.setVisibility(View.GONE);
                btn.setVisibility(View.INVISIBLE);
                btn2.setVisibility(View.INVISIBLE);
                btn3.setVisibility(View.INVISIBLE);
                CL.setMaxHeight(Standarts.getValueInDP(MainActivity.this,500));
                btnAccept.setVisibility(View.VISIBLE);
                btnReject.setVisibility(View.VISIBLE);
            }


            // Effectively-final copies so the anonymous listeners below can read the lock decision
            // and the matched computer.
            boolean finalIsLockProcess = isLockProcess;
            Computers finalFComp = fComp;
            // Both buttons are disabled first so a double tap cannot send the answer twice. The
            // request goes through FIDO2 when the notification names a FIDO2 address that one of
            // the profile's stored sites contains; otherwise the profile's AuthType picks
            // passwordless, password or fingerprint confirmation.
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    LoadingHelper.startLoading(MainActivity.this);
                    btnAccept.setEnabled(false);
                    btnReject.setEnabled(false);

                    boolean isFido2=false;
                    // Each stored site is lowercased before the contains check but Fido2Address is
                    // not, so for a site "AUTH.X" the address "auth.x" matches while "AUTH.X" does
                    // not.
                    if(!notModel.Fido2Address.isEmpty())
                    {
                        List<String> sitearray=db.GetSites(profile.DownID);
                        for (int m = 0; m < sitearray.size(); m++)
                        {
                            if (sitearray.get(m).toLowerCase().contains(notModel.Fido2Address))
                            {
                                isFido2 = true;
                                break;
                            }
                        }
                    }

                    if(isFido2)
                    {
                        // The FIDO2 result comes back later through onActivityResult and
                        // secondAuth, which read tempProfile, isAccept and authModel, so all three
                        // are set before firstAuth starts.
                        tempProfile=profile;
                        isAccept=true;
                        if(!finalIsLockProcess)
                        {
                            // Records the request type with the reference and socket address that
                            // secondAuth forwards for a "Notification" answer.
                            authModel=new FidoAuthModel("Notification","",notModel.RefCode,"","","",notModel.SocketAddress);

                            try {
                                // If the server lists no credential for this profile, firstAuth
                                // does not start FIDO2 and falls back to the profile's AuthType
                                // flow for "Notification".
                                firstAuth(profile.DownID,notModel.Fido2Address,profile.NotifServiceAddress,"Notification","");
                            } catch (JSONException e) {LoadingHelper.stopLoading(); e.printStackTrace(); }
                        }
                        else
                        {
                            try {
                                // Builds the same lock-process pieces as the non-FIDO2 branch
                                // below: the "LOG" command, the computer ID and
                                // "Username(;auth;)Domain(;auth;)ComputerName(;auth;)OTP", each
                                // encrypted with ProfileId as the key, then stores them in
                                // authModel for a "WinLogin" assertion.
                                String logType=Aes256.encrypt("LOG",profile.ProfileId);
                                String cid=Aes256.encrypt(finalFComp.ComputerID,profile.ProfileId);
                                String encOTP=Standarts.GenerateOTP(profile,getApplicationContext());
                                String processData=finalFComp.Username+"(;auth;)"+finalFComp.Domain+"(;auth;)"+finalFComp.ComputerName+"(;auth;)"+encOTP;
                                String encDataSec=Aes256.encrypt(processData,profile.ProfileId);
                                authModel=new FidoAuthModel("WinLogin",encOTP,"",logType,cid,encDataSec,"");
                                // favModel is read by firstAuth's "LoginLock" fallback when the
                                // server returns no credential, so it is assigned before the call.
                                favModel= finalFComp;
                                firstAuth(profileID,notModel.Fido2Address,profile.NotifServiceAddress,"LoginLock","");
                            }
                            catch (Exception ex)
                            {
                                LoadingHelper.stopLoading(); ex.printStackTrace();
                            }
                        }
                    }
                    else {
                        // Passwordless profiles answer at once; ProfileCrypto decrypts the
                        // in-memory profile first because the payloads below read its plain
                        // fields.
                        if(profile.AuthType.equals("0"))
                        {
                            try {
                                if(!finalIsLockProcess)
                                {
                                    profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                                    NotificationService.SetURL(profile.NotifServiceAddress);
                                    // The approval payload is ProfileId, AppCode, OTP, RefCode and
                                    // SocketAddress joined by "(;auth;)" and encrypted with
                                    // StandartPass; the reject handler sends the same layout with
                                    // "0" in the OTP slot.
                                    String otp=Standarts.GenerateOTPDec(profile,MainActivity.this);
                                    String data = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + otp + "(;auth;)"+MainActivity.notModel.RefCode+"(;auth;)"+MainActivity.notModel.SocketAddress;
                                    if(NotificationService.SetNotification(Aes256.encrypt(data,Standarts.StandartPass)))
                                    {
                                        showCustomDialog(true, true);
                                    }
                                    else
                                    {
                                        showCustomDialog(false, true);
                                    }
                                }
                                else
                                {
                                    profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                                    NotificationService.SetURL(profile.NotifServiceAddress);
                                    // The credential returned by the service is decrypted with
                                    // ProfileId and then authorizes SetComProcess; the other three
                                    // arguments are encrypted with the same key.
                                    String token=(String)NotificationService.CreateCredential(profile.ProfileId);
                                    token=Aes256.decrypt(token,profile.ProfileId);
                                    String logType=Aes256.encrypt("LOG",profile.ProfileId);
                                    String cid=Aes256.encrypt(finalFComp.ComputerID,profile.ProfileId);
                                    String encOTP=Standarts.GenerateOTP(profile,getApplicationContext());
                                    String processData=finalFComp.Username+"(;auth;)"+finalFComp.Domain+"(;auth;)"+finalFComp.ComputerName+"(;auth;)"+encOTP;
                                    String encDataSec=Aes256.encrypt(processData,profile.ProfileId);
                                    if(NotificationService.SetComProcess(token,logType,cid,encDataSec))
                                    {
                                        showCustomDialog(true, false);
                                    }
                                    else
                                    {
                                        showCustomDialog(false, false);
                                    }

                                }
                                // Reached only when nothing above threw; an exception skips it and
                                // only stops the loading indicator, leaving the popup open.
                                notDialog.dismiss();
                            }
                            catch (Exception ex)
                            {
                                LoadingHelper.stopLoading();
                            }

                        }
                        else if(profile.AuthType.equals("1"))
                        {
                            // Password profiles ask for the profile password in a numeric, masked
                            // field before anything is sent.
                            final Dialog d= new Dialog(MainActivity.this);
                            d.setContentView(R.layout.popup_addtwo);
                            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            final TextView txtPass=d.findViewById(R.id.txtDownPass);
                            TextView txtDesc=d.findViewById(R.id.txtDescPassword);
                            TextView txtTitle=d.findViewById(R.id.txtTitle);
                            TextView txtTitle2=d.findViewById(R.id.textView5);
                            txtPass.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            txtTitle2.setText(R.string.profilePass);
                            txtTitle.setText(R.string.profilePass);
                            txtDesc.setText(R.string.profilePassDesc);
                            txtPass.requestFocus();
                            final InputMethodManager imm = (InputMethodManager)d.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Forces the soft keyboard open for the password field; the cancel
                            // handler toggles it closed again.
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                            Button btnCancel = d.findViewById(R.id.btnCancel2);
                            Button btnAdd = d.findViewById(R.id.btnAdd2);
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    d.dismiss();
                                    LoadingHelper.stopLoading();
                                }
                            });
                            btnAdd.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // An empty entry is refused before the profile is decrypted.
                                    if (txtPass.getText().toString().isEmpty()) {
                                        new AlertDialog.Builder(d.getContext()).setTitle(R.string.alert).setMessage(R.string.notEmpty).show();
                                    } else {
                                        try {
                                            // The stored password is only readable after
                                            // decryption. On a mismatch the profile is encrypted
                                            // again, so the next tap's Decrypt starts from the
                                            // stored form.
                                            profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                                            if (txtPass.getText().toString().equals(profile.ProfilePass)) {
                                                if(!finalIsLockProcess)
                                                {
                                                    NotificationService.SetURL(profile.NotifServiceAddress);
                                                    String otp=Standarts.GenerateOTPDec(profile,MainActivity.this);
                                                    String data = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + otp + "(;auth;)"+MainActivity.notModel.RefCode+"(;auth;)"+MainActivity.notModel.SocketAddress;
                                                    if(NotificationService.SetNotification(Aes256.encrypt(data,Standarts.StandartPass)))
                                                    {
                                                        showCustomDialog(true, true);
                                                    }
                                                    else
                                                    {
                                                        showCustomDialog(false, true);
                                                    }
                                                }
                                                else
                                                {
                                                    NotificationService.SetURL(profile.NotifServiceAddress);
                                                    String token=(String)NotificationService.CreateCredential(profile.ProfileId);
                                                    token=Aes256.decrypt(token,profile.ProfileId);
                                                    String logType=Aes256.encrypt("LOG",profile.ProfileId);
                                                    String cid=Aes256.encrypt(finalFComp.ComputerID,profile.ProfileId);
                                                    String encOTP=Standarts.GenerateOTP(profile,getApplicationContext());
                                                    String processData=finalFComp.Username+"(;auth;)"+finalFComp.Domain+"(;auth;)"+finalFComp.ComputerName+"(;auth;)"+encOTP;
                                                    String encDataSec=Aes256.encrypt(processData,profile.ProfileId);
                                                    if(NotificationService.SetComProcess(token,logType,cid,encDataSec))
                                                    {
                                                        showCustomDialog(true, false);
                                                    }
                                                    else
                                                    {
                                                        showCustomDialog(false, false);
                                                    }
                                                }

                                                d.dismiss();
                                                notDialog.dismiss();
                                            }
                                            else
                                            {
                                                profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.alert)).setMessage(getString(R.string.passError)).show();
                                            }

                                        }
                                        catch (Exception ex)
                                        {
                                            LoadingHelper.stopLoading();
                                        }
                                    }
                                }
                            });
                            d.show();
                        }
                        else if(profile.AuthType.equals("2"))
                        {
                            // Fingerprint profiles hand over to BiometricManager; the flags chosen
                            // here tell onAuthenticationSuccessful whether to send a notification
                            // answer or, for a lock request, a computer process found by the
                            // GivenName placed in tempName.
                            if(!finalIsLockProcess)
                            {
                                isNotificationAuth=true;
                            }
                            else
                            {
                                favModel= finalFComp;
                                tempName=finalFComp.GivenName;
                                isFavCompAuth=true;
                            }

                            tempProfile=profile;
                            isAccept=true;
                            mBiometricManager = new BiometricManager.BiometricBuilder(MainActivity.this.getBaseContext())
                                    .setTitle(getString(R.string.fingerprintTitle))
                                    .setSubtitle("")
                                    .setDescription("")
                                    .setNegativeButtonText(getString(R.string.cancel))
                                    .build();
                            // The popup is closed before the prompt opens;
                            // onAuthenticationSuccessful sends the answer when the fingerprint is
                            // accepted.
                            notDialog.dismiss();
                            mBiometricManager.authenticate(MainActivity.this);

                        }

                    }
                    // Refreshes the badge from the stored count as it is at this moment; the
                    // asynchronous flows refresh it again after they delete the notification.
                    UpdateBadge();
                }
            });


            // Mirrors the accept handler but answers with a rejection. For a lock request no
            // branch sends anything to the service; each one only closes the dialogs.
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingHelper.startLoading(MainActivity.this);
                    btnAccept.setEnabled(false);
                    btnReject.setEnabled(false);
                    boolean isFido2=false;
                    if(!notModel.Fido2Address.isEmpty())
                    {
                        List<String> sitearray=db.GetSites(profileID);
                        for (int m = 0; m < sitearray.size(); m++)
                        {
                            if (sitearray.get(m).toLowerCase().contains(notModel.Fido2Address))
                            {
                                isFido2 = true;
                                break;
                            }
                        }
                    }

                    if(isFido2)
                    {
                        tempProfile=profile;
                        // isAccept false makes secondAuth send an encrypted "0" instead of an OTP.
                        isAccept=false;
                        if(!finalIsLockProcess)
                        {
                            authModel=new FidoAuthModel("Notification","",notModel.RefCode,"","","",notModel.SocketAddress);
                            try {
                                firstAuth(profileID,notModel.Fido2Address,profile.NotifServiceAddress,"Notification","");
                            } catch (JSONException e) {e.printStackTrace(); }
                        }
                        else
                        {
                            notDialog.dismiss();
                        }
                    }
                    else {
                        if(profile.AuthType.equals("0"))
                        {
                            try {
                                if(!finalIsLockProcess)
                                {
                                    profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                                    NotificationService.SetURL(profile.NotifServiceAddress);
                                    // The literal "0" takes the OTP slot that the accept path
                                    // fills with a generated code.
                                    String data = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + "0" + "(;auth;)"+MainActivity.notModel.RefCode+"(;auth;)"+MainActivity.notModel.SocketAddress;
                                    if(NotificationService.SetNotification(Aes256.encrypt(data,Standarts.StandartPass)))
                                    {
                                        // A rejection that reached the service shows the reject
                                        // text (isSuccess false with isNotification true gives
                                        // notificationReject), while a failed call shows the
                                        // generic processFailed text.
                                        showCustomDialog(false, true);
                                    }
                                    else
                                    {
                                        showCustomDialog(false, false);
                                    }

                                }
                                notDialog.dismiss();
                            }
                            catch (Exception ex)
                            {
                                LoadingHelper.stopLoading();
                            }

                        }
                        else if(profile.AuthType.equals("1"))
                        {
                            final Dialog d= new Dialog(MainActivity.this);
                            d.setContentView(R.layout.popup_addtwo);
                            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            final TextView txtPass=d.findViewById(R.id.txtDownPass);
                            TextView txtDesc=d.findViewById(R.id.txtDescPassword);
                            TextView txtTitle=d.findViewById(R.id.txtTitle);
                            TextView txtTitle2=d.findViewById(R.id.textView5);
                            txtPass.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            txtTitle2.setText(R.string.profilePass);
                            txtTitle.setText(R.string.profilePass);
                            txtDesc.setText(R.string.profilePassDesc);
                            txtPass.requestFocus();
                            final InputMethodManager imm = (InputMethodManager)d.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                            Button btnCancel = d.findViewById(R.id.btnCancel2);
                            Button btnAdd = d.findViewById(R.id.btnAdd2);
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    d.dismiss();
                                    LoadingHelper.stopLoading();
                                }
                            });
                            // Unlike the accept path, this handler checks only that the field is
                            // not empty before sending the rejection.
                            btnAdd.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (txtPass.getText().toString().isEmpty()) {
                                        new AlertDialog.Builder(d.getContext()).setTitle(R.string.alert).setMessage(R.string.notEmpty).show();
                                    } else {
                                        try {

                                            if(!finalIsLockProcess)
                                            {
                                                profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                                                NotificationService.SetURL(profile.NotifServiceAddress);
                                                String data = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + "0" + "(;auth;)"+MainActivity.notModel.RefCode+"(;auth;)"+MainActivity.notModel.SocketAddress;
                                                if(NotificationService.SetNotification(Aes256.encrypt(data,Standarts.StandartPass)))
                                                {
                                                    showCustomDialog(false, true);
                                                }
                                                else
                                                {
                                                    showCustomDialog(false, false);
                                                }
                                            }


                                            d.dismiss();
                                            notDialog.dismiss();


                                        }
                                        catch (Exception ex)
                                        {
                                            showCustomDialog(false, false);
                                        }
                                    }
                                }
                            });
                            d.show();
                        }
                        else if(profile.AuthType.equals("2"))
                        {
                            // Only non-lock requests need the fingerprint for a rejection;
                            // isAccept false makes onAuthenticationSuccessful send the "0" answer.
                            if(!finalIsLockProcess)
                            {
                                isNotificationAuth=true;
                                tempProfile=profile;
                                isAccept=false;
                                mBiometricManager = new BiometricManager.BiometricBuilder(MainActivity.this)
                                        .setTitle(getString(R.string.fingerprintTitle))
                                        .setSubtitle("")
                                        .setDescription("")
                                        .setNegativeButtonText(getString(R.string.cancel))
                                        .build();
                                notDialog.dismiss();
                                mBiometricManager.authenticate(MainActivity.this);
                            }
                            else
                            {
                                notDialog.dismiss();
                            }


                        }
                    }
                    UpdateBadge();

                }
            });

            // Every way of closing the popup clears isActiveNot, so the next broadcast can open a
            // new one.
            notDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isActiveNot=false;
                }
            });

            // The popup is shown half a second later through a Handler on the calling thread's
            // looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    notDialog.show();
                }
            }, 500);
        }
    }


    /**
     * Stops the loading indicator and shows a result dialog chosen by two flags: (true,true)
     * notificationConfirm, (true,false) processSuccess, (false,true) notificationReject,
     * (false,false) processFailed, with the success or failure icon to match. The title is visible
     * only for failures, and the dialog closes itself after 3000 ms.
     */
    public void showCustomDialog(boolean isSuccess,boolean isNotification) {
        LoadingHelper.stopLoading();
        Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtTitle = dialog.findViewById(R.id.txtAlertTitle);
        TextView txtMessage = dialog.findViewById(R.id.txtAlertMessage);
        ImageView image = dialog.findViewById(R.id.imageAlert);

        if (isSuccess) {
            txtTitle.setVisibility(View.INVISIBLE);
            if(isNotification) {
                txtTitle.setText(R.string.alert);
                txtMessage.setText(R.string.notificationConfirm);
                image.setImageResource(R.drawable.ic_success);
            }
            else
            {
                txtTitle.setText(R.string.alert);
                txtMessage.setText(R.string.processSuccess);
                image.setImageResource(R.drawable.ic_success);
            }
        } else {
            txtTitle.setVisibility(View.VISIBLE);
            if(isNotification) {
                txtTitle.setText(R.string.alert);
                txtMessage.setText(R.string.notificationReject);
                image.setImageResource(R.drawable.ic_failed);
            }
            else
            {
                txtTitle.setText(R.string.alert);
                txtMessage.setText(R.string.processFailed);
                image.setImageResource(R.drawable.ic_failed);
            }
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            private static final int AUTO_DISMISS_MILLIS = 3000;
            @Override
            public void onShow(final DialogInterface dialog) {
                // The timer starts when the dialog is shown and ticks every 100 ms with nothing
                // done per tick; onFinish dismisses only if the dialog is still showing, so a
                // dialog the user already closed is left alone.
                final CountDownTimer countDownTimer = new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        if (((Dialog)dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }.start();
            }
        });

        dialog.show();
    }

    /**
     * The receiver is registered on every start and unregistered in onStop, so broadcasts are
     * handled only while the activity is visible. RECEIVER_NOT_EXPORTED limits it to broadcasts
     * sent from inside the app.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.epsilon.droid.taldemex");
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Anything other than ConnectionResult.SUCCESS, including states that could be fixed with an
     * update, counts as unavailable.
     */
    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Switches the launcher entry between the two activity components according to the first
     * stored profile's service address: one is enabled and the other disabled, and DONT_KILL_APP
     * keeps the process running through the change. With no stored profiles nothing changes.
     */
    public void ChangeIcon()
    {
        List<SendTokenModel> lstSendToken=new DBHelper(getApplicationContext()).getProfileListID();
        if(lstSendToken.size()>0)
        {
            SendTokenModel data=lstSendToken.get(0);

            PackageManager packageManager = getPackageManager();
            if(data.Address.contains("branded.example"))
            {
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.taldemex.op.MainActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.taldemex.op.MainActivityAA"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
            else
            {
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.taldemex.op.MainActivityAA"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.taldemex.op.MainActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Returns at once; the Firebase token arrives in the completion listener, which registers it
     * with the service of each stored profile and does nothing if the token task failed. Network
     * and Play services are checked first, and any exception while starting is swallowed.
     */
    public void SendToken()
    {
        try {
            if(isNetworkAvailable() && isGooglePlayServicesAvailable()) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();
                                // Each profile gets its own try block, so a failure for one
                                // profile does not stop registration for the others.
                                List<SendTokenModel> lstSendToken = new DBHelper(getApplicationContext()).getProfileListID();
                                for (int i = 0; i < lstSendToken.size(); i++) {
                                    try {
                                        String encID2 = "", encToken = "";
                                        NotificationService.SetURL(lstSendToken.get(i).Address);
                                        PhoneInformation pInfo = Standarts.GetPhoneInformation(lstSendToken.get(i).ProfileID, getApplicationContext());
                                        // When the phone details match what is stored for the
                                        // profile, only the platform pair "ANDROID(;auth;)GOOGLE"
                                        // is sent with the token; otherwise the full details
                                        // (name, model, both OS versions, IP) go along so the
                                        // service can record the change.
                                        if (Standarts.isEqualsDBInformation(pInfo, lstSendToken.get(i).ProfileID, getApplicationContext())) {
                                            encToken = Aes256.encrypt(token.toString(), Standarts.StandartPass);
                                            encID2 = Aes256.encrypt(lstSendToken.get(i).DownID, Standarts.StandartPass);
                                            String encSendInf=Aes256.encrypt("ANDROID(;auth;)GOOGLE",Standarts.StandartPass);
                                            NotificationService.SetNotificationToken(encID2,encSendInf,encToken);
                                            // Runs after every successful registration, and the
                                            // icon choice depends only on the first profile, so
                                            // repeated calls give the same result.
                                            ChangeIcon();
                                        } else {
                                            String data = "ANDROID(;auth;)GOOGLE(;auth;)" + pInfo.PhoneName + "(;auth;)" + pInfo.PhoneModel
                                                    + "(;auth;)" + pInfo.PhoneOSVersion + "(;auth;)" + pInfo.PhoneOSVersion2 + "(;auth;)" + pInfo.PhoneIP;
                                            String encData = Aes256.encrypt(data, Standarts.StandartPass);
                                            encToken = Aes256.encrypt(token.toString(), Standarts.StandartPass);
                                            encID2 = Aes256.encrypt(lstSendToken.get(i).DownID, Standarts.StandartPass);
                                            NotificationService.SetNotificationToken(encID2,encData,encToken);
                                            ChangeIcon();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Pairs with the registration in onStart; unregistering a receiver that is not registered
     * throws, so the two must stay balanced.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }
    /**
     * Applies the stored language to the resources, using "tr" when nothing is stored. onCreate
     * calls it before setContentView so the layouts inflate in that language; the language button
     * only stores a new value, which takes effect on the next onCreate.
     */
    public void SetLanguage()
    {
        DBHelper db=new DBHelper(this);
        String lang = db.getLanguage();
        if(lang.isEmpty())
        {
            lang = "tr";
        }

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang));
        res.updateConfiguration(conf, dm);
    }
    /**
     * Posts to the UI thread because callers include network and biometric callbacks. A count of
     * zero removes the badge instead of showing 0.
     */
    public void UpdateBadge()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int c = new DBHelper(MainActivity.this).getNotificationCount();
                if (c != 0) {
                    navView.getOrCreateBadge(R.id.navigation_pNot).setNumber(c);
                } else {
                    navView.removeBadge(R.id.navigation_pNot);
                }
            }
        });

    }



    /**
     * Dispatches on the "Notification" extra: "Notification" refreshes the badge and shows,
     * applies or pops up notModel; "SendToken" re-registers the push token; "LoginLockWinLogin"
     * starts a FIDO2 sign-in for a computer; "LoginLockFinger" starts a fingerprint prompt for a
     * favourite computer.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent)
        {
            String notification = intent.getStringExtra("Notification");
            if(notification.equals("Notification")) {
                MainActivity.this.UpdateBadge();
                String profileID= intent.getStringExtra("ProfileID");
                // RefCode doubles as a message type: "Information" shows only the body, "Update"
                // updates stored profile data, and any other value is a real approval request.
                if(MainActivity.notModel.RefCode.equals("Information"))
                {
                    new AlertDialog.Builder(MainActivity.this).setMessage(MainActivity.notModel.zBody).show();
                }
                else if(MainActivity.notModel.RefCode.equals("Update"))
                {
                    DBHelper db=new DBHelper(getApplicationContext());
                    try {
                        // If decryption throws, zBody is used exactly as received.
                        MainActivity.notModel.zBody = Aes256.decrypt(MainActivity.notModel.zBody,Standarts.StandartPass);
                    }
                    catch (Exception ex)
                    {}
                    String profileName;
                    // The body is expected as "name(;auth;)versionCode"; a body without the
                    // separator leaves bodyInf with one element and reading bodyInf[1] throws.
                    String[] bodyInf= MainActivity.notModel.zBody.split("\\(;auth;\\)");
                    profileName=bodyInf[0];
                    try {
                        // The name is encrypted with the device pseudo-ID before UpdateSync stores
                        // it; if that fails the plain name is stored.
                        profileName = Aes256.encrypt(profileName,Standarts.getUniquePsuedoID());
                    } catch (Exception e) {e.printStackTrace(); }
                    String versionCode=bodyInf[1];
                    db.UpdateSync(profileID,profileName,versionCode);
                }
                else
                {
                    MainActivity.this.NotificationPopup(profileID);
                }
            }
            else if(notification.equals("SendToken"))
            {
                new SendToken().execute(getSystemService(CONNECTIVITY_SERVICE),MainActivity.this);
            }
            else if(notification.equals("LoginLockWinLogin"))
            {
                // Profile, FIDO2 address and service address come from the intent, and tempProfile
                // is set because secondAuth reads the profile from there.
                String profileID=intent.getStringExtra("profileID");
                String fidoAddress=intent.getStringExtra("fidoAddress");
                String authAddress=intent.getStringExtra("serviceAddress");
                isLockComp=Boolean.parseBoolean(intent.getStringExtra("isLock"));
                DBHelper db=new DBHelper(getBaseContext());
                Profile profile=db.getProfileByID(profileID);
                tempProfile= profile;
                try {
                    // firstAuth is only called on API 26 and above; on older devices this
                    // broadcast has no effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        firstAuth(profileID,fidoAddress,authAddress,"LoginLock","");
                    }
                } catch (JSONException e) {e.printStackTrace(); }
            }
            else if(notification.equals("LoginLockFinger"))
            {
                String profileID=intent.getStringExtra("profileID");
                String givenName=intent.getStringExtra("CompGivenName");
                isLockComp=Boolean.parseBoolean(intent.getStringExtra("isLock"));
                DBHelper db=new DBHelper(getBaseContext());
                Profile profile=db.getProfileByID(profileID);
                // tempName carries the computer's GivenName and isFavCompAuth routes the
                // successful fingerprint to the computer-process branch of
                // onAuthenticationSuccessful.
                tempProfile = profile;
                tempName=givenName;
                isFavCompAuth=true;
                MainActivity.this.mBiometricManager = new BiometricManager.BiometricBuilder(MainActivity.this)
                .setTitle(getString(R.string.fingerprintTitle))
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(getString(R.string.cancel))
                .build();
                MainActivity.this.mBiometricManager.authenticate(MainActivity.this);
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Standarts gets the content resolver before anything else runs, since later helpers
        // (phone information, OTP generation) are called with contexts from this activity.
        Standarts.resolver = getContentResolver();
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_TaldeMex);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        SetLanguage();
        setContentView(R.layout.activity_main);
        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        navView = findViewById(R.id.nav_view);

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_pList, R.id.navigation_pNot, R.id.navigation_favComp,R.id.navigation_pAdd)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // navView is assigned above, so the first badge refresh can run here.
        UpdateBadge();
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_tabbar);
        getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.header_background));
        getWindow().setBackgroundDrawable(getDrawable(R.drawable.header_background));
        // The info and language buttons live in the custom action bar view, so they can only be
        // looked up after setCustomView.
        final Button btnInfo=getSupportActionBar().getCustomView().findViewById(R.id.btnInfo);

        if(MainActivity.this.getIntent().hasExtra("reference"))
        {
            Log.i("TaldeMex",MainActivity.this.getIntent().getStringExtra("reference"));
        }
        if(MainActivity.this.getIntent() !=null && MainActivity.this.getIntent().getData() != null && MainActivity.this.getIntent().getData().getQueryParameter("name")!=null)
        {
            Log.i("TaldeMex",MainActivity.this.getIntent().getData().getQueryParameter("name"));
        }

        // A launch from a tapped push carries the request in extras; it is rebuilt as a
        // Notification and opened unless its reference is "Information", which carries no
        // approval.
        if(MainActivity.this.getIntent().hasExtra("reference"))
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            Notification fNotification=new Notification();
            fNotification.Application=getIntent().getStringExtra("applicationName");
            String profileID=MainActivity.this.getIntent().getStringExtra("profileId");
            fNotification.Date=MainActivity.this.getIntent().getStringExtra("date");
            fNotification.ServiceType=MainActivity.this.getIntent().getStringExtra("serviceType");
            fNotification.ClientIP=MainActivity.this.getIntent().getStringExtra("clientIP");
            fNotification.RequestIP=MainActivity.this.getIntent().getStringExtra("requestIP");
            fNotification.Username=MainActivity.this.getIntent().getStringExtra("username");
            fNotification.RefCode=MainActivity.this.getIntent().getStringExtra("reference");
            fNotification.Fido2Address=MainActivity.this.getIntent().getStringExtra("fido2Address");
            fNotification.userShowRef=MainActivity.this.getIntent().getStringExtra("userShowRef");
            fNotification.SocketAddress=MainActivity.this.getIntent().getStringExtra("socketAddress");
            // Reaching OpenNotificationPopup stores the notification, which replaces any earlier
            // one with the same reference.
            if(!fNotification.RefCode.equals("Information")) {
                OpenNotificationPopup(fNotification, profileID);
            }
        }

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.setContentView(R.layout.app_info);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView lbl= dialog.findViewById(R.id.textView12);
                // Both labels get fixed text appended to whatever the layout already shows.
                lbl.setText(lbl.getText() + " 3.5");
                TextView lbl2= dialog.findViewById(R.id.textView16);
                lbl2.setText(lbl2.getText() + " "+ String.valueOf(26));
                dialog.show();
            }
        });
        final Button btnLanguage=getSupportActionBar().getCustomView().findViewById(R.id.btnLang);
        btnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen language is only written to the database; the alert asks for a
                // restart because SetLanguage runs in onCreate.
                final DBHelper db=new DBHelper(MainActivity.this);
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.setContentView(R.layout.app_language);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                Button tr=dialog.findViewById(R.id.btnTurkish);
                Button en=dialog.findViewById(R.id.btnTurkish2);
                tr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        db.updateLanguage("tr");
                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.refreshApp).show();
                    }
                });
                en.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        db.updateLanguage("en");
                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.refreshApp).show();
                    }
                });
                dialog.show();
            }
        });

        // Permits every operation on the main thread; the service calls in this class are made
        // from click handlers and callbacks that run there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Registers the push token on every creation of the activity.
        new SendToken().execute(getSystemService(CONNECTIVITY_SERVICE),MainActivity.this);
        Uri appDataURL = this.getIntent().getData();

        // Deep-link data, when present, is handed to GetToken as the full URL string.
        if(appDataURL != null){
            String urlString = appDataURL.toString(); //Data from url as string
            new GetToken(MainActivity.this).execute(urlString);
        }

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, so the request is made in those cases and skipped after a
            // single denial.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                getNotificationPermission();
            }
        }
    }

    /**
     * Takes the profile name from the list row two levels above the tapped view, stores it in
     * tempName and starts a ZXing scan limited to QR codes; the result comes back in
     * onActivityResult, which looks the profile up by that name.
     */
    public void OnClickQR(View v) {
        final View parent = (View) v.getParent().getParent();
        TextView name = parent.findViewById(R.id.pListPname);
        MainActivity.tempName = name.getText().toString();
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.setOrientationLocked(false);
        integrator.setPrompt("");
        integrator.setBeepEnabled(false);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.initiateScan();
    }

    /**
     * Deletes any stored notification with the same reference before adding this one, so repeated
     * pushes for one request leave a single entry. The stored copy gets the profile's name, and
     * the popup then reads notModel.
     */
    public void OpenNotificationPopup(Notification fNotification, String profileID)
    {
        DBHelper db=new DBHelper(this);
        db.DeleteNotification(fNotification.RefCode);
        Profile nProfile=db.getProfileByID(profileID);
        fNotification.ProfileName=nProfile.ProfileName;
        db.AddNotification(fNotification);

        MainActivity.notModel=fNotification;

        NotificationPopup(profileID);
    }

    /**
     * Imports a profile from a shared token of the form "provider(;auth;)content". The content's
     * "|" fields start with "TaldeMex"; if its second field decrypts with StandartPass, the
     * profile is downloaded from the service named inside it. Any exception in that attempt sends
     * control to the catch, which treats the token as password-protected and asks the user for the
     * token password.
     */
    public void CreateToken(String data)
    {
        //provider:data
        String[] catalogData=data.split("\\(;auth;\\)");
        //token:TaldeMex|profileID|Address|Name||||
        String content=catalogData[1];
        // Only the encoded "|" ("%7C") is restored; other percent escapes stay as they are.
        content=content.replace("%7C","|");
        String[] tokenContents=content.split("\\|");
        if(tokenContents[0].equals("TaldeMex"))
        {
            try
            {

                // The decrypted field holds at least "profileID(;auth;)serviceURL(;auth;)name";
                // only the profile ID is encrypted again and sent to the service.
                String sData = Aes256.decrypt(tokenContents[1], Standarts.StandartPass);
                String[] contentInformation = sData.split("\\(;auth;\\)");
                String profileID = contentInformation[0];
                sData = Aes256.encrypt(profileID, Standarts.StandartPass);
                String url = contentInformation[1];
                NotificationService.SetURL(url);
                // A null reply is reported as an internet error and nothing is stored.
                SoapObject resultModel= (SoapObject) NotificationService.GetProfile(sData);
                if(resultModel==null)
                {
                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.internetError).show();
                    return;
                }
                ProfileDownModel fModel = new ProfileDownModel(resultModel);
                if (fModel.ErrorCode != null && fModel.ErrorCode.equals("ERR:00")) {
                    //Zaten indirilmiş.
                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.profileAlreadyDownloaded).show();
                    return;
                }
                fModel.DecryptProfile();
                String nameSurname = contentInformation[2];
                NotificationService.SetURL(url);
                // The offline variant is fetched separately; its secret, token and length go into
                // a second profile saved under the same name with "|Offline" appended.
                SoapObject offResultModel = (SoapObject) NotificationService.GetOfflineProfile(sData);
                final ProfileDownModel fModelOff = new ProfileDownModel(offResultModel);
                fModelOff.DecryptProfile();
                //Profil bilgileri alındı şimdi profillere göre şekilleniyor.
                    Profile fProfile = new Profile(fModel.LogoPath, nameSurname, fModel.SecretKey, fModel.TokenID,
                            "", "",
                            "", "", fModel.TimeStep, fModel.Length,
                            url, url, fModel.PassReq, fModel.OffTokenID,
                            "", "", fModel.AppCode, profileID,
                            fModel.Unlock, fModel.ChangePass);
                    // For the "MBLH" OTP type the counter is kept in TimeStep with a leading
                    // minus; a Counter of "5" is stored as "-5".
                    if (fModel.OTPType.equals("MBLH")) {
                        fProfile.TimeStep = "-" + fModel.Counter;
                    }
                    Profile fProfileOff = new Profile(fProfile.LogoPath, fProfile.NameSurname, fModelOff.SecretKey, fModelOff.TokenID, "",
                            fProfile.LocationX, fProfile.LocationY, fProfile.LocationDistance,
                            "0", fModelOff.Length, fProfile.NotifServiceAddress, fProfile.NotifServiceAddress2, fProfile.PassReq, "",
                            "", "", fModelOff.AppCode, profileID);
                    // GetMethods returns the confirmation methods allowed by PassReq; when
                    // fingerprint is among them the profile is saved right away with AuthType "2"
                    // and no dialog is shown.
                    List<String> methods = Standarts.GetMethods(getBaseContext(), fProfile.PassReq);
                    boolean isFinger = false;
                    if (methods.contains(getString(R.string.fingerprint))) {
                        isFinger = true;
                    }
                    if (isFinger) {
                        NotificationService.SetURL(url);
                        // The download is marked on the service first, and the profiles are stored
                        // locally only when that call returns true.
                        boolean isComplate = NotificationService.SetDownloaded(sData);
                        if (isComplate) {
                            DBHelper db = new DBHelper(getBaseContext());
                            fProfile.ProfilePass = Standarts.StandartPass;
                            fProfileOff.ProfileName = fProfile.ProfileName + "|Offline";
                            fProfileOff.ProfilePass = Standarts.StandartPass;
                            fProfile.AuthType = "2";
                            fProfileOff.AuthType = "2";
                            // Both profiles are encrypted with StandartPass before AddProfile, so
                            // the database holds only encrypted values; non-password profiles
                            // carry StandartPass as their password.
                            fProfileOff.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                            fProfile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                            db.AddProfile(fProfile);
                            db.AddProfile(fProfileOff);
                            // The new profile needs the push token registered with its service,
                            // and a non-empty RP id starts FIDO2 registration for it.
                            SendToken();
                            if (!fModel.ProfileRP.isEmpty()) {
                                firstRegister(fProfile.DownID, fModel.ProfileRP, fProfile.NotifServiceAddress, fProfile.AppCode);
                            }
                        } else {
                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                        }
                    } else {
                        // Otherwise the user picks a method from GetMethods' list; the name field
                        // is prefilled from the downloaded profile and locked.
                        final Dialog add = new Dialog(MainActivity.this);
                        add.setContentView(R.layout.popup_addthree);
                        add.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtPass = add.findViewById(R.id.txtPassword);
                        final TextView txtName = add.findViewById(R.id.txtProfileName);
                        txtName.setText(fProfile.ProfileName);
                        txtName.setEnabled(false);
                        txtPass.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        TextView txtRePass = add.findViewById(R.id.txtRePassword);
                        final Spinner cmbMethods = add.findViewById(R.id.cmbMethods);
                        cmbMethods.setVisibility(View.VISIBLE);

                        ArrayAdapter<String> cmbAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.support_simple_spinner_dropdown_item, methods);
                        cmbAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                        cmbMethods.setAdapter(cmbAdapter);
                        cmbMethods.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                String selectedMethod = methods.get(position);
                                // Password fields are disabled for passwordless and fingerprint,
                                // because those methods store StandartPass instead of a typed
                                // password.
                                if (selectedMethod.equals(getApplicationContext().getString(R.string.passwordless)) || selectedMethod.equals(getApplicationContext().getString(R.string.fingerprint))) {
                                    txtPass.setEnabled(false);
                                    txtRePass.setEnabled(false);
                                } else {
                                    txtPass.setEnabled(true);
                                    txtRePass.setEnabled(true);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        final String finalEncID = sData;
                        final Profile finalFProfile = fProfile;
                        final Profile finalFProfileOff = fProfileOff;
                        Button cancel = add.findViewById(R.id.btnCancel3);
                        Button add2 = add.findViewById(R.id.btnAddThree);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                add.dismiss();
                            }
                        });
                        add2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String selectedMethod = methods.get(cmbMethods.getSelectedItemPosition());
                                String profileName = txtName.getText().toString();
                                if (profileName.isEmpty()) {
                                    new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileAlreadyDownloaded).show();
                                } else {
                                    if (selectedMethod.equals(getApplicationContext().getString(R.string.password))) {
                                        String pass = txtPass.getText().toString();
                                        String rePass = txtRePass.getText().toString();
                                        // Password method: both entries must match and be at least
                                        // 6 characters long; "12345"/"12345" shows passLength,
                                        // while "123456"/"123457" shows passNotEqual.
                                        if (!pass.equals(rePass) || pass.length() < 6) {
                                            new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(pass.equals(rePass) ? R.string.passLength : R.string.passNotEqual).show();
                                            return;
                                        }
                                        try {
                                            NotificationService.SetURL(contentInformation[1]);
                                            boolean isComplate = NotificationService.SetDownloaded(finalEncID);
                                            if (isComplate) {
                                                DBHelper db = new DBHelper(v.getContext());

                                                finalFProfile.ProfileName = profileName;
                                                finalFProfile.ProfilePass = pass;
                                                finalFProfileOff.ProfileName = profileName + "|Offline";
                                                finalFProfileOff.ProfilePass = pass;
                                                if (selectedMethod.equals(getApplicationContext().getString(R.string.passwordless))) {
                                                    finalFProfile.AuthType = "0";
                                                    finalFProfileOff.AuthType = "0";
                                                } else if (selectedMethod.equals(getApplicationContext().getString(R.string.fingerprint))) {
                                                    finalFProfile.AuthType = "2";
                                                    finalFProfileOff.AuthType = "2";
                                                } else {
                                                    finalFProfile.AuthType = "1";
                                                    finalFProfileOff.AuthType = "1";
                                                }
                                                finalFProfileOff.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                finalFProfile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                db.AddProfile(finalFProfile);
                                                db.AddProfile(finalFProfileOff);
                                                add.dismiss();
                                                SendToken();
                                                // An RP id in field 16 of the decrypted content,
                                                // when present, starts FIDO2 registration for the
                                                // new profile.
                                                if (contentInformation.length > 16 && !contentInformation[16].isEmpty()) {
                                                    firstRegister(finalFProfile.ProfileId, contentInformation[16], finalFProfile.NotifServiceAddress, finalFProfile.AppCode);
                                                }
                                            } else {
                                                new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                            }
                                        } catch (Exception e) {
                                            new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                        }
                                    } else {
                                        try {
                                            NotificationService.SetURL(contentInformation[1]);
                                            boolean isComplate = NotificationService.SetDownloaded(finalEncID);
                                            if (isComplate) {
                                                DBHelper db = new DBHelper(v.getContext());
                                                finalFProfile.ProfileName = profileName;
                                                finalFProfile.ProfilePass = Standarts.StandartPass;
                                                finalFProfileOff.ProfileName = profileName + "|Offline";
                                                finalFProfileOff.ProfilePass = Standarts.StandartPass;
                                                // Maps the chosen method to AuthType: passwordless
                                                // "0", fingerprint "2", anything else "1"; the
                                                // online and offline profiles always get the same
                                                // value.
                                                if (selectedMethod.equals(getApplicationContext().getString(R.string.passwordless))) {
                                                    finalFProfile.AuthType = "0";
                                                    finalFProfileOff.AuthType = "0";
                                                } else if (selectedMethod.equals(getApplicationContext().getString(R.string.fingerprint))) {
                                                    finalFProfile.AuthType = "2";
                                                    finalFProfileOff.AuthType = "2";
                                                } else {
                                                    finalFProfile.AuthType = "1";
                                                    finalFProfileOff.AuthType = "1";
                                                }
                                                finalFProfileOff.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                finalFProfile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                db.AddProfile(finalFProfile);
                                                db.AddProfile(finalFProfileOff);
                                                add.dismiss();
                                                SendToken();
                                                if (contentInformation.length > 16 && !contentInformation[16].isEmpty()) {
                                                    firstRegister(finalFProfile.ProfileId, contentInformation[16], finalFProfile.NotifServiceAddress, finalFProfile.AppCode);
                                                }
                                            } else {
                                                new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                            }
                                        } catch (Exception e) {
                                            new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                        }
                                    }
                                }
                            }
                        });
                        add.show();
                    }
            } catch (Exception ex) {
                //PASSWORD
                final Dialog d = new Dialog(MainActivity.this);
                d.setContentView(R.layout.popup_addtwo);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                final TextView txtPass = d.findViewById(R.id.txtDownPass);
                Button btnCancel = d.findViewById(R.id.btnCancel2);
                Button btnAdd = d.findViewById(R.id.btnAdd2);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                final String[] finalTokenContents = tokenContents;
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String pass = txtPass.getText().toString();
                        if (pass.isEmpty()) {
                            new AlertDialog.Builder(d.getContext()).setTitle(R.string.alert).setMessage(R.string.notEmpty).show();
                        } else {
                            try {
                                // A wrong password makes decrypt throw, which lands in the outer
                                // catch and shows downPassError.
                                String tokenProfile = Aes256.decrypt(finalTokenContents[1], pass);
                                d.dismiss();
                                // The -1 limit keeps trailing empty fields, so field 16 exists
                                // even when empty; "a(;auth;)b(;auth;)" splits into three elements
                                // with it and into two without.
                                String[] contentInformation = tokenProfile.split("\\(;auth;\\)", -1);
                                final Profile fProfile = new Profile(contentInformation[11], contentInformation[0], contentInformation[2],
                                        contentInformation[1], "", contentInformation[12], contentInformation[13], contentInformation[14],
                                        contentInformation[5], contentInformation[4], contentInformation[9], contentInformation[10],
                                        contentInformation[15], "", "", "", "", "");
                                // The offline profile reuses the online profile's logo, name,
                                // location, service addresses and PassReq, taking only its secret,
                                // token ID and length from fields 7, 6 and 8.
                                final Profile fProfileOff = new Profile(fProfile.LogoPath, fProfile.NameSurname, contentInformation[7], contentInformation[6],
                                        "", fProfile.LocationX, fProfile.LocationY, fProfile.LocationDistance,
                                        "0", contentInformation[8], fProfile.NotifServiceAddress, fProfile.NotifServiceAddress2, fProfile.PassReq, "",
                                        "", "", "", "");
                                NotificationService.SetURL(contentInformation[9]);
                                // The credential is requested with field 1 of the content and
                                // decrypted with the profile's ID.
                                String tokenID = (String) NotificationService.CreateCredential(contentInformation[1]);
                                tokenID = Aes256.decrypt(tokenID, fProfile.ProfileId);
                                // The "GDP" query wraps an inner value encrypted with ProfileId
                                // inside a second ProfileId encryption; a true reply means the
                                // profile is already downloaded and nothing is stored.
                                String downEncProfileID = Aes256.encrypt("GDP" + "(;auth;)" + Aes256.encrypt("GDP_SECRET_PLACEHOLDER", fProfile.ProfileId), fProfile.ProfileId);
                                boolean response = NotificationService.GetProfileIsDown(tokenID, downEncProfileID);
                                if (response) {
                                    new AlertDialog.Builder(d.getContext()).setTitle(R.string.alert).setMessage(R.string.profileAlreadyDownloaded).show();
                                } else {
                                    List<String> methods = Standarts.GetMethods(d.getContext(), fProfile.PassReq);
                                    final Dialog add = new Dialog(d.getContext());
                                    add.setContentView(R.layout.popup_addthree);
                                    add.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    final TextView txtPass = add.findViewById(R.id.txtPassword);
                                    final TextView txtName = add.findViewById(R.id.txtProfileName);
                                    txtName.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) d.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                                    TextView txtRePass = add.findViewById(R.id.txtRePassword);
                                    final Spinner cmbMethods = add.findViewById(R.id.cmbMethods);
                                    ArrayAdapter<String> cmbAdapter = new ArrayAdapter<String>(add.getContext(), R.layout.support_simple_spinner_dropdown_item, methods);
                                    cmbAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                                    cmbMethods.setAdapter(cmbAdapter);
                                    cmbMethods.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            String selectedMethod = methods.get(position);
                                            if (selectedMethod.equals(getApplicationContext().getString(R.string.passwordless)) || selectedMethod.equals(getApplicationContext().getString(R.string.fingerprint))) {
                                                txtPass.setEnabled(false);
                                                txtRePass.setEnabled(false);
                                            } else {
                                                txtPass.setEnabled(true);
                                                txtRePass.setEnabled(true);
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {
                                        }
                                    });
                                    Button cancel = add.findViewById(R.id.btnCancel3);
                                    Button add2 = add.findViewById(R.id.btnAddThree);
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            add.dismiss();
                                        }
                                    });

                                    add2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String selectedMethod = methods.get(cmbMethods.getSelectedItemPosition());
                                            String profileName = txtName.getText().toString();
                                            if (profileName.isEmpty()) {
                                                new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNameNotEmpty).show();
                                            } else {
                                                if (selectedMethod.equals(getApplicationContext().getString(R.string.password))) {
                                                    String pass = txtPass.getText().toString();
                                                    String rePass = txtRePass.getText().toString();
                                                    if (pass.equals(rePass)) {
                                                        // Checked only after the two entries matched; fewer
                                                        // than 6 characters shows passLength.
                                                        if (pass.length() < 6) {
                                                            new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.passLength).show();
                                                        } else {
                                                            try {
                                                                NotificationService.SetURL(contentInformation[9]);
                                                                String tokenID = (String) NotificationService.CreateCredential(contentInformation[1]);
                                                                tokenID = Aes256.decrypt(tokenID, fProfile.ProfileId);
                                                                // The "SET" request uses the same double encryption
                                                                // as the "GDP" query, marks the profile as
                                                                // downloaded and must return true before anything is
                                                                // saved.
                                                                String downEncProfileID = Aes256.encrypt("SET" + "(;auth;)" + Aes256.encrypt("SET_SECRET_PLACEHOLDER", fProfile.ProfileId), fProfile.ProfileId);
                                                                boolean isComplate = NotificationService.SetProfileIsDown(tokenID, downEncProfileID);
                                                                if (isComplate) {
                                                                    DBHelper db = new DBHelper(v.getContext());
                                                                    fProfile.ProfileName = profileName;
                                                                    fProfile.ProfilePass = pass;
                                                                    fProfile.AuthType = "1";
                                                                    fProfileOff.ProfileName = profileName + "|Offline";
                                                                    fProfileOff.ProfilePass = pass;
                                                                    fProfileOff.AuthType = "1";
                                                                    fProfile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                                    fProfileOff.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                                    // Here the offline profile is saved before the
                                                                    // online one; both are already encrypted.
                                                                    db.AddProfile(fProfileOff);
                                                                    db.AddProfile(fProfile);
                                                                    add.dismiss();
                                                                    SendToken();
                                                                    if (!contentInformation[16].isEmpty()) {
                                                                        firstRegister(fProfile.ProfileId, contentInformation[16], fProfile.NotifServiceAddress, fProfile.AppCode);
                                                                    }
                                                                } else {
                                                                    new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                                                }
                                                            } catch (Exception e) {
                                                                new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                                            }
                                                        }
                                                    } else {
                                                        new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                                    }
                                                } else {
                                                    try {
                                                        NotificationService.SetURL(contentInformation[9]);
                                                        String tokenID = (String) NotificationService.CreateCredential(contentInformation[1]);
                                                        tokenID = Aes256.decrypt(tokenID, fProfile.ProfileId);
                                                        String downEncProfileID = Aes256.encrypt("SET" + "(;auth;)" + Aes256.encrypt("SET_SECRET_PLACEHOLDER", fProfile.ProfileId), fProfile.ProfileId);
                                                        boolean isComplate = NotificationService.SetProfileIsDown(tokenID, downEncProfileID);
                                                        if (isComplate) {
                                                            DBHelper db = new DBHelper(v.getContext());
                                                            fProfile.ProfileName = profileName;
                                                            fProfile.ProfilePass = Standarts.StandartPass;
                                                            fProfileOff.ProfileName = profileName + "|Offline";
                                                            fProfileOff.ProfilePass = Standarts.StandartPass;
                                                            if (selectedMethod.equals(getApplicationContext().getString(R.string.passwordless))) {
                                                                fProfile.AuthType = "0";
                                                            } else if (selectedMethod.equals(getApplicationContext().getString(R.string.fingerprint))) {
                                                                fProfile.AuthType = "2";
                                                            } else {
                                                                fProfile.AuthType = "1";
                                                            }
                                                            // The offline copy always takes the online profile's
                                                            // AuthType, so both confirm the same way.
                                                            fProfileOff.AuthType = fProfile.AuthType;
                                                            fProfileOff.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                            db.AddProfile(fProfileOff);
                                                            fProfile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                            db.AddProfile(fProfile);
                                                            add.dismiss();
                                                            SendToken();
                                                            if (!contentInformation[16].isEmpty()) {
                                                                firstRegister(fProfile.ProfileId, contentInformation[16], fProfile.NotifServiceAddress, fProfile.AppCode);
                                                            }
                                                        } else {
                                                            new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                                        }
                                                    } catch (Exception e) {
                                                        new AlertDialog.Builder(v.getContext()).setTitle(R.string.alert).setMessage(R.string.profileNotDown).show();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    add.show();
                                }
                            } catch (Exception e) {
                                new AlertDialog.Builder(d.getContext()).setTitle(R.string.alert).setMessage(R.string.downPassError).show();
                            }
                        }
                    }
                });
                d.show();
            }
        }
        else if(tokenContents[0].equals("TaldeMex.Cloud"))
        {

        }

    }

    /**
     * Starts FIDO2 registration for a profile: the service base URL is taken from notUrl,
     * RegisterFirst returns the creation options as JSON, and the platform registration activity
     * is launched. Its result reaches onActivityResult with REQUEST_CODE_REGISTER, and
     * secondRegister then relies on the static fields set here; any exception is only logged.
     */
    public void firstRegister(String profileID,String rps,String notUrl,String appCode)
    {
        try
        {
            URL url = new URL(notUrl);
            String protocol = url.getProtocol();
            String host = url.getHost();

            int port = url.getPort();
            String baseURL;
            if(port==-1) {
                baseURL = String.format("%s://%s", protocol, host);
            }
            else
            {
                baseURL = String.format("%s://%s:%d", protocol, host, port);
            }
            Fido2Service.SetURL(baseURL);
            String response = Fido2Service.RegisterFirst(profileID,"2","0",rps);
            JSONObject jsonObject = new JSONObject(response);
            String challenge=jsonObject.getString("challenge");
            String serviceAdd="";
            try
            {
                // serviceAddress is optional in the reply; when it is missing, the empty default
                // stays.
                serviceAdd=jsonObject.getString("serviceAddress");
            }
            catch (Exception ex)
            {

            }
            JSONObject jsonObject2=jsonObject.getJSONObject("rp");
            String rpID=jsonObject2.getString("id");
            String rpName=jsonObject2.getString("name");
            JSONObject jsonObject3=jsonObject.getJSONObject("user");
            String fName=jsonObject3.getString("name");
            String fID=jsonObject3.getString("id");
            String authenticatorAttachment="";
            // Only the presence of a non-empty authenticatorAttachment matters; its value is not
            // used further on.
            if(jsonObject.has("authenticatorSelection"))
            {
                JSONObject jsonObject4=jsonObject.getJSONObject("authenticatorSelection");
                if(jsonObject4.has("authenticatorAttachment"))
                {
                    authenticatorAttachment=jsonObject4.getString("authenticatorAttachment");
                }
            }
            String attestation=jsonObject.getString("attestation");
            // Attestation values other than "direct" and "indirect" leave NONE in place.
            AttestationConveyancePreference att = AttestationConveyancePreference.NONE;
            if(attestation.equals("direct"))
            {
                att=AttestationConveyancePreference.DIRECT;
            }
            else if(attestation.equals("indirect"))
            {
                att=AttestationConveyancePreference.INDIRECT;
            }
            else if(attestation.equals("none"))
            {
                att=AttestationConveyancePreference.NONE;
            }
            List<PublicKeyCredentialParameters> publicKeyCredentialParameters = new
                    ArrayList<>();
            // ES256 on public keys is the only algorithm offered to the authenticator.
            PublicKeyCredentialParameters params = new
                    PublicKeyCredentialParameters(
                    PublicKeyCredentialType.PUBLIC_KEY.toString(),
                    EC2Algorithm.ES256.getAlgoValue()
            );
            publicKeyCredentialParameters.add(params);

            PublicKeyCredentialCreationOptions.Builder createOptions =
                    new PublicKeyCredentialCreationOptions.Builder()
                            .setAttestationConveyancePreference(att)
                            .setRp(new PublicKeyCredentialRpEntity(rpID, rpName, null))
                            .setUser(new PublicKeyCredentialUserEntity(fID.getBytes(),fID, null, fName))
                            .setChallenge(Base64.decode(challenge, Base64.URL_SAFE))
                            .setParameters(publicKeyCredentialParameters);
            if(!authenticatorAttachment.equals(""))
            {
                AuthenticatorSelectionCriteria.Builder builder = new AuthenticatorSelectionCriteria.Builder();
                // Whenever the server asked for any attachment, the request is restricted to the
                // platform authenticator.
                Attachment attachment=Attachment.fromString("platform");
                builder.setAttachment(attachment);
                createOptions.setAuthenticatorSelection(builder.build());
            }
            // Saved for secondRegister and RegisterLastRest, which run after the registration
            // activity returns.
            registerURL=baseURL+"/makeCredential";
            tempRP=rpID;
            fServiceAddress=serviceAdd;
            tempProfileID=profileID;
            tempAppCode=appCode;
            final OnSuccessListener<PendingIntent> successListener = new OnSuccessListener<PendingIntent>() {
                @Override
                public void onSuccess(PendingIntent result) {
                    if (result != null) {
                        try {
                            // REQUEST_CODE_REGISTER routes the response to secondRegister in
                            // onActivityResult.
                            MainActivity.this.startIntentSenderForResult(result.getIntentSender(), REQUEST_CODE_REGISTER, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            Fido.getFido2ApiClient(this).getRegisterPendingIntent(createOptions.build()).addOnSuccessListener(successListener);
        }
        catch (Exception ex)
        {
            Log.e("Fido",ex.getMessage());
        }
    }

    /**
     * Turns an offline QR payload into a displayable code: the first character stays plain, the
     * rest is decoded by GetOffCode into a count, and the shown code is KodBul's prefix followed
     * by the offline OTP for that count. An empty payload or a count that is not a number throws
     * from substring or parseInt.
     */
    public void GenerateOffCode(String enc, Profile profile)
    {
        String plainCount=enc.substring(0,1);
        String encCount=enc.substring(1);
        String count=Standarts.GetOffCode(encCount);
        String kod = Standarts.KodBul(plainCount.charAt(0), Integer.parseInt(count));
        String code=kod + Standarts.GenerateOffOTP(profile, count, MainActivity.this);
        final Dialog offOTPDialog = new Dialog(MainActivity.this);
        offOTPDialog.setContentView(R.layout.popup_offcode);
        offOTPDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final TextView txtOffQR=offOTPDialog.findViewById(R.id.txtOffOTP);
        txtOffQR.setText(code);
        Button btnClose=offOTPDialog.findViewById(R.id.btnOK);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offOTPDialog.dismiss();
            }
        });
        offOTPDialog.show();
    }

    /**
     * ZXing's parser runs first and returns null for results that are not its own; any non-null
     * result is a scan, including a cancelled one with null contents, which does nothing. FIDO2
     * and other results are handled in the final else.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        //ZXING
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanResult != null) {
            if (scanResult.getContents() == null)
            {
            }
            else {
                // Accepts content whose first "|" field is exactly "TaldeMex" or that simply
                // starts with "TaldeMex", which also admits "TaldeMex.OffQR|..." and the
                // unseparated "TaldeMex..." form.
                if(scanResult.getContents().split("\\|")[0].equals("TaldeMex") || scanResult.getContents().startsWith("TaldeMex")) {
                    // Offline codes must have "TaldeMex.OffQR" as the first field and also as the
                    // first 14 characters, the length of that marker.
                    if(scanResult.getContents().split("\\|")[0].equals("TaldeMex.OffQR") && scanResult.getContents().substring(0,14).equals("TaldeMex.OffQR")) {
                        //GENERATE OFF-QR CODE THEN OPEN A ALERT WITH THE CODE.
                        DBHelper offdb = new DBHelper(MainActivity.this);
                            // The offline profile is found by the scanned profile's name plus
                            // "|Offline", the suffix used when profiles are stored.
                            Profile fOffProfile = offdb.getProfileByName(MainActivity.tempName + "|Offline");
                        try {
                            fOffProfile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                        } catch (Exception e) {e.printStackTrace(); }
                        GenerateOffCode(scanResult.getContents().split("\\|")[1], fOffProfile);
                    }
                    else {
                        if (isNetworkAvailable()) {
                            LoadingHelper.startLoading(MainActivity.this);
                            DBHelper db = new DBHelper(MainActivity.this);
                            final Profile profile = db.getProfileByName(MainActivity.tempName);
                            // A profile that has a stored site named "SSO" (added by
                            // RegisterLastRest after FIDO2 registration) confirms scans through
                            // FIDO2 with that site as the RP; other profiles use their AuthType.
                            final List<Sites> lstSites=db.GetSitesList(profile.DownID);
                            String ssoURL="";
                            boolean isHasSSO=false;
                            for(int i=0;i<lstSites.size();i++)
                            {
                                if(lstSites.get(i).SiteName.equals("SSO"))
                                {
                                    isHasSSO=true;
                                    ssoURL=lstSites.get(i).SiteAddress;
                                    break;
                                }
                            }

                                if (isHasSSO)
                                {
                                    final String authURL=ssoURL;
                                    MainActivity.tempProfile=profile;
                                    String qrData = scanResult.getContents();
                                    // Format "TaldeMex|ref|data": both encrypted fields are
                                    // decrypted with the QR key; authModel keeps the reference,
                                    // the still-encrypted data field and its decrypted form for
                                    // secondAuth's "QRLogin" request.
                                    String[] content = qrData.split("\\|");
                                    if (content[0].equals("TaldeMex")) {
                                        try {
                                            String reference=Aes256.decrypt(content[1], "QR_KEY_PLACEHOLDER");
                                            qrData=Aes256.decrypt(content[2], "QR_KEY_PLACEHOLDER");
                                            MainActivity.authModel=new FidoAuthModel("QRLogin","",reference, "", "", content[2], qrData);
                                            firstAuth(profile.DownID, authURL, profile.NotifServiceAddress, "QRLogin", scanResult.getContents());
                                        } catch (JSONException e) {
                                            LoadingHelper.stopLoading();
                                            e.printStackTrace(); }
                                        catch (Exception ex)
                                        {
                                            LoadingHelper.stopLoading();
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        // The unseparated form is "TaldeMex" followed directly by
                                        // encrypted data; substring(8) strips the 8-character
                                        // prefix. Only a decrypted first field of "LOG" starts a
                                        // sign-in, and its second field is combined with a fresh
                                        // OTP.
                                        if(scanResult.getContents().substring(0,8).equals("TaldeMex")) {
                                            try {
                                                profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                                                String data2 = scanResult.getContents().substring(8);
                                                String response2 = Aes256.decrypt(data2, "WLQR_KEY_PLACEHOLDER");
                                                String[] content2 = response2.split("\\(;auth;\\)");
                                                String code=Standarts.GenerateOTP(profile,MainActivity.this);
                                                if (content2[0].equals("LOG")) {
                                                    String encinf = "LOG(;auth;)" + content2[1] + "(;auth;)" + code;
                                                    encinf = Aes256.encrypt(encinf, profile.ProfileId);
                                                    MainActivity.authModel=new FidoAuthModel("WLQRLogin",code,"","","",encinf,"");
                                                    firstAuth(profile.ProfileId,authURL,profile.NotifServiceAddress,"QRLogin", scanResult.getContents());
                                                }
                                            } catch (Exception e) {
                                                LoadingHelper.stopLoading();
                                                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                            }
                                        }
                                        else
                                        {
                                            LoadingHelper.stopLoading();
                                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                        }

                                    }
                                }

                                else {
                                    // Passwordless: a "TaldeMex|site|code" scan sends ProfileId,
                                    // AppCode, OTP, site and code joined by "(;auth;)" and
                                    // encrypted with StandartPass to SetQR.
                                    if (profile.AuthType.equals("0")) {
                                        try {
                                            profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                                            String qrData = scanResult.getContents();
                                            String[] content = qrData.split("\\|");
                                            if (content[0].equals("TaldeMex")) {
                                                NotificationService.SetURL(profile.NotifServiceAddress);
                                                String SiteAddress = Aes256.decrypt(content[1], Standarts.StandartPass);
                                                String code = Aes256.decrypt(content[2], Standarts.StandartPass);
                                                String otp = Standarts.GenerateOTPDec(profile, MainActivity.this);
                                                String datadata = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + otp + "(;auth;)" + SiteAddress + "(;auth;)" + code;
                                                datadata = Aes256.encrypt(datadata, Standarts.StandartPass);
                                                boolean isComplate = NotificationService.SetQR(datadata);
                                                if (isComplate) {
                                                    showCustomDialog(true, false);
                                                } else {
                                                    showCustomDialog(false, false);
                                                }
                                            } else {
                                                // The unseparated form needs a decrypted credential
                                                // and goes to SetDLogin with
                                                // "LOG(;auth;)value(;auth;)OTP" encrypted with
                                                // ProfileId.
                                                if(scanResult.getContents().substring(0,8).equals("TaldeMex")) {
                                                    NotificationService.SetURL(profile.NotifServiceAddress);
                                                    String token=(String)NotificationService.CreateCredential(profile.ProfileId);
                                                    token=Aes256.decrypt(token,profile.ProfileId);
                                                    String code=Standarts.GenerateOTP(profile,MainActivity.this);
                                                    String data2 = scanResult.getContents().substring(8);
                                                    String response2 = Aes256.decrypt(data2, "WLQR_KEY_PLACEHOLDER");
                                                    String[] content2 = response2.split("\\(;auth;\\)");
                                                    if(content2[0].equals("LOG"))
                                                    {
                                                        String encinf = "LOG(;auth;)" + content2[1] + "(;auth;)" + code;
                                                        boolean isComplate = NotificationService.SetDLogin(token, Aes256.encrypt(encinf,profile.ProfileId));
                                                        if (isComplate) {
                                                            showCustomDialog(true, false);
                                                        } else {
                                                            showCustomDialog(false, false);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        LoadingHelper.stopLoading();
                                                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                                    }
                                                }
                                                else {
                                                    LoadingHelper.stopLoading();
                                                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                                }
                                            }

                                        } catch (Exception e) {
                                            LoadingHelper.stopLoading();
                                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                        }

                                    } else if (profile.AuthType.equals("1")) {
                                        // Password profiles confirm the scan only after the typed
                                        // value matches the decrypted ProfilePass; the scan result
                                        // is read again inside the handler, and the same two
                                        // formats are handled.
                                        final Dialog d = new Dialog(MainActivity.this);
                                        d.setContentView(R.layout.popup_addtwo);
                                        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        final TextView txtPass = d.findViewById(R.id.txtDownPass);
                                        TextView txtDesc = d.findViewById(R.id.txtDescPassword);
                                        TextView txtTitle = d.findViewById(R.id.txtTitle);
                                        TextView txtTitle2 = d.findViewById(R.id.textView5);
                                        txtPass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        txtTitle2.setText(R.string.profilePass);
                                        txtTitle.setText(R.string.profilePass);
                                        txtDesc.setText(getString(R.string.profilePassDesc));
                                        txtPass.requestFocus();
                                        final InputMethodManager imm = (InputMethodManager) d.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                                        Button btnCancel = d.findViewById(R.id.btnCancel2);
                                        Button btnAdd = d.findViewById(R.id.btnAdd2);
                                        btnCancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                                d.dismiss();
                                                LoadingHelper.stopLoading();
                                            }
                                        });
                                        btnAdd.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                if (txtPass.getText().toString().isEmpty()) {
                                                    LoadingHelper.stopLoading();
                                                    new AlertDialog.Builder(d.getContext()).setTitle(R.string.alert).setMessage(R.string.notEmpty).show();
                                                } else {
                                                    try {
                                                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                                                        String passText = txtPass.getText().toString();
                                                        if (passText.equals(profile.ProfilePass)) {
                                                            try {
                                                                String data = scanResult.getContents();
                                                                String[] content = data.split("\\|");
                                                                if (content[0].equals("TaldeMex")) {
                                                                    NotificationService.SetURL(profile.NotifServiceAddress);
                                                                    String SiteAddress = Aes256.decrypt(content[1], Standarts.StandartPass);
                                                                    String otp = Standarts.GenerateOTPDec(profile, MainActivity.this);
                                                                    String code = Aes256.decrypt(content[2], Standarts.StandartPass);
                                                                    String datadata = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + otp + "(;auth;)" + SiteAddress + "(;auth;)" + code;
                                                                    datadata = Aes256.encrypt(datadata, Standarts.StandartPass);
                                                                    boolean isComplate = NotificationService.SetQR(datadata);
                                                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                                                    d.dismiss();
                                                                    if (isComplate) {
                                                                        showCustomDialog(true, false);
                                                                    } else {
                                                                        showCustomDialog(false, false);
                                                                    }
                                                                } else {
                                                                    if(scanResult.getContents().substring(0,8).equals("TaldeMex")) {
                                                                        NotificationService.SetURL(profile.NotifServiceAddress);
                                                                        String token=(String)NotificationService.CreateCredential(profile.ProfileId);
                                                                        token=Aes256.decrypt(token,profile.ProfileId);
                                                                        String code=Standarts.GenerateOTP(profile,MainActivity.this);
                                                                        String data2 = scanResult.getContents().substring(8);
                                                                        String response2 = Aes256.decrypt(data2, "WLQR_KEY_PLACEHOLDER");
                                                                        String[] content2 = response2.split("\\(;auth;\\)");

                                                                        if(content2[0].equals("LOG"))
                                                                        {
                                                                            String encinf = "LOG(;auth;)" + content2[1] + "(;auth;)" + code;
                                                                            boolean isComplate = NotificationService.SetDLogin(token, Aes256.encrypt(encinf,profile.ProfileId));
                                                                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                                                            d.dismiss();
                                                                            if (isComplate) {
                                                                                showCustomDialog(true, false);
                                                                            } else {
                                                                                showCustomDialog(false, false);
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            LoadingHelper.stopLoading();
                                                                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                                                        }

                                                                    }
                                                                    else {
                                                                        LoadingHelper.stopLoading();
                                                                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                                                    }

                                                                }
                                                            } catch (Exception ex) {
                                                                try
                                                                {
                                                                    LoadingHelper.stopLoading();
                                                                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();

                                                                }
                                                                catch (Exception exi)
                                                                {
                                                                    LoadingHelper.stopLoading();
                                                                    exi.printStackTrace();
                                                                }
                                                            }
                                                        } else {
                                                            // A wrong password returns the profile to its
                                                            // encrypted form so the next attempt decrypts from
                                                            // the stored state.
                                                            profile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                                                            new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.alert)).setMessage(getString(R.string.passError)).show();
                                                        }
                                                    } catch (Exception exi) {
                                                        LoadingHelper.stopLoading();
                                                        exi.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                        d.show();
                                    } else if (profile.AuthType.equals("2")) {
                                        // The scan text waits in tempContent; none of the
                                        // is...Auth flags is raised here, so a successful
                                        // fingerprint takes the QR branch of
                                        // onAuthenticationSuccessful, provided no earlier flow
                                        // left a flag set.
                                        tempContent = scanResult.getContents();
                                        mBiometricManager = new BiometricManager.BiometricBuilder(MainActivity.this)
                                                .setTitle(getString(R.string.fingerprintTitle))
                                                .setSubtitle("")
                                                .setDescription("")
                                                .setNegativeButtonText(getString(R.string.cancel))
                                                .build();

                                        mBiometricManager.authenticate(MainActivity.this);
                                    }  // FINGERPRINT
                                }

                        } else {
                            // The offline-code path above works without a network; every other
                            // scan needs one.
                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage("Internet error").show();
                        }
                    }
                }
                else
                {
                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                }
            }
        } else {
            // Non-scan results: a FIDO2 response is sent to secondRegister or secondAuth by
            // request code, a FIDO2 error is shown with its code name and message, and a
            // "Notification" extra of "SendToken" re-registers the push token.
            if (data != null) {
                if(data.hasExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA)) {
                    byte[] response = data.getByteArrayExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA);
                    if ( requestCode == REQUEST_CODE_REGISTER)
                    {
                        try
                        {
                            secondRegister(response);
                        } catch (JSONException e) {e.printStackTrace(); }
                    }

                    if(requestCode == REQUEST_CODE_SIGN){
                        try {
                            secondAuth(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (data.hasExtra(Fido.FIDO2_KEY_ERROR_EXTRA)){
                    // The error is decoded from the extra's bytes; the loading indicator is
                    // stopped because no later step will stop it.
                    AuthenticatorErrorResponse errorResponse =AuthenticatorErrorResponse.deserializeFromBytes(data.getByteArrayExtra(Fido.FIDO2_KEY_ERROR_EXTRA));
                    String errorName=errorResponse.getErrorCode().name();

                    String message=errorResponse.getErrorMessage();
                    LoadingHelper.stopLoading();
                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(errorName + ": " + message).show();
                }
                else if(data.hasExtra("Notification"))
                {
                    String notification = data.getStringExtra("Notification");
                    if(notification.equals("SendToken"))
                    {
                        new SendToken().execute(getSystemService(CONNECTIVITY_SERVICE),MainActivity.this);
                    }
                }
            }
        }
    }

    /**
     * Packs the authenticator's attestation into the JSON body the service expects, using standard
     * Base64 without line wraps, with the same key handle as id and rawId, plus the app code and
     * profile ID saved by firstRegister.
     */
    public void secondRegister(byte[] response) throws JSONException {
        AuthenticatorAttestationResponse attestationResponse=AuthenticatorAttestationResponse.deserializeFromBytes(response);
        String id=Base64.encodeToString(attestationResponse.getKeyHandle(), Base64.NO_WRAP);
        String clientDataJSON=Base64.encodeToString(attestationResponse.getClientDataJSON(), Base64.NO_WRAP);
        String attestationObject=Base64.encodeToString(attestationResponse.getAttestationObject(), Base64.NO_WRAP);
        JSONObject mainObject=new JSONObject();
        JSONObject resObject=new JSONObject();
        resObject.put("attestationObject", attestationObject);
        resObject.put("clientDataJSON", clientDataJSON);

        mainObject.put("type", "public-key");
        mainObject.put("id", id);
        mainObject.put("appCode", MainActivity.tempAppCode);
        mainObject.put("profileID",MainActivity.tempProfileID);
        mainObject.put("rawId", id);
        mainObject.put("extensions", new JSONObject());
        mainObject.put("response", resObject);
        mainObject.put("fServiceAddress",fServiceAddress);

        RegisterLastRest(mainObject);
    }

    /**
     * Posts the registration result with Volley to registerURL. On a reply the RP id is stored as
     * the profile's "SSO" site, and that site is what later sends scans and notifications into
     * FIDO2; error replies are ignored.
     */
    public void RegisterLastRest(JSONObject body)
    {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                MainActivity.registerURL, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DBHelper db=new DBHelper(MainActivity.this);
                        db.AddSite(MainActivity.tempProfileID,"SSO",MainActivity.tempRP);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonRequest);
    }

    /**
     * First step of a FIDO2 sign-in: asks the service at the base of notAddress for a challenge
     * and the allowed credentials for address. With credentials it launches the platform sign
     * activity, which returns through onActivityResult to secondAuth; with none it falls back to
     * the non-FIDO2 flow named by ops ("Notification", "LoginLock" or "QRLogin"). If notAddress is
     * malformed, SetURL is skipped and AuthFirst uses the address Fido2Service was last given.
     */
    public void firstAuth(String downID,String address,String notAddress,String ops,String data) throws JSONException {
        String response;
        try {
            Fido2Service.SetURL(GetEmptyURL(notAddress));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        response=Fido2Service.AuthFirst(downID,"1",address);
        JSONObject jsonObject = new JSONObject(response);
        String challenge=jsonObject.getString("challenge");
        String serviceAdd="";
        try
        {
            serviceAdd=jsonObject.getString("serviceAddress");
        }
        catch (Exception ex)
        {

        }
        // Stored for secondAuth, which echoes it back as "fServiceAddress".
        MainActivity.fServiceAddress=serviceAdd;
        JSONArray jsonArray=jsonObject.getJSONArray("allowCredentials");
        List<PublicKeyCredentialDescriptor> allowedKeys = new ArrayList<>();
        if(jsonArray.length()==0)
        {
            // KAYIT YOK
            if(ops.equals("Notification"))
            {
                Profile profile=MainActivity.tempProfile;
                if(profile.AuthType.equals("0"))
                {
                    try {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                        NotificationService.SetURL(profile.NotifServiceAddress);
                        String token=(String) NotificationService.CreateCredential(profile.ProfileId);
                        token=Aes256.decrypt(token,profile.ProfileId);
                        String code=Standarts.GenerateOTP(profile,MainActivity.this);
                        // The answer carries the decrypted credential, the reference and a fresh
                        // OTP encrypted by GenerateOTP.
                        boolean isComplate = NotificationService.SetNotificationStatus(token,MainActivity.notModel.RefCode,code);
                        if(isComplate)
                        {
                            showCustomDialog(true,true);
                        }
                        else
                        {
                            showCustomDialog(false,true);
                        }
                        notDialog.dismiss();
                    }
                    catch (Exception ex)
                    {

                    }

                }
                else if(profile.AuthType.equals("1"))
                {
                    final Dialog d= new Dialog(MainActivity.this);
                    d.setContentView(R.layout.popup_addtwo);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    final TextView txtPass=d.findViewById(R.id.txtDownPass);
                    TextView txtDesc=d.findViewById(R.id.txtDescPassword);
                    TextView txtTitle=d.findViewById(R.id.txtTitle);
                    TextView txtTitle2=d.findViewById(R.id.textView5);
                    txtPass.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    txtTitle2.setText(R.string.profilePass);
                    txtTitle.setText(R.string.profilePass);
                    txtDesc.setText(R.string.profilePassDesc);
                    txtPass.requestFocus();
                    final InputMethodManager imm = (InputMethodManager)d.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    Button btnCancel = d.findViewById(R.id.btnCancel2);
                    Button btnAdd = d.findViewById(R.id.btnAdd2);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            d.dismiss();
                        }
                    });
                    btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (txtPass.getText().toString().isEmpty()) {
                                new AlertDialog.Builder(d.getContext()).setTitle(R.string.alert).setMessage(R.string.notEmpty).show();
                            } else {
                                try {
                                    profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                                    if (!txtPass.getText().toString().equals(profile.ProfilePass)) {
                                        profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                        new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.alert)).setMessage(getString(R.string.passError)).show();
                                        return;
                                    }
                                    NotificationService.SetURL(profile.NotifServiceAddress);
                                    String token=(String) NotificationService.CreateCredential(profile.ProfileId);
                                    token=Aes256.decrypt(token,profile.ProfileId);
                                    String code=Standarts.GenerateOTP(profile,MainActivity.this);
                                    boolean isComplate = NotificationService.SetNotificationStatus(token,MainActivity.notModel.RefCode,code);
                                    if(isComplate)
                                    {
                                       showCustomDialog(true,true);
                                    }
                                    else
                                    {
                                        showCustomDialog(false,true);
                                    }

                                    d.dismiss();
                                    notDialog.dismiss();
                                }
                                catch (Exception ex)
                                {

                                }
                            }
                        }
                    });
                    d.show();
                }
                else if(profile.AuthType.equals("2"))
                {
                    isNotificationAuth=true;
                    tempProfile=profile;
                    isAccept=true;
                    mBiometricManager = new BiometricManager.BiometricBuilder(MainActivity.this)
                            .setTitle(getString(R.string.fingerprintTitle))
                            .setSubtitle("")
                            .setDescription("")
                            .setNegativeButtonText(getString(R.string.cancel))
                            .build();
                    notDialog.dismiss();
                    mBiometricManager.authenticate(MainActivity.this);
                }
            }
            else if(ops.equals("LoginLock"))
            {
                // Lock fallback: sends the "LOG" command with the computer from favModel through
                // SetComProcess, each field encrypted with ProfileId.
                try {
                    Profile profile = MainActivity.tempProfile;
                    profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                    NotificationService.SetURL(profile.NotifServiceAddress);
                    String token = (String) NotificationService.CreateCredential(profile.ProfileId);
                    token = Aes256.decrypt(token, profile.ProfileId);
                    String AuthType = "LOG";
                    AuthType = Aes256.encrypt(AuthType, profile.ProfileId);
                    String cID = MainActivity.favModel.ComputerID;
                    cID = Aes256.encrypt(cID, profile.ProfileId);
                    String encpOTP = Standarts.GenerateOTP(profile, MainActivity.this);
                    String encpUN = MainActivity.favModel.Username + "(;auth;)" + MainActivity.favModel.Domain + "(;auth;)" + MainActivity.favModel.ComputerName + "(;auth;)" + encpOTP;
                    encpUN = Aes256.encrypt(encpUN, profile.ProfileId);
                    boolean isComplate = NotificationService.SetComProcess(token, AuthType, cID, encpUN);
                    if (isComplate) {
                        showCustomDialog(true, false);
                    } else {
                        showCustomDialog(false, false);
                    }
                }
                catch (Exception ex)
                {

                }
            }
            else if(ops.equals("QRLogin"))
            {
                // QR fallback: data is the raw scan text, handled in the same two formats as in
                // onActivityResult.
                Profile profile=MainActivity.tempProfile;
                if(profile.AuthType.equals("0"))
                {
                    try {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                        String content=data;
                        String[] qcontent=content.split("\\|");
                        if(qcontent[0].equals("TaldeMex")) {
                            NotificationService.SetURL(profile.NotifServiceAddress);
                            String SiteAddress = Aes256.decrypt(qcontent[1], Standarts.StandartPass);
                            String code = Aes256.decrypt(qcontent[2], Standarts.StandartPass);
                            String otp = Standarts.GenerateOTPDec(profile, MainActivity.this);
                            String datadata = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + otp + "(;auth;)" + SiteAddress + "(;auth;)" + code;
                            datadata = Aes256.encrypt(datadata, Standarts.StandartPass);
                            boolean isComplate = NotificationService.SetQR(datadata);
                            if (isComplate) {
                                showCustomDialog(true, false);
                            } else {
                                showCustomDialog(false, false);
                            }
                        } else {
                            if (data.substring(0, 8).equals("TaldeMex")) {
                                NotificationService.SetURL(profile.NotifServiceAddress);
                                String token3 = (String) NotificationService.CreateCredential(profile.ProfileId);
                                token3 = Aes256.decrypt(token3, profile.ProfileId);
                                String code = Standarts.GenerateOTP(profile, MainActivity.this);
                                String data2 = data.substring(8);
                                String response2 = Aes256.decrypt(data2, "WLQR_KEY_PLACEHOLDER");
                                String[] content2 = response2.split("\\(;auth;\\)");
                                if (content2[0].equals("LOG")) {
                                    String encinf = "LOG(;auth;)" + content2[1] + "(;auth;)" + code;
                                    boolean isComplate = NotificationService.SetDLogin(token3, Aes256.encrypt(encinf, profile.ProfileId));
                                    if (isComplate) {
                                        showCustomDialog(true, false);
                                    } else {
                                        showCustomDialog(false, false);
                                    }
                                } else {
                                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                }
                            } else {
                                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                            }

                        }
                    } catch (Exception ex) {
                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                    }
                }
                else if(profile.AuthType.equals("1"))
                {
                    final Dialog d= new Dialog(MainActivity.this);
                    d.setContentView(R.layout.popup_addtwo);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    final TextView txtPass=d.findViewById(R.id.txtDownPass);
                    TextView txtDesc=d.findViewById(R.id.txtDescPassword);
                    TextView txtTitle=d.findViewById(R.id.txtTitle);
                    TextView txtTitle2=d.findViewById(R.id.textView5);
                    txtPass.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    txtTitle2.setText(R.string.profilePass);
                    txtTitle.setText(R.string.profilePass);
                    txtDesc.setText(getString(R.string.profilePassDesc));
                    txtPass.requestFocus();
                    final InputMethodManager imm = (InputMethodManager)d.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    Button btnCancel = d.findViewById(R.id.btnCancel2);
                    Button btnAdd = d.findViewById(R.id.btnAdd2);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            d.dismiss();
                        }
                    });
                    btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (txtPass.getText().toString().isEmpty()) {
                                new AlertDialog.Builder(d.getContext()).setTitle(R.string.alert).setMessage(R.string.notEmpty).show();
                            } else {
                                try {
                                    profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                                    if (!txtPass.getText().toString().equals(profile.ProfilePass)) {
                                        profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                        new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.alert)).setMessage(getString(R.string.passError)).show();
                                        return;
                                    }
                                    String content = data;
                                    String[] qcontent = content.split("\\|");
                                    if (qcontent[0].equals("TaldeMex")) {
                                        NotificationService.SetURL(profile.NotifServiceAddress);
                                        String SiteAddress = Aes256.decrypt(qcontent[1], Standarts.StandartPass);
                                        String code = Aes256.decrypt(qcontent[2], Standarts.StandartPass);
                                        String otp = Standarts.GenerateOTPDec(profile, MainActivity.this);
                                        String datadata = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + otp + "(;auth;)" + SiteAddress + "(;auth;)" + code;
                                        datadata = Aes256.encrypt(datadata, Standarts.StandartPass);
                                        boolean isComplate = NotificationService.SetQR(datadata);
                                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                        d.dismiss();
                                        if (isComplate) {
                                            showCustomDialog(true, false);
                                        } else {
                                            showCustomDialog(false, false);
                                        }
                                    } else {
                                        if (data.substring(0, 8).equals("TaldeMex")) {
                                            NotificationService.SetURL(profile.NotifServiceAddress);
                                            String token3 = (String) NotificationService.CreateCredential(profile.ProfileId);
                                            token3 = Aes256.decrypt(token3, profile.ProfileId);
                                            String code = Standarts.GenerateOTP(profile, MainActivity.this);
                                            String data2 = data.substring(8);
                                            String response2 = Aes256.decrypt(data2, "WLQR_KEY_PLACEHOLDER");
                                            String[] content2 = response2.split("\\(;auth;\\)");

                                            if (content2[0].equals("LOG")) {
                                                String encinf = "LOG(;auth;)" + content2[1] + "(;auth;)" + code;
                                                boolean isComplate = NotificationService.SetDLogin(token3, Aes256.encrypt(encinf, profile.ProfileId));
                                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                                d.dismiss();
                                                if (isComplate) {
                                                    showCustomDialog(true, false);
                                                } else {
                                                    showCustomDialog(false, false);
                                                }
                                            } else {
                                                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                            }

                                        } else {
                                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                        }

                                    }
                                }
                                catch (Exception ex)
                                {
                                    try {
                                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                                    } catch (Exception exi) {
                                        exi.printStackTrace();
                                    }
                                }

                            }
                        }
                    });
                    d.show();

                }
                else if(profile.AuthType.equals("2"))
                {
                    // Parked for the QR branch of onAuthenticationSuccessful.
                    tempContent = data;
                    mBiometricManager = new BiometricManager.BiometricBuilder(MainActivity.this)
                            .setTitle(getString(R.string.fingerprintTitle))
                            .setSubtitle("")
                            .setDescription("")
                            .setNegativeButtonText(getString(R.string.cancel))
                            .build();

                    mBiometricManager.authenticate(MainActivity.this);
                }
            }
        }
        else
        {
            // Each allowed credential id arrives base64url-encoded and becomes a public-key
            // descriptor in the allow list.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                PublicKeyCredentialDescriptor keyHandle = new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY.toString(), Base64.decode(obj.getString("id"), Base64.URL_SAFE), null);
                allowedKeys.add(keyHandle);
            }
            // The RP id is the address the request was started with (the notification's FIDO2
            // address or the profile's SSO site), and it goes into the options together with the
            // decoded challenge.
            PublicKeyCredentialRequestOptions options =
                    new PublicKeyCredentialRequestOptions.Builder().setRpId(address).setAllowList(allowedKeys).setChallenge(Base64.decode(challenge, Base64.URL_SAFE)).build();

            Task<Fido2PendingIntent> result = Fido.getFido2ApiClient(this.getApplicationContext()).getSignIntent(options);
            result.addOnSuccessListener(fido2PendingIntent -> {
                if (fido2PendingIntent.hasPendingIntent()) {
                    try {
                        // REQUEST_CODE_SIGN routes the assertion to secondAuth in
                        // onActivityResult.
                        fido2PendingIntent.launchPendingIntent(MainActivity.this,REQUEST_CODE_SIGN);
                    }
                    catch (Exception ex)
                    {



                    }
                }

            });
        }
    }

    /**
     * Second step of sign-in: packs the assertion into JSON with the profile's app code, profile
     * ID and down ID, adds the fields for authModel.reqType, and posts it through AuthLastRest to
     * the service's "/makeAssertion" endpoint. It depends on tempProfile, authModel and isAccept
     * being set by whichever flow called firstAuth.
     */
    public void secondAuth(byte[] response) throws Exception {
        AuthenticatorAssertionResponse assertionResponse=AuthenticatorAssertionResponse.deserializeFromBytes(response);
        DBHelper db=new DBHelper(this);
        String id=Base64.encodeToString(assertionResponse.getKeyHandle(), Base64.NO_WRAP);
        String signature=Base64.encodeToString(assertionResponse.getSignature(), Base64.NO_WRAP);
        String authenticatorData=Base64.encodeToString(assertionResponse.getAuthenticatorData(), Base64.NO_WRAP);
        String clientDataJSON=Base64.encodeToString(assertionResponse.getClientDataJSON(), Base64.NO_WRAP);

        Profile profile=MainActivity.tempProfile;
        try {
            // A failure to decrypt is ignored and the profile is used in whatever form it is in.
            profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
        } catch (Exception e) {  }
        JSONObject resObject=new JSONObject();
        resObject.put("clientDataJSON", clientDataJSON);
        resObject.put("signature", signature);
        // An empty userHandle is sent for every assertion.
        resObject.put("userHandle", "");
        resObject.put("authenticatorData", authenticatorData);

        JSONObject mainObject=new JSONObject();
        mainObject.put("appCode", profile.AppCode);
        MainActivity.authURL=GetAuthURL(profile.NotifServiceAddress);
        mainObject.put("profileID", profile.ProfileId);
        mainObject.put("downID", profile.DownID);
        mainObject.put("fServiceAddress",fServiceAddress);
        if(MainActivity.authModel.reqType.equals("Notification"))
        {
            // An approval sends a fresh OTP, while a rejection sends "0" encrypted with ProfileId
            // in the same "otp" field.
            if(isAccept) {
                String code=Standarts.GenerateOTP(profile,getBaseContext());
                mainObject.put("otp", code);
            }
            else
            {
                String code=Aes256.encrypt("0",profile.ProfileId);
                mainObject.put("otp", code);
            }
            mainObject.put("reqType",MainActivity.authModel.reqType);
            mainObject.put("refCode",MainActivity.authModel.RefCode);
            mainObject.put("socketAddress",MainActivity.authModel.socketAddress);
        }

        else if(MainActivity.authModel.reqType.equals("QRLogin"))
        {
            String code=Standarts.GenerateOTP(profile,getBaseContext());
            mainObject.put("otp",code);
            mainObject.put("data", MainActivity.authModel.EncInfo);
            mainObject.put("refCode", MainActivity.authModel.RefCode);
            mainObject.put("reqType",MainActivity.authModel.reqType);
            mainObject.put("socketAddress",MainActivity.authModel.socketAddress);
        }
        else if(MainActivity.authModel.reqType.equals("WLQRLogin"))
        {
            // Desktop-login requests reuse the OTP that was generated when the request was
            // prepared, rather than making a new one.
            String code=MainActivity.authModel.OTP;
            mainObject.put("otp", code);
            mainObject.put("encInfo",MainActivity.authModel.EncInfo);
            mainObject.put("reqType",MainActivity.authModel.reqType);
        }
        else if(MainActivity.authModel.reqType.equals("WinLogin"))
        {
            String code=MainActivity.authModel.OTP;
            mainObject.put("otp", code);
            mainObject.put("encInfo",MainActivity.authModel.EncInfo);
            mainObject.put("reqType",MainActivity.authModel.reqType);
            mainObject.put("wlType",MainActivity.authModel.WLType);
            mainObject.put("cId",MainActivity.authModel.CID);
        }
        mainObject.put("type", "public-key");
        mainObject.put("id", id);
        mainObject.put("rawId", id);
        mainObject.put("extensions", new JSONObject());
        mainObject.put("response", resObject);
        AuthLastRest(mainObject);

    }

    public String GetAuthURL(String notAdress) throws MalformedURLException {
        URL url = new URL(notAdress);
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        String baseURL;
        if(port==-1) {
            baseURL = String.format("%s://%s", protocol, host);
        }
        else
        {
            baseURL = String.format("%s://%s:%d", protocol, host, port);
        }
        return baseURL+"/makeAssertion";
    }


    public String GetEmptyURL(String notAdress) throws MalformedURLException {
        URL url = new URL(notAdress);
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        String baseURL;
        if(port==-1) {
            baseURL = String.format("%s://%s", protocol, host);
        }
        else
        {
            baseURL = String.format("%s://%s:%d", protocol, host, port);
        }
        return baseURL;
    }

    /**
     * Posts the assertion to authURL. A "Results" value of "OK" counts as success: for
     * notifications the stored entry is deleted, the badge refreshed and the confirm or reject
     * message chosen from isAccept. A reply without "Results" throws JSONException and shows
     * nothing, and a transport error shows the failure dialog.
     */
    public void AuthLastRest(JSONObject body)
    {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                MainActivity.authURL, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if(response.get("Results").equals("OK"))
                            {
                                if(MainActivity.authModel.reqType.equals("Notification")) {
                                    DBHelper db = new DBHelper(MainActivity.this);
                                    db.DeleteNotification(MainActivity.authModel.RefCode);
                                    MainActivity.this.UpdateBadge();
                                    showCustomDialog(isAccept,true);
                                }
                                else
                                {
                                    showCustomDialog(true,false);
                                }
                            }
                            else
                            {
                                if(MainActivity.authModel.reqType.equals("Notification"))
                                {
                                    showCustomDialog(false, true);
                                }
                                else
                                {
                                    showCustomDialog(false, false);
                                }
                            }

                            // The popup is closed on any parsed reply, whatever the result.
                            if(MainActivity.notDialog!=null)
                            {
                                MainActivity.notDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors report a failure, with notification wording only for
                // "Notification" requests.
                showCustomDialog(false, MainActivity.authModel.reqType.equals("Notification"));
            }
        });

        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.add(jsonRequest);
    }

    /**
     * Each biometric outcome below stops the loading indicator started by the flow that opened the
     * prompt; the unsupported and unavailable cases also show a short toast.
     */
    @Override
    public void onSdkVersionNotSupported() {
        LoadingHelper.stopLoading();
        Toast.makeText(MainActivity.this, "SDK Not Support", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onBiometricAuthenticationNotSupported()
    {
        LoadingHelper.stopLoading();
        Toast.makeText(MainActivity.this, "Not Supported", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationNotAvailable()
    {
        LoadingHelper.stopLoading();
        Toast.makeText(MainActivity.this, "Not available", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted()
    {
        LoadingHelper.stopLoading();
        Toast.makeText(MainActivity.this, "Not granted", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        LoadingHelper.stopLoading();
        Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();

    }

    /**
     * A single failed match only stops the indicator and leaves the flags in place.
     */
    @Override
    public void onAuthenticationFailed()
    {
        LoadingHelper.stopLoading();
    }

    @Override
    public void onAuthenticationCancelled() {
        LoadingHelper.stopLoading();
        Toast.makeText(MainActivity.this, "Canceled", Toast.LENGTH_LONG).show();
    }

    /**
     * Completes whichever request started the prompt, checked in the order isNotificationAuth,
     * isFavCompAuth, isFavLoginAuth; when none is set it confirms the QR scan saved in tempContent
     * for the profile named by tempName.
     */
    @Override
    public void onAuthenticationSuccessful()
    {
        LoadingHelper.stopLoading();
        String notification="";
        if(isNotificationAuth)
        {
            try {
                DBHelper db = new DBHelper(MainActivity.this);
                Profile profile=MainActivity.tempProfile;
                profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                NotificationService.SetURL(profile.NotifServiceAddress);


                // An approval sends GenerateOTPDec's code, and a rejection sends "0" encrypted
                // with ProfileId, inside the same "(;auth;)" layout as the popup's passwordless
                // answer.
                if(isAccept) {
                    notification = Standarts.GenerateOTPDec(profile,MainActivity.this);
                }
                else
                {
                    notification=Aes256.encrypt("0",profile.ProfileId);
                }
                notification = profile.ProfileId + "(;auth;)" + profile.AppCode + "(;auth;)" + notification + "(;auth;)"+MainActivity.notModel.RefCode+"(;auth;)"+MainActivity.notModel.SocketAddress;
                notification = Aes256.encrypt(notification, Standarts.StandartPass);
                boolean isComplate = NotificationService.SetNotification(notification);

                // Only a successful answer removes the stored notification and refreshes the
                // badge.
                if(isComplate)
                {
                    db.DeleteNotification(MainActivity.notModel.RefCode);
                    MainActivity.this.UpdateBadge();
                    showCustomDialog(true, true);
                }
                else
                {
                    showCustomDialog(false, true);
                }
                // The flags are cleared only after the service call; an exception skips this, and
                // the next successful fingerprint takes the notification branch again.
                isNotificationAuth=false;
                isAccept=false;
                isActiveNot=false;
            }
            catch (Exception ex)
            {

            }

        }
        else if(MainActivity.isFavCompAuth)
        {
            // Cleared before any work, so a failure below cannot leave this branch selected for
            // the next prompt.
            MainActivity.isFavCompAuth=false;
            try {
                DBHelper db = new DBHelper(MainActivity.this);
                Profile profile=MainActivity.tempProfile;
                profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                List<Computers> compList=db.GetComputerList(profile.ProfileId,Standarts.StandartPass);
                Computers fComp=null;
                for (int i=0;i<compList.size();i++)
                {
                    // The computer is found by its GivenName, which the caller placed in tempName;
                    // with no match nothing is sent and no dialog appears.
                    if(compList.get(i).GivenName.equals(MainActivity.tempName))
                    {
                        fComp=compList.get(i);
                        break;
                    }
                }
                if(fComp !=null)
                {
                    NotificationService.SetURL(profile.NotifServiceAddress);
                    String token2=(String)NotificationService.CreateCredential(profile.ProfileId);
                    token2=Aes256.decrypt(token2,profile.ProfileId);
                    String AuthType="LOG";
                    // "LGT" is sent instead of "LOG" when the broadcast asked for a lock; both are
                    // encrypted with ProfileId before SetComProcess.
                    if(MainActivity.isLockComp)
                    {
                        AuthType="LGT";
                    }
                    AuthType=Aes256.encrypt(AuthType,profile.ProfileId);
                    String cID=fComp.ComputerID;
                    cID=Aes256.encrypt(cID,profile.ProfileId);
                    String encpOTP=Standarts.GenerateOTP(profile,getApplicationContext());
                    String encpUN=fComp.Username+"(;auth;)"+fComp.Domain+"(;auth;)"+fComp.ComputerName+"(;auth;)"+encpOTP;
                    encpUN=Aes256.encrypt(encpUN,profile.ProfileId);
                    boolean isComplate=NotificationService.SetComProcess(token2,AuthType,cID,encpUN);
                    if(isComplate)
                    {
                        showCustomDialog(true, false);
                    }
                    else
                    {
                        showCustomDialog(false, false);
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
        else if(MainActivity.isFavLoginAuth)
        {
            // Same computer-process steps as the branch above, selected by its own flag and
            // cleared the same way.
            MainActivity.isFavLoginAuth=false;
            try {

                DBHelper db = new DBHelper(MainActivity.this);
                Profile profile=MainActivity.tempProfile;
                profile.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                List<Computers> compList=db.GetComputerList(profile.ProfileId,Standarts.StandartPass);
                Computers fComp=null;
                for (int i=0;i<compList.size();i++)
                {
                    if(compList.get(i).GivenName.equals(MainActivity.tempName))
                    {
                        fComp=compList.get(i);
                        break;
                    }
                }
                if(fComp !=null)
                {
                    NotificationService.SetURL(profile.NotifServiceAddress);
                    String token2=(String)NotificationService.CreateCredential(profile.ProfileId);
                    token2=Aes256.decrypt(token2,profile.ProfileId);
                    String AuthType="LOG";
                    if(MainActivity.isLockComp)
                    {
                        AuthType="LGT";
                    }
                    AuthType=Aes256.encrypt(AuthType,profile.ProfileId);
                    String cID=fComp.ComputerID;
                    cID=Aes256.encrypt(cID,profile.ProfileId);
                    String encpOTP=Standarts.GenerateOTP(profile,getApplicationContext());
                    String encpUN=fComp.Username+"(;auth;)"+fComp.Domain+"(;auth;)"+fComp.ComputerName+"(;auth;)"+encpOTP;
                    encpUN=Aes256.encrypt(encpUN,profile.ProfileId);
                    boolean isComplate=NotificationService.SetComProcess(token2,AuthType,cID,encpUN);
                    if(isComplate)
                    {
                        showCustomDialog(true, false);
                    }
                    else
                    {
                        showCustomDialog(false, false);
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
        else {
            try {
                //CONTENT XX:DATA -> TaldeMex|XXXXXXXXXXXXX

                Profile profile2=new DBHelper(MainActivity.this).getProfileByName(MainActivity.tempName);
                profile2.ProfileCrypto(Profile.P_Type.Decrypt,Standarts.StandartPass);
                String data = tempContent;
                String[] content = data.split("\\|");

                    if(content[0].equals("TaldeMex")) {
                        NotificationService.SetURL(profile2.NotifServiceAddress);
                        String SiteAddress = Aes256.decrypt(content[1], Standarts.StandartPass);
                        String code = Aes256.decrypt(content[2], Standarts.StandartPass);
                        String otp = Standarts.GenerateOTPDec(profile2, MainActivity.this);
                        String datadata = profile2.ProfileId + "(;auth;)" + profile2.AppCode + "(;auth;)" + otp + "(;auth;)" + SiteAddress + "(;auth;)" + code;
                        datadata = Aes256.encrypt(datadata, Standarts.StandartPass);
                        boolean isComplate = NotificationService.SetQR(datadata);
                        if (isComplate) {
                            showCustomDialog(true, false);
                        } else {
                            showCustomDialog(false, false);
                        }
                    } else {
                        // substring(0,8) throws for text shorter than 8 characters; the catch
                        // reports it as an incorrect QR.
                        if(tempContent.substring(0,8).equals("TaldeMex")) {
                            NotificationService.SetURL(profile2.NotifServiceAddress);
                            String token3=(String)NotificationService.CreateCredential(profile2.ProfileId);
                            token3=Aes256.decrypt(token3,profile2.ProfileId);
                            String code=Standarts.GenerateOTP(profile2,MainActivity.this);
                            String data2 = tempContent.substring(8);
                            String response2 = Aes256.decrypt(data2, "WLQR_KEY_PLACEHOLDER");
                            String[] content2 = response2.split("\\(;auth;\\)");
                            if (content2[0].equals("LOG")) {
                                String encinf = "LOG(;auth;)" + content2[1] + "(;auth;)" + code;
                                boolean isComplate = NotificationService.SetDLogin(token3, Aes256.encrypt(encinf, profile2.ProfileId));
                                if (isComplate) {
                                    showCustomDialog(true, false);
                                } else {
                                    showCustomDialog(false, false);
                                }
                            } else {
                                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                            }
                        }
                        else {
                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
                        }

                    }

            }
            catch (Exception ex)
            {
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert).setMessage(R.string.incorrectQR).show();
            }

        }
    }

    /**
     * Help and error callbacks only stop the loading indicator; the prompt reports these states
     * itself.
     */
    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString)
    {
        LoadingHelper.stopLoading();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString)
    {
        LoadingHelper.stopLoading();
    }

    /**
     * Request codes for the two FIDO2 activities; onActivityResult checks them only after ZXing's
     * parser has rejected the result.
     */
    private final int REQUEST_CODE_REGISTER = 1;
    private final int REQUEST_CODE_SIGN = 2;

    /**
     * Scan text awaiting a fingerprint, read by the QR branch of onAuthenticationSuccessful.
     */
    private String tempContent="";
    /**
     * Requests POST_NOTIFICATIONS on API 33 and above, where posting notifications needs a runtime
     * grant; on older versions nothing is asked, and exceptions are ignored.
     */
    public void getNotificationPermission()
    {
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        }
        catch (Exception ex)
        {

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // grantResults can be empty when the request is interrupted, hence the length
                // check before reading the first entry.
                if (grantResults.length > 0) {
                    boolean notificationsGranted = grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED;
                }
                break;

        }
    }

}
