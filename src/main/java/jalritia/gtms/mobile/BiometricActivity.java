/*
 * Runs a one-shot authentication and reports the outcome to the activity that started it, always
 * with RESULT_OK and a "result" extra of "Y" on success or "N" on any other outcome. onCreate
 * first asks BiometricManager whether strong biometrics are usable, and any status other than
 * success shows a toast and finishes at once. On success it builds a BiometricPrompt whose
 * callbacks run on the main thread and finish the activity with the result. The "type" extra picks
 * the prompt: "lock" asks for the device screen-lock credential, and anything else, including a
 * missing extra, asks for a biometric with a cancel button.
 */
package jalritia.gtms.mobile;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
import static androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

@SuppressWarnings("all")
public class BiometricActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric);

        // One reply Intent is shared by the switch branches and captured by the callback, so
        // whichever path ends the activity puts its "result" here before finish().
        Intent data = new Intent();
        BiometricManager biometricManager = BiometricManager.from(BiometricActivity.this);
        // May be null; every comparison is written as "lock".equals(type), so null falls to the
        // biometric branch instead of throwing.
        String type = getIntent().getStringExtra("type");

        BiometricPrompt biometricPrompt;
        BiometricPrompt.PromptInfo promptInfo;

        // Availability is checked against BIOMETRIC_STRONG for both types, so the "lock" prompt is
        // reached only where strong biometrics are also ready.
        switch (biometricManager.canAuthenticate(BIOMETRIC_STRONG)){
            case BIOMETRIC_ERROR_NO_HARDWARE:
                Toast.makeText(getApplicationContext(),"생체인증을 지원하는 핸드폰이 아닙니다.", Toast.LENGTH_SHORT).show();
                data.putExtra("result","N");
                setResult(RESULT_OK, data);
                finish();
                break;

            case BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Toast.makeText(getApplicationContext(),"생체인증을 지원하는 핸드폰이 아닙니다.", Toast.LENGTH_SHORT).show();
                data.putExtra("result","N");
                setResult(RESULT_OK, data);
                finish();
                break;

            case BIOMETRIC_ERROR_NONE_ENROLLED:
                Toast.makeText(getApplicationContext(),"생체인증 데이터를 먼저 입력하고 사용해주세요.", Toast.LENGTH_SHORT).show();
                data.putExtra("result","N");
                setResult(RESULT_OK, data);
                finish();
                break;

            // Catches every status not listed above; the label sits before BIOMETRIC_SUCCESS, but
            // switch cases match by value, so success still reaches its own case.
            default:
                Toast.makeText(getApplicationContext(),"생체인증 사용이 불가합니다. 비밀번호 입력후 사용해주세요.", Toast.LENGTH_SHORT).show();
                data.putExtra("result","N");
                setResult(RESULT_OK, data);
                finish();
                break;

            case BIOMETRIC_SUCCESS:{
                // The main-thread executor lets the callbacks show toasts, call setResult and
                // finish directly.
                Executor executor = ContextCompat.getMainExecutor(getApplicationContext());

                biometricPrompt = new BiometricPrompt(BiometricActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        if(BiometricPrompt.ERROR_NEGATIVE_BUTTON == errorCode){
                            if("lock".equals(type)){
                                Toast.makeText(getApplicationContext(),"스마트폰 화면 잠금 방식에 따른 인증을 취소하였습니다.", Toast.LENGTH_SHORT).show();
                                data.putExtra("result","N");
                                setResult(RESULT_OK, data);
                                finish();
                            }
                            else{
                                Toast.makeText(getApplicationContext(),"생체인증을 취소하였습니다.", Toast.LENGTH_SHORT).show();
                                data.putExtra("result","N");
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                        else if(BiometricPrompt.ERROR_USER_CANCELED == errorCode){
                            if("lock".equals(type)){
                                Toast.makeText(getApplicationContext(),"스마트폰 화면 잠금 방식에 따른 인증을 취소하였습니다.", Toast.LENGTH_SHORT).show();
                                data.putExtra("result","N");
                                setResult(RESULT_OK, data);
                                finish();
                            }
                            else{
                                Toast.makeText(getApplicationContext(),"생체인증을 취소하였습니다.", Toast.LENGTH_SHORT).show();
                                data.putExtra("result","N");
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                        else{
                            if("lock".equals(type)){
                                Toast.makeText(getApplicationContext(),"스마트폰 화면 잠금 방식에 따른 인증이 실패하였습니다.", Toast.LENGTH_SHORT).show();
                                data.putExtra("result","N");
                                setResult(RESULT_OK, data);
                                finish();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "생체인증이 실패하였습니다.", Toast.LENGTH_SHORT).show();
                                data.putExtra("result","N");
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(getApplicationContext(),"인증 실패했습니다.",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        Toast.makeText(getApplicationContext(),"인증에 성공하였습니다.",Toast.LENGTH_SHORT).show();
                        data.putExtra("result","Y");
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });

                // DEVICE_CREDENTIAL alone allows no negative button text in the builder, so a
                // cancel here arrives as an error code in onAuthenticationError.
                if("lock".equals(type)){
                    promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("화면 잠금방식에 따른 인증")
                            .setSubtitle("인증해주세요.")
                            .setAllowedAuthenticators(DEVICE_CREDENTIAL)
                            .build();
                }
                else{
                    // Without device credential allowed, the builder requires negative button
                    // text; pressing it arrives as ERROR_NEGATIVE_BUTTON.
                    promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("생체 인증")
                            .setSubtitle("인증해주세요.")
                            .setNegativeButtonText("취소")
                            .build();
                }
                // Shows the prompt; the activity stays open until one of the callbacks finishes
                // it.
                biometricPrompt.authenticate(promptInfo);
            }
        }
    }
}
