/*
 * Runs the login screen for a time-clock collector app in two steps: the user enters an access
 * key, typed or scanned from a QR code, and fetches the server's list of terminals; then, with a
 * terminal chosen, enters e-mail and password to log in. The login button's label decides which
 * step a click performs. The SharedPreferences `sp` and its editor hold the shared state: the
 * server base address, the device serial, and, after a successful login, the access key, terminal
 * code and request token that the follow-up sync reads. A separate recovery flow runs
 * RecuperarSenhaTask, whose worker thread blocks on a lock object until the HTTP callback or falha
 * notifies it.
 */
package br.com.cyrivel.multipontomobile.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.com.cyrivel.multipontomobile.BuildConfig;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.Enums.LAST_ACTION;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.QueryParams;
import br.com.cyrivel.multipontomobile.Model.RequestParams;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;
import br.com.cyrivel.multipontomobile.Synchronize.Synchronize;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Prefilled into the server address dialog when no "ip_address" preference has been saved yet.
	 */
	private final String DOMINIO_TESTE_DEFAULT = "192.168.0.250:81/php_ipt/";
	/**
	 * Endpoint appended to the base address from app.getIP(sp) to form URL, which serves both the
	 * terminal listing and the login request.
	 */
	private final String URL_COMP = "mp_login_2200.php";

	/**
	 * Application singleton used here for logging, network checks, timeouts and the server base
	 * address.
	 */
	static MyApplication app = MyApplication.getInstance();
	/**
	 * Terminal codes parallel to the spinner entries: index i holds the code shown at spinner
	 * position i. Filled by populateSpinner and null until a list loads, which validaCampos treats
	 * as no terminal available.
	 */
	private int[] codigosTerminais;
	/**
	 * Full login endpoint, rebuilt whenever the server address is changed in the address dialog.
	 */
	private String URL;
	private TextInputEditText mChaveAcessoView;
	private TextInputEditText mEmailView;
	private ProgressBar mProgress;
	private TextInputEditText mPasswordView;
	private TextInputLayout mEmail;
	private TextInputLayout mPassword;
	private Button mBtnRefresh;
	private Button mBtnLogin;
	private Button mBtnRecSenha;
	private ConstraintLayout mLayout;

	/**
	 * Set by populateSpinner only to "S" or "N" from the server's "ignora_chave" status. While it
	 * is null, callGetSerialNumber stores no serial on Android 10 and later.
	 */
	private String IGNORE_DEVICE_SERIAL_NUMBER = null;

	private SharedPreferences.Editor editor;
	private AlertDialog alertDialogIP;
	private SharedPreferences sp;
	private Spinner mSpinnerTerminais;
	private EditText edtIp;

	/**
	 * Clears field errors and recreates the activity, which puts the form back into the first
	 * step, where the button fetches terminals again.
	 */
	private void refreshTela() {
		mChaveAcessoView.setError(null);
		mEmailView.setError(null);
		mPasswordView.setError(null);

		LoginActivity.this.recreate();
	}

	private void instanciateComponents() {
		TextView tvVersao = findViewById(R.id.login_ttv_versao);

		tvVersao.setText(String.format("v%s %s%s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, ""));
		// On API 35 and later the version label's margins follow the system bar insets, so the
		// label stays clear of the bars; returning CONSUMED stops further dispatch of these
		// insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			ViewCompat.setOnApplyWindowInsetsListener(tvVersao, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

				mlp.leftMargin = insets.left;
				mlp.bottomMargin = insets.bottom;
				mlp.rightMargin = insets.right;
				v.setLayoutParams(mlp);

				return WindowInsetsCompat.CONSUMED;
			});
		}

		mChaveAcessoView = findViewById(R.id.login_edt_chaveAcesso);
		// Any editor action trims the key, but only the Go action forwards to the login button, so
		// pressing Go acts exactly like tapping it in whichever step the form is in.
		mChaveAcessoView.setOnEditorActionListener((textView, id, keyEvent) -> {
			mChaveAcessoView.setText(textView.getText().toString().trim());

			if (id == EditorInfo.IME_ACTION_GO) {
				mBtnLogin.performClick();
				return true;
			}
			return false;
		});

		// A key saved by an earlier successful login is prefilled, and a serial is created if none
		// is stored yet.
		if (!Objects.requireNonNull(sp.getString("ChaveAcesso", "")).isEmpty()) {
			mChaveAcessoView.setText(sp.getString("ChaveAcesso", ""));

			callValidateSerialNumber("instanciateComponents");
		}

		Button mBtnQRCode = findViewById(R.id.login_btn_qrCode);
		mBtnQRCode.setOnClickListener(eaQRCode());
		findViewById(R.id.login_img_logo).setOnLongClickListener(eaLongClickImgLogo());

		mSpinnerTerminais = findViewById(R.id.login_spinner_terminais);

		mEmail = findViewById(R.id.textInputLayout_email);
		mEmailView = findViewById(R.id.login_act_email);

		mPassword = findViewById(R.id.textInputLayout_password);
		mPasswordView = findViewById(R.id.login_edt_password);
		// Done on the password field calls attemptLogin directly, bypassing the button's step
		// check; validaCampos still rejects the attempt while no terminal list is loaded.
		mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
			if (id == EditorInfo.IME_ACTION_DONE) {
				attemptLogin(URL);
				return true;
			}
			return false;
		});

		mProgress = findViewById(R.id.login_pgb_recSenha);

		// Each button is wired inside its own try block, so a failure on one still lets the others
		// get their listeners.
		try {
			mBtnLogin = findViewById(R.id.login_btn_login);
			if (mBtnLogin != null) {
				setFont(this, mBtnLogin);
				mBtnLogin.setOnClickListener(eaLogin());
			}
		} catch (Exception e) {
			app.myPrintLog("minha", this.getClass().getSimpleName(), "mBtnLogin", e.getMessage(), true, this, false, Log.ERROR);
		}

		try {
			mBtnRefresh = findViewById(R.id.login_btn_refresh);
			if (mBtnRefresh != null) {
				setFont(this, mBtnRefresh);
				mBtnRefresh.setOnClickListener(v -> refreshTela());
			}
		} catch (Exception e) {
			app.myPrintLog("minha", this.getClass().getSimpleName(), "mBtnRefresh", e.getMessage(), true, this, false, Log.ERROR);
		}

		try {
			mBtnRecSenha = findViewById(R.id.login_btn_recSenha);
			if (mBtnRecSenha != null) {
				mBtnRecSenha.setOnClickListener(eaRecSenha());
			}
		} catch (Exception e) {
			app.myPrintLog("minha", this.getClass().getSimpleName(), "mBtnRecSenha", e.getMessage(), true, this, false, Log.ERROR);
		}
	}

	/**
	 * On Android 10 and later a serial is produced only when the key field is non-empty and
	 * IGNORE_DEVICE_SERIAL_NUMBER is set: "S" skips the device serial and uses a random UUID; any
	 * other value tries the device serial and falls back to a UUID when that returns null. Below
	 * Android 10 the device serial is read directly. Any exception also yields a UUID.
	 */
	private void callGetSerialNumber(String origin) {
		String serialNumber = null;

		try {
			String chaveAcesso = Objects.requireNonNull(mChaveAcessoView.getText()).toString().trim();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (!chaveAcesso.isEmpty()) {
					if (IGNORE_DEVICE_SERIAL_NUMBER != null) {
						// Example: status "S" gives null here and then a UUID; status "N" asks
						// getDeviceSerialNumber first.
						serialNumber = !IGNORE_DEVICE_SERIAL_NUMBER.equalsIgnoreCase("S") ? this.getDeviceSerialNumber(this) : null;

						if (serialNumber == null) {
							serialNumber = this.getRandomUUID();
						}
					}
				}
			} else {
				serialNumber = this.getDeviceSerialNumber(this);
			}

		} catch (Exception e) {
			app.myPrintLog("minha", this.getClass().getSimpleName(), "callGetSerialNumber [" + origin + "]", e.getMessage(), true, this, false, Log.ERROR);

			serialNumber = getRandomUUID();
		}

		app.myPrintLog("minha", this.getClass().getSimpleName(), "callGetSerialNumber [" + origin + "]", "SERIAL=" + (serialNumber != null ? serialNumber : "NULL"), true, this, false, Log.INFO);

		// Non-empty results are stored upper-cased, because populateSpinner compares them with
		// upper-cased "ja_esta_em_uso" values. A null result stores nothing, so
		// callValidateSerialNumber tries again on its next call.
		if (serialNumber != null && !serialNumber.isEmpty()) {
			editor.putString("serial", serialNumber.toUpperCase());
			editor.commit();
		}
	}

	/**
	 * Shows a non-cancelable dialog whose body is HTML text from resources; callShowMessage2000
	 * limits how often it appears.
	 */
	private void exibeMensagemV2000() {
		View view = View.inflate(this, R.layout.dialog_novidade, null);

		TextView tvMsg = view.findViewById(R.id.dialog_novidade_ttv_msg);
		tvMsg.setText(Html.fromHtml(this.getResources().getString(R.string.texto_novidade)));

		new AlertDialog.Builder(this)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d("minha", "[LoginActivity] > onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		// Preferences and the editor must exist before instanciateComponents runs, because it
		// reads the saved key and may write the serial.
		sp = getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
		editor = sp.edit();

		URL = app.getIP(sp) + URL_COMP;

		instanciateComponents();

		// With both permissions granted the news dialog shows at once. Otherwise request code 99
		// is used, and onRequestPermissionsResult shows the dialog and retries the serial whatever
		// the user decided.
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
			callShowMessage2000("onCreate");
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE}, 99);
		}
	}

	private void callShowMessage2000(String origin) {
		app.myPrintLog("minha", this.getClass().getSimpleName(), "callShowMessage2000 [" + origin + "]", null, true, this, false, Log.DEBUG);

		// The flag defaults to true and is committed as false before the dialog opens, so the
		// dialog shows at most once for as long as these preferences last.
		if (sp.getBoolean("exibe_mensagem_v2000", true)) {
			editor.putBoolean("exibe_mensagem_v2000", false);
			editor.commit();

			exibeMensagemV2000();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			Log.d("minha", "[LoginActivity] > onDestroy...");

			// If a manual sync was running when the screen is torn down, "uQtd_face_down" is reset
			// to 0. The editor is recreated if it is null.
			if (app.SYNCING_MANUALLY) {
				Log.d("minha", "[LoginActivity] > onDestroy > ESTAVA SINCRONIZANDO!");
				if (editor == null) {
					editor = sp.edit();
				}

				editor.putInt("uQtd_face_down", 0);
				editor.commit();
			}

		} catch (Exception e) {
			app.myPrintLog("minha", this.getClass().getSimpleName(), "onDestroy", e.getMessage(), true, this, false, Log.ERROR);
		}
	}

	/**
	 * The positive button is registered with a null listener and replaced after show(), so a tap
	 * does not auto-dismiss the dialog; eaPositiveButton closes it explicitly. Returning false
	 * leaves the long click unconsumed.
	 */
	private View.OnLongClickListener eaLongClickImgLogo() {
		return v -> {
			View dialogView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_ip, null);

			alertDialogIP = new AlertDialog.Builder(LoginActivity.this)
					.setCancelable(false)
					.setPositiveButton("Confirmar", null)
					.setNegativeButton("Cancelar", null)
					.setView(dialogView)
					.show();
			alertDialogIP.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(android.R.color.holo_red_light, getTheme()));

			Button btnConfirmar = alertDialogIP.getButton(DialogInterface.BUTTON_POSITIVE);
			btnConfirmar.setOnClickListener(eaPositiveButton());

			edtIp = dialogView.findViewById(R.id.dlgIP_edt_ip);
			// The field shows the saved address when there is one, otherwise the default.
			if (sp.contains("ip_address")) {
				edtIp.setText(sp.getString("ip_address", ""));
			} else {
				edtIp.setText(DOMINIO_TESTE_DEFAULT);
			}

			edtIp.setOnEditorActionListener((textView, id, keyEvent) -> {
				if (id == EditorInfo.IME_ACTION_DONE) {
					btnConfirmar.performClick();
					return true;
				}
				return false;
			});

			return false;
		};
	}

	private View.OnClickListener eaPositiveButton() {
		return v -> {
			if (editor == null) {
				editor = sp.edit();
			}

			// An empty address falls back to the default server
			if (Objects.requireNonNull(edtIp.getText()).toString().isEmpty()) {
				if (sp.contains("ip_address")) {
					editor.remove("ip_address");
					editor.commit();
				}

				showHideKeyboard(this, mChaveAcessoView, false);

				// URL is rebuilt after the preference change so the next request uses the base
				// address that app.getIP(sp) now returns.
				URL = app.getIP(sp) + URL_COMP;
				alertDialogIP.dismiss();
				return;
			}

			// Any non-empty text is stored exactly as typed, with no format check.
			editor.putString("ip_address", edtIp.getText().toString());
			editor.commit();

			URL = app.getIP(sp) + URL_COMP;
			alertDialogIP.dismiss();
		};
	}

	private View.OnClickListener eaRecSenha() {
		return v -> {
			// Recovery is offered only in the second step, where the e-mail field is visible, and
			// only when validaCampos with tipo 0 finds nothing wrong: a key, a loaded terminal
			// list and an e-mail containing "@". The password is not checked.
			if ((mEmail.getVisibility() == View.VISIBLE) &&
					!validaCampos(Objects.requireNonNull(mChaveAcessoView.getText()).toString(), Objects.requireNonNull(mEmailView.getText()).toString(), "", 0)) {
				if (!app.isNetworkAvailable(LoginActivity.this)) {
					Toast.makeText(LoginActivity.this, this.getResources().getString(R.string.error_conexao_internet), Toast.LENGTH_LONG).show();
					return;
				}

				AlertDialog.Builder build = new AlertDialog.Builder(LoginActivity.this);
				build.setTitle("Confirmação");
				build.setMessage("Realmente deseja tentar recuperar sua senha?");
				build.setPositiveButton("Sim", (dialog, which) -> recuperarSenha(v));
				build.setNegativeButton("Não", (dialog, which) -> {
				});
				build.show();
			}
		};
	}

	/**
	 * Registered as a field initializer, as the Activity Result API requires registration before
	 * the activity starts. A cancelled scan returns null contents and leaves the key untouched; a
	 * scan result replaces the key and moves focus to the e-mail field.
	 */
	private final ActivityResultLauncher<ScanOptions> qrCodeResultLaucher = registerForActivityResult(new ScanContract(),
			result -> {
				if (result.getContents() != null) {
					mChaveAcessoView.setText(result.getContents());

					mEmailView.requestFocus();
				}
			});

	private View.OnClickListener eaQRCode() {
		return v -> {
			try {
				// Limits the scanner to QR codes on camera 0, with a beep and without saving the
				// barcode image.
				ScanOptions scanOptions = new ScanOptions();
				scanOptions.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
				scanOptions.setPrompt("Faça a leitura do QRCode!");
				scanOptions.setCameraId(0);
				scanOptions.setBeepEnabled(true);
				scanOptions.setBarcodeImageEnabled(false);
				qrCodeResultLaucher.launch(scanOptions);
			} catch (Exception e) {
				app.myPrintLog("minha", this.getClass().getSimpleName(), "eaQRCode", e.getMessage(), true, this, false, Log.ERROR);
			}
		};
	}

	private View.OnClickListener eaLogin() {
		return v -> {
			// A visible progress bar means a terminal fetch or a recovery request is still
			// running, so further clicks are ignored.
			if (mProgress != null) {
				if (mProgress.getVisibility() == View.VISIBLE) {
					return;
				}
			}

			if (!app.isNetworkAvailable(LoginActivity.this)) {
				Toast.makeText(LoginActivity.this, this.getResources().getString(R.string.error_conexao_internet), Toast.LENGTH_LONG).show();
				return;
			}

			// While the label equals the busca_coletores string, a click fetches the terminal
			// list. A successful fetch relabels the button to logar, and from then on clicks go to
			// attemptLogin.
			if (((Button) v).getText().toString().equals(this.getResources().getString(R.string.busca_coletores))) {

				exibeEsconde_Progress(true);

				if (TextUtils.isEmpty(mChaveAcessoView.getText())) {
					mChaveAcessoView.setError(getString(R.string.error_field_required));
					mChaveAcessoView.requestFocus();

					exibeEsconde_Progress(false);
					return;
				}

				showHideKeyboard(this, mChaveAcessoView, false);

				// The key is added as an encoded "chave_acesso" query parameter. HttpUrl.parse
				// returns null for a base without an http or https scheme; requireNonNull then
				// throws, and the catch below shows the failure snackbar.
				new Thread(() -> {
					try {
						RequestHelper helper = new RequestHelper(null, 0, 0, sp);

						OkHttpClient client = helper.createMyClient(app.getTimeout(), app.getTimeout());

						HttpUrl base = Objects.requireNonNull(HttpUrl.parse(URL));
						HttpUrl.Builder urlBuilder = base.newBuilder();
						urlBuilder.addQueryParameter("chave_acesso", Objects.requireNonNull(mChaveAcessoView.getText()).toString().trim());


						String myUrl = urlBuilder.build().toString();
						Request request = new Request.Builder().url(myUrl).build();

						Log.v("minha", "    URL > " + myUrl);

						// enqueue delivers both callbacks on OkHttp worker threads, so view
						// changes go through runOnUiThread; exibeEsconde_Progress posts to the UI
						// thread itself.
						client.newCall(request).enqueue(new Callback() {
							@Override
							public void onFailure(@NonNull Call call, @NonNull IOException e) {
								app.myPrintLog("minha", LoginActivity.this.getClass().getSimpleName(), "eaLogin > onFailure", e.getMessage(), true, LoginActivity.this, false, Log.ERROR);

								exibeEsconde_Progress(false);

								runOnUiThread(() -> {
									mLayout = findViewById(R.id.login_cnl_principal);
									Snackbar.make(mLayout, "Falha ao conectar com servidor :: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
								});
							}

							@Override
							public void onResponse(@NonNull Call call, @NonNull Response response){
								try {
									// OkHttp reuses its callback threads, so a thread that already
									// has a Looper keeps it.
									if (Looper.myLooper() == null) Looper.prepare();
									if (response.isSuccessful()) {
										String body = Objects.requireNonNull(response.body()).string();

										JSONObject oResponse = new JSONObject(body);

										// A "terminais" value whose string form is "0" means no
										// collectors. Any other value is expected to be an array,
										// which populateSpinner casts and reads.
										if (oResponse.getString("terminais").equals("0")) {
											runOnUiThread(() -> {
												exibeEsconde_Progress(false);

												AlertDialog.Builder build = new AlertDialog.Builder(LoginActivity.this);
												build.setCancelable(false)
														.setTitle("Atenção!")
														.setMessage("Não foram encontrados coletores para serem exibidos, ou\n" +
																"não foi encontrado nenhum coletor disponível (EM OPERAÇÃO) para uso.\n\n" +
																"Considere sincronizar os dados para o nosso servidor.\n\n" +
																"Em caso de dúvida, procure o administrador do sistema.")
														.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
														.show();

											});
										} else {
											runOnUiThread(() -> {

												// Moves the form into the second step: spinner,
												// e-mail, password and refresh become visible, and
												// the button is relabelled so its next click logs
												// in.
												mSpinnerTerminais.setVisibility(View.VISIBLE);
												mEmail.setVisibility(View.VISIBLE);
												mEmailView.requestFocus();
												mPassword.setVisibility(View.VISIBLE);

												mBtnLogin.setText(getString(R.string.logar));

												mBtnRefresh.setVisibility(View.VISIBLE);

												populateSpinner(oResponse);

												exibeEsconde_Progress(false);
											});
										}

									} else {
										exibeEsconde_Progress(false);

										runOnUiThread(() -> {
											// HTTP 405 shows the license inconsistency dialog.
											// Every other non-success code goes to falhaServidor;
											// for example, 500 shows "[500] ...".
											if (response.code() == 405) {
												new androidx.appcompat.app.AlertDialog.Builder(LoginActivity.this)
														.setTitle("Inconsistência de Licenças!")
														.setCancelable(false)
														.setMessage(MyApplication.MSG_INCONSISTENCIA_LICENCA+"\n\nFaça os devidos ajustes utilizando o iPonto desktop.\n\nEm caso de dúvida, consulte sua Revenda Autorizada Cyrivel.")
														.setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
														.show();
											} else {
												falhaServidor(String.valueOf(response.code()));
											}
										});
										response.close();
									}

									// Delivers what this thread queued, then ends the loop.
									Looper.myLooper().quitSafely();
									Looper.loop();
								}catch (Exception e){
									app.myPrintLog("minha", LoginActivity.this.getClass().getSimpleName(), "eaLogin > onResponse", e.getMessage(), true, LoginActivity.this, false, Log.ERROR);

									falhaServidor("Falha: "+e.getMessage());

									exibeEsconde_Progress(false);
								}
							}
						});
					} catch (Exception e) {
						app.myPrintLog("minha", this.getClass().getSimpleName(), "eaLogin", e.getMessage(), true, this, false, Log.ERROR);

						exibeEsconde_Progress(false);

						runOnUiThread(() -> {
							mLayout = findViewById(R.id.login_cnl_principal);
							Snackbar.make(mLayout, "Falha ao conectar com servidor :: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
						});
					}
				}).start();
			} else {
				attemptLogin(URL);
			}
		};
	}

	/**
	 * Shows an indefinite snackbar prefixed with the error in brackets, which stays until the user
	 * taps OK.
	 */
	private void falhaServidor(String error) {
		try {
			mLayout = findViewById(R.id.login_cnl_principal);

			String mensagem = "[" + error + "] Servidor instável no momento! Por favor, tente novamente em alguns instantes.";

			final Snackbar snack = Snackbar.make(mLayout, mensagem, Snackbar.LENGTH_INDEFINITE);
			snack.setAction("OK", (view1) -> snack.dismiss());

			snack.show();

		} catch (Exception e) {
			app.myPrintLog("minha", this.getClass().getSimpleName(), "falhaServidor", e.getMessage(), true, this.getBaseContext(), false, Log.ERROR);
		}
	}

	private void populateSpinner(JSONObject oResponse) {
		try {
			List<String> terminais = new ArrayList<>();
			String nome;

			app.myPrintLog("minha", this.getClass().getSimpleName(), "populateSpinner", "LISTA DE COLETORES", true, this.getBaseContext(), false, Log.DEBUG);

			// "ignora_chave" is read before the loop because callValidateSerialNumber needs
			// IGNORE_DEVICE_SERIAL_NUMBER to create a serial on Android 10 and later, and the loop
			// lists terminals only when a serial is stored. Any status other than S or N is
			// logged, and the field keeps its old value.
			JSONArray results = (JSONArray) oResponse.get("terminais");

			JSONObject oIgnoraChave = (JSONObject) oResponse.get("ignora_chave");
			if (oIgnoraChave.getString("status").equalsIgnoreCase("S") || oIgnoraChave.getString("status").equalsIgnoreCase("N")) {
				IGNORE_DEVICE_SERIAL_NUMBER = oIgnoraChave.getString("status");
			} else {
				app.myPrintLog("minha", this.getClass().getSimpleName(), "oIgnoraChave", oIgnoraChave.getString("status"), true, this.getBaseContext(), false, Log.ERROR);
			}

			callValidateSerialNumber("populateSpinner");

			for (int i = 0; i < results.length(); i++) {
				JSONObject c = results.getJSONObject(i);

				app.myPrintLog("minha", this.getClass().getSimpleName(), "populateSpinner", c.optString("codterminal") + " :: " + c.optString("descricao") + " :: " + c.optString("ja_esta_em_uso").toUpperCase(), true, this.getBaseContext(), false, Log.DEBUG);

				try {
					String serial = sp.getString("serial", null);
					// Without a stored serial no terminal is listed. A free terminal (empty or
					// literal "null" in-use value) is listed plain. One bound to this device's
					// serial is listed and saved as CodUltimoTerminal. One bound elsewhere is
					// listed with an in-use suffix. Example: serial "ABC" and entry {codterminal
					// 7, descricao "Portaria", ja_esta_em_uso "abc"} gives "7@Portaria" and
					// CodUltimoTerminal "7".
					if (serial != null && !serial.isEmpty()) {
						if (c.optString("ja_esta_em_uso").isEmpty() || c.optString("ja_esta_em_uso").equals("null")) {
							nome = c.optString("codterminal") + "@" + c.optString("descricao");
							terminais.add(nome);

						} else {
							if (c.optString("ja_esta_em_uso").toUpperCase().equals(serial)) {
								nome = c.optString("codterminal") + "@" + c.optString("descricao");
								terminais.add(nome);

								editor.putString("CodUltimoTerminal", c.optString("codterminal"));
								editor.commit();
							} else {
								nome = c.optString("codterminal") + "@" + c.optString("descricao") + " - Já está em uso";
								terminais.add(nome);
							}
						}
					}
				} catch (Exception e) {
					// The per-entry catch only logs, so a bad entry is skipped and the rest are
					// still listed.
					app.myPrintLog("minha", this.getClass().getSimpleName(), "for > populateSpinner", e.getMessage(), true, this.getBaseContext(), false, Log.ERROR);
				}
			}

			if (!terminais.isEmpty()) {
				codigosTerminais = new int[terminais.size()];

				String[] strDescricao = new String[terminais.size()];

				// Each entry is split on "@" into the parallel arrays. For example, "7@Portaria -
				// Já está em uso" gives code 7 and label "Portaria - Já está em uso". The spinner
				// shows only labels, and UserLoginTask maps the selected position back through
				// codigosTerminais.
				for (int i = 0; i < terminais.size(); i++) {
					String[] partes = (terminais.get(i)).split("@");
					codigosTerminais[i] = Integer.parseInt(partes[0]);
					strDescricao[i] = partes[1].trim();
				}

				ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(LoginActivity.this, R.layout.spinner_auxiliar, strDescricao);

				mSpinnerTerminais.setAdapter(dataAdapter);
			} else {
				// With nothing listed the spinner keeps its previous adapter and codigosTerminais
				// keeps its previous contents.
				showToast("Não foram listados coletores,\nConsidere sincronizar os dados para a nuvem ou verificar se a permissão de TELEFONE foi concedida.");
			}

		} catch (JSONException e) {
			app.myPrintLog("minha", this.getClass().getSimpleName(), "populateSpinner", e.getMessage(), true, this.getBaseContext(), false, Log.ERROR);
		}
	}

	public void recuperarSenha(View v) {
		// Each attempt gets a fresh lock object, passed as the task's only parameter. The HTTP
		// callbacks or falha notify it to release the waiting worker thread.
		final Object obj_lib_recSenha = new Object();

		final String URL_RECSENHA = app.getIP(sp) + "recsenha.php";

		String chaveAcesso = Objects.requireNonNull(mChaveAcessoView.getText()).toString().trim();
		String email = Objects.requireNonNull(mEmailView.getText()).toString();

		RecuperarSenhaTask mAuthTask = new RecuperarSenhaTask(chaveAcesso, email, URL_RECSENHA);

		mAuthTask.execute(obj_lib_recSenha);
	}

	/**
	 * Returns true when the input must be rejected. Checks run in order and the first failure
	 * wins: empty key, no terminal list, empty e-mail, e-mail without "@". With tipo 1 the
	 * password is then checked: non-empty but too short gives an invalid error, empty gives a
	 * required error. Focus moves to the failing field; for a missing list only focus moves, and
	 * no error text is set. Example: key "X", list loaded, e-mail "a@b", password "abc", tipo 1
	 * gives true, because length 3 fails isPasswordValid.
	 */
	private Boolean validaCampos(String chaveAcesso, String email, String senha, int tipo) {
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(chaveAcesso)) {
			mChaveAcessoView.setError(getString(R.string.error_field_required));
			focusView = mChaveAcessoView;

			cancel = true;
		} else if (codigosTerminais == null || codigosTerminais.length == 0) {
			focusView = mSpinnerTerminais;
			cancel = true;
		} else if (TextUtils.isEmpty(email)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;

			cancel = true;
		} else if (!isEmailValid(email)) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;

			cancel = true;
		}

		if (!cancel && (tipo == 1)) {
			if (!TextUtils.isEmpty(senha) && !isPasswordValid(senha)) {
				mPasswordView.setError(getString(R.string.error_invalid_password));
				focusView = mPasswordView;

				cancel = true;
			} else if (TextUtils.isEmpty(senha)) {
				mPasswordView.setError(getString(R.string.error_field_required));
				focusView = mPasswordView;

				cancel = true;
			}
		}

		if (cancel) {
			focusView.requestFocus();
		}

		return cancel;
	}

	/**
	 * Every caller in this class passes the URL field as url.
	 */
	private void attemptLogin(String url) {
		mChaveAcessoView.setError(null);
		mEmailView.setError(null);
		mPasswordView.setError(null);

		String chaveAcesso = Objects.requireNonNull(mChaveAcessoView.getText()).toString().trim();
		String email = Objects.requireNonNull(mEmailView.getText()).toString();
		String password = Objects.requireNonNull(mPasswordView.getText()).toString();

		boolean cancel = validaCampos(chaveAcesso, email, password, 1);

		if (!cancel) {
			if (!app.isNetworkAvailable(LoginActivity.this)) {
				Toast.makeText(LoginActivity.this, this.getResources().getString(R.string.error_conexao_internet), Toast.LENGTH_LONG).show();
				return;
			}

			showHideKeyboard(LoginActivity.this, mPasswordView, false);

			// Login requires the camera permission. When it is missing, the method either asks
			// again with request code 20, which onRequestPermissionsResult does not handle, or
			// shows an explanation; in both cases it returns, and the user must try the login
			// again.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE}, 20);
				} else {
					showMessageAuthCamera(LoginActivity.this);
				}

				return;
			}
			UserLoginTask mAuthTask = new UserLoginTask(chaveAcesso, email, password, url);
			mAuthTask.execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 99, from onCreate, triggers follow-up work.
		if (requestCode == 99) {
			callShowMessage2000("onRequestPermissionsResult");
			callValidateSerialNumber("onRequestPermissionsResult");
		}
	}

	/**
	 * A serial is generated only while none is stored, so a saved non-empty serial is kept for all
	 * later logins.
	 */
	private void callValidateSerialNumber(String origin) {
		if (Objects.requireNonNull(sp.getString("serial", "")).isEmpty()) {
			callGetSerialNumber(origin);
		}
	}

	/**
	 * Mimics AsyncTask's phases by hand: execute shows a progress dialog, runs the login request
	 * on a new thread, and ends every path with onPostExecute, which dismisses the dialog and
	 * starts a sync on success.
	 */
	public class UserLoginTask {
		ProgressDialog pd;

		private final String mChaveAcesso;
		private final String mEmail;
		private final String mPassword;
		private final String mUrl;

		UserLoginTask(String chaveAcesso, String email, String password, String url) {
			mChaveAcesso = chaveAcesso;
			mEmail = email;
			mPassword = password;
			mUrl = url;
		}

		private void onPreExecute() {
			pd = new ProgressDialog(LoginActivity.this);

			pd.setTitle("Conferindo dados!");
			pd.setMessage("Por favor, aguarde...");
			pd.setCancelable(false);

			// The dialog is created on the calling thread, but showing it is posted to the UI
			// thread.
			LoginActivity.this.runOnUiThread(() -> pd.show());
		}

		protected void execute() {
			onPreExecute();

			Thread tLogin = new Thread(() -> {
				Looper.prepare();
				try {
					RequestHelper requestHelper;
					String resposta;

					RequestParams params = new RequestParams();
					params.setURL_BASE(mUrl);

					ArrayList<QueryParams> queries = new ArrayList<>();
					queries.add(new QueryParams("chave_acesso", mChaveAcesso, null));
					// The spinner position indexes codigosTerminais directly, because
					// populateSpinner built the adapter labels and the codes in the same order.
					queries.add(new QueryParams("codterminal", String.valueOf(codigosTerminais[mSpinnerTerminais.getSelectedItemPosition()]), null));
					queries.add(new QueryParams("login", mEmail, null));
					queries.add(new QueryParams("senha", mPassword, null));

					// When no serial is stored an empty value is sent, so the
					// "identifica_dispositivo" parameter is always present.
					String serial = sp.getString("serial", null);
					if (serial != null && !serial.isEmpty()) {
						queries.add(new QueryParams("identifica_dispositivo", serial, null));
					} else {
						queries.add(new QueryParams("identifica_dispositivo", "", null));
					}

					params.setQueryParams(queries);

					// The helper is used in this order: build the form body from params, build the
					// request, then callExecute, whose Response is read here on the worker thread.
					requestHelper = new RequestHelper(params, app.getTimeout(), app.getTimeout(), sp);
					requestHelper.createFormBodyBuilder();
					requestHelper.setRequest();

					Response response = requestHelper.callExecute();
					resposta = response.body().string();

					if (response.isSuccessful()) {
						JSONObject oJSON = new JSONObject(resposta);
						// A result whose string form is shorter than 3 characters is read as a
						// numeric failure code. A negative code such as "-1" means the device is
						// bound to other equipment; "0" or any other short non-negative code means
						// wrong data or a terminal in use. Any longer value is read as an array
						// whose first object carries the terminal code and request token.
						if (oJSON.getString("result").length() < 3) {
							if (oJSON.getInt("result") < 0) {
								runOnUiThread(() -> {
									pd.dismiss();

									AlertDialog.Builder build = new AlertDialog.Builder(LoginActivity.this);
									build.setCancelable(false).setTitle("Atenção!")
											.setMessage("Este dispositivo já está vinculado com outro equipamento!\n\nCaso precise trocar o equipamento, contate o administrador do iPonto desktop.")
											.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
											.show();
								});
							} else {
								runOnUiThread(() -> {
									pd.dismiss();

									Toast.makeText(LoginActivity.this, "Dados incorretos,\n\ninexistentes ou \n\neste coletor já está sendo utilizado!\n\nEm caso de dúvida, procure o administrador do sistema.", Toast.LENGTH_LONG).show();
								});
							}
							onPostExecute(false);
							Looper.myLooper().quitSafely();
							Looper.loop();
							return;
						}

						JSONArray oResult = (JSONArray) oJSON.get("result");
						JSONObject oLogin = oResult.getJSONObject(0);

						if (LoginActivity.this.editor == null) {
							LoginActivity.this.editor = sp.edit();
						}

						// These are committed before onPostExecute(true), which reads the key and
						// terminal code back from sp to start the sync; instanciateComponents also
						// prefills the key from here.
						LoginActivity.this.editor.putString("ChaveAcesso", mChaveAcesso.trim());
						LoginActivity.this.editor.putString("CodTerminal", oLogin.optString("codterminal"));
						LoginActivity.this.editor.putString("RequestToken", oLogin.optString("request_token"));
						LoginActivity.this.editor.commit();

						onPostExecute(true);

					} else {
						app.myPrintLog("minha", this.getClass().getSimpleName(), "onResponse", "[" + response.code() + "] " + response.message(), true, LoginActivity.this, false, Log.ERROR);

						runOnUiThread(() -> {
							// HTTP 402 reports a failure to save the device serial remotely, and
							// 405 reports a license inconsistency; any other code goes to
							// falhaServidor.
							if (response.code() == 402) {

								new androidx.appcompat.app.AlertDialog.Builder(LoginActivity.this)
										.setTitle("Falha no processo!")
										.setCancelable(false)
										.setMessage("Ocorreu uma falha ao tentar salvar o número de série deste dispositivo na nuvem.\n\nPor favor, tente novamente e em caso de dúvida, consulte sua Revenda Autorizada Cyrivel.")
										.setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
										.show();

							} else if (response.code() == 405) {
								new androidx.appcompat.app.AlertDialog.Builder(LoginActivity.this)
										.setTitle("Inconsistência de Licenças!")
										.setCancelable(false)
										.setMessage(MyApplication.MSG_INCONSISTENCIA_LICENCA+"\n\nFaça os devidos ajustes utilizando o iPonto desktop.\n\nEm caso de dúvida, consulte sua Revenda Autorizada Cyrivel.")
										.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
										.show();
							} else {
								falhaServidor(String.valueOf(response.code()));
							}
						});

						onPostExecute(false);

					}
				} catch (Exception e) {
					app.myPrintLog("minha", this.getClass().getSimpleName(), "execute", e.getMessage(), true, LoginActivity.this, false, Log.ERROR);

					runOnUiThread(() -> {
						mLayout = findViewById(R.id.login_cnl_principal);
						// On an exception the snackbar offers a retry that calls attemptLogin with
						// the current URL.
						Snackbar.make(mLayout, "Não foi possível fazer o login. Deseja tentar novamente?", Snackbar.LENGTH_LONG).setAction("SIM", view -> attemptLogin(URL)).show();
					});

					onPostExecute(false);
				}
				// Delivers what this thread queued, then ends the loop, so the thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			});
			tLogin.start();
		}

		/**
		 * Runs on the worker thread, so the dialog dismissal is posted to the UI thread. On
		 * success it clears "primeiroAcesso", records ACTIVE_SINCE through a ConfigDAO closed by
		 * try-with-resources, and starts the general sync on the UI thread with the stored key and
		 * terminal code.
		 */
		private void onPostExecute(Boolean success) {
			app.myPrintLog("minha", this.getClass().getSimpleName(), "onPostExecute", "success=" + success, true, LoginActivity.this, false, (success ? Log.DEBUG : Log.ERROR));

			runOnUiThread(() -> {
				if (pd != null) {
					pd.dismiss();
				}
			});

			if (success) {
				if (LoginActivity.this.editor == null) {
					LoginActivity.this.editor = sp.edit();
				}

				LoginActivity.this.editor.putBoolean("primeiroAcesso", false);
				LoginActivity.this.editor.commit();

				try (ConfigDAO configDAO = new ConfigDAO(LoginActivity.this)) {
					configDAO.setLastAction(LAST_ACTION.ACTIVE_SINCE);
				}

				runOnUiThread(() -> {
					String chaveAcesso = LoginActivity.this.sp.getString("ChaveAcesso", "");
					String codTerminalPad = LoginActivity.this.sp.getString("CodTerminal", "");

					Synchronize synchronize = new Synchronize(LoginActivity.this, LoginActivity.this, chaveAcesso, codTerminalPad, false);

					synchronize.sincronizaGeral("LoginActivity onPostExecute");
				});

			}
		}
	}

	private boolean isEmailValid(String email) {
		// Checks only for "@": "a@" passes and "a.com" fails.
		return email.contains("@");
	}

	private boolean isPasswordValid(String password) {
		// Requires at least 4 characters: "abcd" passes and "abc" fails.
		return password.length() > 3;
	}

	/**
	 * Posts to the UI thread, so worker threads and callbacks can call it. While the progress bar
	 * shows, the recovery button is hidden, and eaLogin ignores clicks.
	 */
	public void exibeEsconde_Progress(final boolean show) {
		LoginActivity.this.runOnUiThread(() -> {
			mBtnRecSenha.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
			mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		});
	}

	/**
	 * The worker thread enqueues an OkHttp call and then waits on the lock until a callback
	 * notifies it. achou carries the outcome: it becomes true only when the server's "result" is
	 * not "0".
	 */
	private class RecuperarSenhaTask extends AsyncTask<Object, Void, Boolean> {
		private final String mEmail;
		private final String mChaveAcesso;
		private final String mUrlRecSenha;
		OkHttpClient client = null;
		Request request = null;
		JSONObject oResponse = null;
		Boolean achou = false;
		// Set before a callback notifies the lock, so an answer that comes before the wait is not lost.
		boolean respondeu = false;

		private RecuperarSenhaTask(String chaveAcesso, String email, String url) {
			mEmail = email;
			mChaveAcesso = chaveAcesso;
			mUrlRecSenha = url;
		}

		@Override
		protected void onPreExecute() {
			exibeEsconde_Progress(true);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// The request callbacks notify this lock once the answer is known
			final Object lock = params[0];

			try {
				RequestHelper helper = new RequestHelper(null, 0, 0, sp);
				client = helper.createMyClient(app.getTimeout(), app.getTimeout());

				// HttpUrl.parse returns null for a URL without an http or https scheme, so
				// requireNonNull throws, and the catch calls falha and returns false.
				HttpUrl base = HttpUrl.parse(mUrlRecSenha);
				HttpUrl.Builder urlBuilder = Objects.requireNonNull(base).newBuilder();
				urlBuilder.addQueryParameter("chave_acesso", mChaveAcesso);
				urlBuilder.addQueryParameter("email", mEmail);

				String myUrl = urlBuilder.build().toString();

				request = new Request.Builder().url(myUrl).build();

				Log.v("minha", "    URL > " + myUrl);

				client.newCall(request).enqueue(new Callback() {

					@Override
					public void onFailure(@NonNull Call call, @NonNull IOException e) {
						app.myPrintLog("minha", this.getClass().getSimpleName(), "RecuperarSenhaTask > onFailure", e.getMessage(), true, LoginActivity.this, false, Log.ERROR);

						respondeu = true;
						falha(lock);
					}

					@Override
					public void onResponse(@NonNull Call call, @NonNull Response response){
						try {
							// OkHttp reuses its callback threads, so a thread that already has a
							// Looper keeps it.
							if (Looper.myLooper() == null) Looper.prepare();
							String body = Objects.requireNonNull(response.body()).string();
							oResponse = new JSONObject(body);

							// A "result" of "0" shows a failure toast; any other value counts as
							// success.
							if (oResponse.getString("result").equals("0")) {
								LoginActivity.this.runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Não foi possível enviar o e-mail!\n\nPor favor, confira os dados e tente novamente.", Toast.LENGTH_LONG).show());
							} else {
								achou = true;
							}

							// achou is set before the synchronized notify, so the waiting thread
							// reads the new value once wait returns inside the same monitor.
							synchronized (lock) {
								respondeu = true;
								lock.notify();
							}

							// Delivers what this thread queued, then ends the loop.
							Looper.myLooper().quitSafely();
							Looper.loop();
						}catch (Exception e){
							app.myPrintLog("minha", this.getClass().getSimpleName(), "RecuperarSenhaTask > onResponse", e.getMessage(), true, LoginActivity.this, false, Log.ERROR);

							respondeu = true;
							falha(lock);
						}
					}
				});

			} catch (Exception e) {
				app.myPrintLog("minha", this.getClass().getSimpleName(), "RecuperarSenhaTask", e.getMessage(), true, LoginActivity.this, false, Log.ERROR);

				falha(lock);
				return achou;
			}

			// Blocks until a callback has answered (at once if it already has); an interrupt is only
			// logged, and achou is returned as it stands.
			synchronized (lock) {
				try {
					while (!respondeu) lock.wait();
				} catch (InterruptedException e) {
					app.myPrintLog("minha", this.getClass().getSimpleName(), "RecuperarSenhaTask > synchronized (obj_lib_recSenha)", e.getMessage(), true, LoginActivity.this, false, Log.ERROR);

				}
			}

			return achou;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The success toast appears only when achou was true; the progress bar is hidden in
			// every case.
			if (success) {
				LoginActivity.this.runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Senha recuperada com sucesso!\n\nUm e-mail foi enviado para o endereço digitado acima.", Toast.LENGTH_LONG).show());
			}

			exibeEsconde_Progress(false);
		}
	}

	/**
	 * Wakes the task thread waiting on the lock, then shows a snackbar whose action calls
	 * recuperarSenha again with a new lock.
	 */
	public void falha(final Object obj_lib_recSenha) {
		synchronized (obj_lib_recSenha) {
			obj_lib_recSenha.notify();
		}

		mLayout = findViewById(R.id.login_cnl_principal);
		Snackbar.make(mLayout, "Não foi possível recuperar a senha. Deseja tentar novamente?", Snackbar.LENGTH_LONG).setAction("SIM", view -> recuperarSenha(mBtnRecSenha)).show();
	}
}
