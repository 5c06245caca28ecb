/*
 * Shows today's recorded punches and lets the user narrow them by the first four characters of a
 * pedestrian's CPF, typed in a search box. onCreate sets the title from the stored terminal, loads
 * today's records into mApontamentos, connects the saved printer when the config enables it, and
 * starts a 15-second timer that closes the screen. Each change in the search text goes through
 * filtrar(), which rebuilds mApontamentosFiltrados from mApontamentos and swaps in a new adapter.
 * Closing the search reloads the records. The first typed character cancels the timer; a
 * four-character query, the close listener and onDestroy reset or clear it.
 */
package br.com.cyrivel.multipontomobile.Activities;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.com.cyrivel.multipontomobile.Adapter.MrcRealizadasAdapter;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.DAO.TerminalDAO;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.Model.Terminal;
import br.com.cyrivel.multipontomobile.R;

import com.zj.btsdk.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HomeMrcRealizadasActivity extends BaseActivity
{
	/**
	 * Used for the CPF lookups while filtering; it stays null until onCreate, and the filter
	 * branch is skipped while it is null.
	 */
	private PedestreDAO pedestreDAO;
	public SearchView mSearchView;
	/**
	 * Mirrors whether the search field has focus; the CPF scan runs only while this is true.
	 */
	private boolean shouldSearch = false;
	/**
	 * mApontamentos holds the full list for today from buscaMrcRealizadas; mApontamentosFiltrados
	 * is rebuilt on every filtering query and backs the adapter.
	 */
	private ArrayList<Apontamento> mApontamentos, mApontamentosFiltrados;
	private ProgressBar mProgress;
	private ImageView mImgNao;
	private TextView mTtvNao;
	public MrcRealizadasAdapter adapter;
	private ListView mListMrcRealizadas;
	/**
	 * Receives printer events after app.connectPrinter: what 1 carries a connection state in arg1
	 * that is logged by name, and 5 and 6 log a lost or failed connection. Other codes are
	 * ignored, and any exception is logged as an error instead of escaping the main-thread
	 * callback.
	 */
	private final Handler handlerHomeMrcRealizadas = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case BluetoothService.MESSAGE_STATE_CHANGE: // mudança de estado da impressora
						switch (msg.arg1) {
							case BluetoothService.STATE_CONNECTED:
								app.myPrintLog("impressora", HomeMrcRealizadasActivity.this.getClass().getSimpleName(), "handlerHomeMrcRealizadas",
										"STATE_CONNECTED {" + hashCode() + "}",
										true, HomeMrcRealizadasActivity.this, false, Log.DEBUG);
								break;
							case BluetoothService.STATE_CONNECTING:
								app.myPrintLog("impressora", HomeMrcRealizadasActivity.this.getClass().getSimpleName(), "handlerHomeMrcRealizadas",
										"STATE_CONNECTING {" + hashCode() + "}",
										true, HomeMrcRealizadasActivity.this, false, Log.DEBUG);
								break;

							case BluetoothService.STATE_LISTEN:
								app.myPrintLog("impressora", HomeMrcRealizadasActivity.this.getClass().getSimpleName(), "handlerHomeMrcRealizadas",
										"STATE_LISTEN {" + hashCode() + "}",
										true, HomeMrcRealizadasActivity.this, false, Log.DEBUG);
								break;

							case BluetoothService.STATE_NONE:
								app.myPrintLog("impressora", HomeMrcRealizadasActivity.this.getClass().getSimpleName(), "handlerHomeMrcRealizadas",
										"STATE_NONE {" + hashCode() + "}",
										true, HomeMrcRealizadasActivity.this, false, Log.DEBUG);
								break;
						}
						break;
					case BluetoothService.MESSAGE_CONNECTION_LOST:
						app.myPrintLog("impressora", HomeMrcRealizadasActivity.this.getClass().getSimpleName(), "handlerHomeMrcRealizadas",
								"MESSAGE_CONNECTION_LOST {" + hashCode() + "}",
								true, HomeMrcRealizadasActivity.this, false, Log.DEBUG);
						break;
					case BluetoothService.MESSAGE_UNABLE_CONNECT:
						app.myPrintLog("impressora", HomeMrcRealizadasActivity.this.getClass().getSimpleName(), "handlerHomeMrcRealizadas",
								"MESSAGE_UNABLE_CONNECT {" + hashCode() + "}",
								true, HomeMrcRealizadasActivity.this, false, Log.DEBUG);
						break;
				}
			} catch (Exception e) {
				app.myPrintLog("impressora", HomeMrcRealizadasActivity.this.getClass().getSimpleName(), "handlerHomeMrcRealizadas",
						e.getMessage(), true, HomeMrcRealizadasActivity.this, false, Log.ERROR);
			}
		}
	};
	/**
	 * Non-null only while a close is pending; it is always set and cleared together with
	 * runnableFecharTela.
	 */
	private Handler handlerFecharTela;
	private Runnable runnableFecharTela;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_mrc_realizadas);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		// Any failure while reading the terminal is swallowed, so the screen keeps its default
		// title.
		try {
			String descColetor = "";
			Terminal terminal;
			TerminalDAO terminalDAO = new TerminalDAO(this);
			SQLiteDatabase db = terminalDAO.getReadableDatabase();
			terminal = terminalDAO.getDatabaseData(db);
			// The database is closed before the terminal is checked, so a null terminal still
			// releases the handle.
			app.closeDatabase(this, db, "HomeMrcRealizadasActivity onCreate");
			if (terminal != null) {
				descColetor = terminal.getDescricao();
				// A null or empty description is replaced by placeholder text, so the title never
				// ends in a bare " :: ".
				if (descColetor == null || descColetor.isEmpty()) {
					descColetor = "Descrição do coletor não definida";
				}
				setTitle(getResources().getString(R.string.app_name) + " :: " + descColetor);
			}
		} catch (Exception e) {
		}

		mListMrcRealizadas = findViewById(R.id.actMRlz_listView);
		mSearchView = findViewById(R.id.actFunc_searchView);
		// Only on API 35 and later, the search box is moved clear of the system bars by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			ViewCompat.setOnApplyWindowInsetsListener(mSearchView, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				// Adds 32 px on each side beyond the bar inset; for example, a left inset of 0
				// gives a left margin of 32.
				mlp.leftMargin = insets.left + 32;
				mlp.topMargin = insets.top;
				mlp.rightMargin = insets.right + 32;
				v.setLayoutParams(mlp);
				// Returning CONSUMED stops these insets from reaching child views.
				return WindowInsetsCompat.CONSUMED;
			});
		}
		mSearchView.setOnQueryTextListener(filtrar());
		mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) ->
				HomeMrcRealizadasActivity.this.shouldSearch = hasFocus);
		mSearchView.setOnCloseListener(eaCloseListener());
		// Opens the search field already expanded instead of as an icon.
		mSearchView.setIconified(false);

		mProgress = findViewById(R.id.actMRlz_progress);
		mImgNao = findViewById(R.id.actMRlz_img_nao);
		mTtvNao = findViewById(R.id.actMRlz_ttv_nao);

		pedestreDAO = new PedestreDAO(this);
		ConfigDAO configDAO = new ConfigDAO(this);
		// Runs after the views are found so it can hide the progress bar and show the empty image.
		buscaMrcRealizadas();
		SharedPreferences spMultipontoMobile = getSharedPreferences("sp_multipontomobile", MODE_PRIVATE);
		// Connects only when the printer is enabled in the config and a printer is saved under
		// "impressora".
		if (configDAO.getLocalConfigurations().isCnf_habImpressora()) {
            if (!spMultipontoMobile.getString("impressora", "").isEmpty()) {
					app.connectPrinter(this, handlerHomeMrcRealizadas,
							spMultipontoMobile.getString("impressora", ""));
            }
		}
		myAddHandlerFecharTela();
	}

	private SearchView.OnCloseListener eaCloseListener() {
		// Returning false lets SearchView carry out its own close handling after the list is
		// reset.
		return () -> {
			if (adapter != null) {
				adapter.clear();
				if (mListMrcRealizadas != null) {
					mListMrcRealizadas.setAdapter(adapter);
					mListMrcRealizadas.deferNotifyDataSetChanged();
				}
			}
			buscaMrcRealizadas();
			myAddHandlerFecharTela();
			return false;
		};
	}

	public SearchView.OnQueryTextListener filtrar() {
		return new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				try {
					// Queries longer than four characters return at once, so typing a fifth
					// character leaves the four-character results on screen.
					if (newText.length() > 4) {
						return false;
					}
					// The first character cancels the auto-close, so the screen does not shut
					// while the user is typing.
					if (newText.length() == 1) {
						myRemoveHandlerFecharTela();
					}
					// Because longer text has already returned, this branch runs only for exactly
					// four characters, and it restarts the 15-second countdown.
					if (pedestreDAO != null && newText.length() >= 4) {
						myAddHandlerFecharTela();
						mApontamentosFiltrados = new ArrayList<>();
						if (shouldSearch && mApontamentos != null && !mApontamentos.isEmpty()) {
							// existsCPF decides between scanning the records and showing the
							// CPF-not-found image.
							if (pedestreDAO.existsCPF(newText)) {
								if (mImgNao != null) {
									mImgNao.setVisibility(View.GONE);
									if (mTtvNao != null) {
										mTtvNao.setVisibility(View.GONE);
									}
								}
								Apontamento apontamento;
								for (int i = 0; i < mApontamentos.size(); i++) {
									mProgress.setVisibility(View.VISIBLE);
									// Each record's CPF is fetched by its codPedestre, its dots
									// are removed, and it is compared as a case-insensitive
									// prefix; "123.456.789-00" becomes "123456789-00", which
									// matches "1234".
									String cpf = pedestreDAO.getCPF(mApontamentos.get(i).getCodPedestre());
									cpf = cpf.replace(".", "");
									if (cpf.toUpperCase().startsWith(newText.toUpperCase())) {
										// Each match is copied field by field into a new
										// Apontamento, so the filtered list holds its own
										// instances.
										apontamento = new Apontamento();
										apontamento.setIdApontamento(mApontamentos.get(i).getIdApontamento());
										apontamento.setCodPedestre(mApontamentos.get(i).getCodPedestre());
										apontamento.setCpf(mApontamentos.get(i).getCpf());
										apontamento.setCodTerminal(mApontamentos.get(i).getCodTerminal());
										apontamento.setDataPonto(mApontamentos.get(i).getDataPonto());
										apontamento.setHoraPonto(mApontamentos.get(i).getHoraPonto());
										apontamento.setUtc(mApontamentos.get(i).getUtc());
										apontamento.setNsr(mApontamentos.get(i).getNsr());
										apontamento.setColetadoVia(mApontamentos.get(i).getColetadoVia());
										apontamento.setMotivo(mApontamentos.get(i).getMotivo());
										apontamento.setCodHash(mApontamentos.get(i).getCodHash());
										apontamento.setQtdImpressoes(mApontamentos.get(i).getQtdImpressoes());
										apontamento.setOnline(mApontamentos.get(i).isOnline());
										mApontamentosFiltrados.add(apontamento);
									}
								}
								// With no match, the no-records image is shown and the keyboard
								// hidden, and the adapter in place is left unchanged.
								if (mApontamentosFiltrados.isEmpty()) {
									mProgress.setVisibility(View.GONE);
									if (mImgNao != null) {
										mImgNao.setImageResource(R.drawable.nao_marcacoes);
										mImgNao.setVisibility(View.VISIBLE);
									}
									showHideKeyboard(HomeMrcRealizadasActivity.this, mSearchView, false);
									return false;
								}
								mProgress.setVisibility(View.GONE);
								adapter = new MrcRealizadasAdapter(HomeMrcRealizadasActivity.this,
										HomeMrcRealizadasActivity.this, mApontamentosFiltrados);
								mListMrcRealizadas.setAdapter(adapter);
								mListMrcRealizadas.deferNotifyDataSetChanged();
								showHideKeyboard(HomeMrcRealizadasActivity.this, mSearchView, false);
							} else {
								showHideKeyboard(HomeMrcRealizadasActivity.this, mSearchView, false);
								if (mImgNao != null) {
									mImgNao.setImageResource(R.drawable.nao_cpf);
									mImgNao.setVisibility(View.VISIBLE);
									if (mTtvNao != null) {
										mTtvNao.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					} else {
						// Reached with zero to three characters or a null DAO: the no-result views
						// are hidden and an empty adapter is set, so the list stays blank until
						// four characters are typed.
						if (mImgNao != null) {
							if (mImgNao.getVisibility() == View.VISIBLE) {
								mImgNao.setVisibility(View.GONE);
								if (mTtvNao != null) {
									mTtvNao.setVisibility(View.GONE);
								}
							}
						}
						mApontamentosFiltrados = new ArrayList<>();
						mProgress.setVisibility(View.GONE);
						adapter = new MrcRealizadasAdapter(HomeMrcRealizadasActivity.this,
								HomeMrcRealizadasActivity.this, mApontamentosFiltrados);
						adapter.setNotifyOnChange(true);
						mListMrcRealizadas.setAdapter(adapter);
						mListMrcRealizadas.deferNotifyDataSetChanged();
					}
				} catch (Exception e) {
					// Errors hide the progress bar and are logged; the listener still returns
					// false.
					mProgress.setVisibility(View.GONE);
					app.myPrintLog("minha", getClass().getSimpleName(), "onQueryTextChange", e.getMessage(),
							true, HomeMrcRealizadasActivity.this, false, Log.ERROR);
				}
				return false;
			}
		};
	}

	/**
	 * Loads today's records by passing the same dd/MM/yyyy date as both start and end. It only
	 * fills mApontamentos and toggles the progress bar and the empty image; the list view is
	 * filled by the filter. A null or empty result or an exception shows the no-records image.
	 */
	public void buscaMrcRealizadas() {
		try {
			ApontamentoDAO apontamentoDAO = null;
			try {
				apontamentoDAO = new ApontamentoDAO(this);
				SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
				Date data = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(data);
				String dataFinal = formatoData.format(cal.getTime());
				mApontamentos = apontamentoDAO.getDatabaseData(dataFinal, dataFinal);
				if (mProgress != null) {
					mProgress.setVisibility(View.GONE);
				}
				if (mApontamentos == null || mApontamentos.isEmpty()) {
					if (mImgNao != null) {
						mImgNao.setImageResource(R.drawable.nao_marcacoes);
						mImgNao.setVisibility(View.VISIBLE);
					}
				} else {
					if (mProgress != null) {
						mProgress.setVisibility(View.GONE);
					}
					if (mImgNao != null && mImgNao.getVisibility() == View.VISIBLE) {
						mImgNao.setVisibility(View.GONE);
					}
				}
			} finally {
				// The DAO is closed even when the query throws; the outer catch then logs and
				// shows the empty image.
				if (apontamentoDAO != null) {
					apontamentoDAO.close();
				}
			}
		} catch (Exception e) {
			app.myPrintLog("minha", getClass().getSimpleName(), "listaMrcRealizadas", e.getMessage(),
					true, this, false, Log.ERROR);
			if (mProgress != null && mProgress.getVisibility() == View.VISIBLE) {
				mProgress.setVisibility(View.GONE);
			}
			if (mImgNao != null) {
				mImgNao.setImageResource(R.drawable.nao_marcacoes);
				mImgNao.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.myPrintLog("minha", getClass().getSimpleName(), "onDestroy", null,
				false, HomeMrcRealizadasActivity.this, false, Log.DEBUG);
		// Cancels any pending close so finish is not called after the activity is destroyed.
		myRemoveHandlerFecharTela();
	}

	/**
	 * Any pending close is removed first, so at most one is scheduled and each call restarts the
	 * full 15-second window.
	 */
	private void myAddHandlerFecharTela() {
		try {
			myRemoveHandlerFecharTela();
			if (handlerFecharTela == null) {
				handlerFecharTela = new Handler();
				runnableFecharTela = () -> {
					// The field is cleared before finish, so a later remove call is a no-op.
					handlerFecharTela = null;
					finish();
				};
				handlerFecharTela.postDelayed(runnableFecharTela, 15000);// Lockout de Activities
			}
		} catch (Exception e) {
			app.myPrintLog("minha", getClass().getSimpleName(), "myAddHandlerFecharTela", e.getMessage(),
					true, this, false, Log.ERROR);
		}
	}

	/**
	 * Cancels the pending close and clears both fields; does nothing when none is pending.
	 */
	private void myRemoveHandlerFecharTela() {
		try {
			if (handlerFecharTela != null) {
				handlerFecharTela.removeCallbacks(runnableFecharTela);
				handlerFecharTela = null;
				runnableFecharTela = null;
			}
		} catch (Exception e) {
			app.myPrintLog("minha", getClass().getSimpleName(), "myRemoveHandlerFecharTela", e.getMessage(),
					true, this, false, Log.ERROR);
		}
	}
}
