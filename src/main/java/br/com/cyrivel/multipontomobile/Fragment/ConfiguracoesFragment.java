/*
 * Builds the settings screen from the stored Config row and writes each change back through
 * ConfigDAO as soon as the user makes it. onCreateView inflates the layout and hands it to
 * instanciaComponentes, which fills every control from getLocalConfigurations() and attaches a
 * listener to it. Switches, spinners, time pickers and numeric fields share one set of listener
 * factories, and these pick their behaviour from the view id. Printer and advanced face-detection
 * options live in SharedPreferences "sp_multipontomobile" rather than in ConfigDAO. The advanced
 * panel only opens after the password check in eaClickButtonSenha and closes again on save or
 * restore.
 */
package br.com.cyrivel.multipontomobile.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.Helper.ImpressoraHelper.PrinterActivity;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import com.zj.btsdk.BluetoothService;

import java.io.File;
import java.util.Locale;

import org.joda.time.LocalTime;

public class ConfiguracoesFragment extends BaseFragment {

    private Switch mSwtTecCamera, mSwtHabImpressora;
    private AppCompatSpinner mSpnLayout;
    private TimePicker tmpIni, tmpFim;
    private TextView ttvTmpIndisponivel, ttvImpressora, ttvConfigAvancadasSenha, ttvFaceDetectionThreshold;
    private ScrollView scrollView;
    private SharedPreferences sp;
    private Button btConfImp;
    private EditText edtLimImpressao;
    /**
     * Spinner position doubles as the stored security level, so index 0 is "Baixo" and index 2 is
     * "Alto"; reordering this array changes the meaning of saved values.
     */
    private final String[] array_niveisSeguranca = {"Baixo", "Médio", "Alto"};
    private ArrayAdapter<String> adapterLayout;
    /**
     * While true, the next onItemSelected of the matching spinner is treated as the programmatic
     * initial selection and is not saved; each listener clears its flag after the first call.
     */
    private boolean auto_nivelSeguranca = true, auto_layout = true;
    /**
     * Guards against opening the printer screen twice; nothing in this class sets it back to
     * false.
     */
    public boolean clicked = false;

    private ConstraintLayout clsAvisoDesativarConfigsAutomaticaticas;
    private Switch swtExigirDataFusoAutomaticos, swtDetectLiveness;
    private ConstraintLayout cslConfigAvancadas;
    private ConfigDAO configDAO;
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment is started. It shows the same toast whatever the result, since a share chooser
     * gives no reliable success code.
     */
    private final ActivityResultLauncher<Intent> compartilharLogResultLaucher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> ((AuxiliarActivity) requireActivity()).showToast("Verifique no recurso (e-mail, whatsapp etc) o sucesso do compartilhamento.\n\nEm caso de falha, tente novamente ou utilize um recurso diferente.")
    );

    public static ConfiguracoesFragment newInstance() {
        return new ConfiguracoesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Re-arms the skip of the first spinner callback whenever the view is recreated, so
        // restoring the selection is not written back as a user change.
        auto_nivelSeguranca = true;
        auto_layout = true;
    }

    private void exibeToast(String mensagem) {
        Toast toast = Toast.makeText(requireContext(), mensagem, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns the same view it receives. If no Config row exists it returns early with no
     * listeners attached and the fields left null, so later callbacks that use those fields must
     * not run in that state.
     */
    private View instanciaComponentes(View v) {
        sp = requireContext().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        boolean local = true;
        configDAO = new ConfigDAO (requireContext());
        Config config = configDAO.getLocalConfigurations();
        if (config == null) {
            // Logs that no local configuration was found; the screen stays unbound in that case.
            if (getActivity() != null) app.myPrintLog("minha", getClass().getSimpleName(), "instanciaComponentes", null, true, requireContext(), false, Log.ERROR);
            return v;
        }
        scrollView = v.findViewById(R.id.frgConf_scrollView);
        Switch swtSons = v.findViewById(R.id.frgConf_swt_sons);
        swtSons.setChecked(config.isCnf_sons());
        swtSons.setOnClickListener(eaSwtChecked());
        // Phones get two layout options and tablets three, and the selected position is what gets
        // saved, so positions 0 and 1 must mean the same layout on both lists.
        String[] spnarray_layout = !app.isTablet(requireContext()) ?
                new String[]{"Modo paisagem padrão   (layout original)", "Modo retrato otimizado (Teclado oculto)"} :
                new String[]{"Modo paisagem padrão    (Layout original)", "Modo retrato otimizado  (Teclado oculto)", "Modo paisagem otimizado (Teclado oculto)"};
        adapterLayout = new ArrayAdapter<>(requireContext(), R.layout.spinner_configuracoes, spnarray_layout);
        mSpnLayout = v.findViewById(R.id.frgConf_spn_layout);
        mSpnLayout.setAdapter(adapterLayout);
        mSpnLayout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only user selections are saved. Any user change of layout also unchecks the
                // camera switch; setChecked does not fire the click listener, so that uncheck is
                // written here rather than through eaSwtChecked.
                if (!auto_layout) {
                    configDAO.updateField(mSpnLayout, false, position, null);
                    if (mSwtTecCamera.isChecked()) {
                        mSwtTecCamera.setChecked(false);
                        configDAO.updateField(mSwtTecCamera, false, 0, null);
                    }
                }
                auto_layout = false;
                // The camera switch is usable only with the original landscape layout at position
                // 0. The listener reads mSwtTecCamera, which is assigned below, so it depends on
                // the selection callback arriving after this method returns.
                mSwtTecCamera.setEnabled(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Passing false avoids the selection animation; auto_layout still swallows the callback
        // this selection causes.
        mSpnLayout.setSelection(config.getCnf_layout(), false);

        mSwtTecCamera = v.findViewById(R.id.frgConf_swt_tecCamera);
        mSwtTecCamera.setChecked(config.isCnf_tec_camera());
        mSwtTecCamera.setOnClickListener(eaSwtChecked());

        Switch swtRotEspCamera = v.findViewById(R.id.frgConf_swt_rotEspCamera);
        // This switch is never set from Config; its click only raises a preference flag (see
        // eaSwtChecked).
        swtRotEspCamera.setOnClickListener(eaSwtChecked());

        Switch swtTelasMarcacoes = v.findViewById(R.id.frgConf_swt_telaMarcacoes);
        swtTelasMarcacoes.setChecked(config.isCnf_telaMarcacoes());
        swtTelasMarcacoes.setOnClickListener(eaSwtChecked());

        Switch swtEnergia = v.findViewById(R.id.frgConf_swt_energia);
        swtEnergia.setChecked(config.isCnf_energia());
        swtEnergia.setOnClickListener(eaSwtChecked());

        Switch swtPerAtivo = v.findViewById(R.id.frgConf_swt_perAtivo);
        swtPerAtivo.setChecked(config.isCnf_perAtivo());
        swtPerAtivo.setOnClickListener(eaSwtChecked());

        Switch swtHorFuncionamento = v.findViewById(R.id.frgConf_swt_horFuncionamento);
        swtHorFuncionamento.setChecked(config.isCnf_horCamAtiva());
        swtHorFuncionamento.setOnClickListener(eaSwtChecked());

        tmpIni = v.findViewById(R.id.frgConf_tmp_ini);
        // local is always true, so both pickers use the 24-hour view.
        tmpIni.setIs24HourView(local);
        tmpIni.setEnabled(swtHorFuncionamento.isChecked());
        // Stored times are "HH:mm" strings. Anything that does not split and parse into two
        // integers leaves the picker at its current time instead of failing the screen.
        if (config.getCnf_cameraIni() != null) {
            try {
                String[] strTime = config.getCnf_cameraIni().split(":");
                tmpIni.setHour(Integer.parseInt(strTime[0]));
                tmpIni.setMinute(Integer.parseInt(strTime[1]));
            } catch (Exception ignored) {
            }
        }
        // Argument 0 marks the start picker and 1 the end picker; eaTimeChangeListener uses it to
        // choose which field to save.
        tmpIni.setOnTimeChangedListener(eaTimeChangeListener(0));

        tmpFim = v.findViewById(R.id.frgConf_tmp_fim);
        tmpFim.setIs24HourView(local);
        tmpFim.setEnabled(swtHorFuncionamento.isChecked());
        if (config.getCnf_cameraFim() != null) {
            try {
                String[] strTime = config.getCnf_cameraFim().split(":");
                tmpFim.setHour(Integer.parseInt(strTime[0]));
                tmpFim.setMinute(Integer.parseInt(strTime[1]));
            } catch (Exception ignored) {
            }
        }
        tmpFim.setOnTimeChangedListener(eaTimeChangeListener(1));

        ttvTmpIndisponivel = v.findViewById(R.id.frgConf_ttv_tempoIndisponivel);
        ttvTmpIndisponivel.setVisibility(swtHorFuncionamento.isChecked() ? View.VISIBLE : View.GONE);
        // The downtime label is only computed when the schedule is on and both ends are stored;
        // otherwise it keeps its layout text.
        if (swtHorFuncionamento.isChecked() && config.getCnf_cameraIni() != null && config.getCnf_cameraFim() != null) calculaTempoIndisponivel(config);

        Switch swtExgSenha = v.findViewById(R.id.frgConf_swt_exgSenha);
        swtExgSenha.setChecked(config.isCnf_exgSenha());
        swtExgSenha.setOnClickListener(eaSwtChecked());

        Switch swtExgToque = v.findViewById(R.id.frgConf_swt_exgToque);
        swtExgToque.setChecked(config.isCnf_exgToque());
        swtExgToque.setOnClickListener(eaSwtChecked());

        EditText edtIEMarcacoes = v.findViewById(R.id.frgConf_edt_contIEMarcacoes);
        edtIEMarcacoes.setText(String.valueOf(config.getCnf_iemarcacoes()));
        edtIEMarcacoes.setOnEditorActionListener(eaEditor());
        // Both numeric fields share this focus listener, which only reminds the user that a value
        // is saved on the keyboard's send action.
        edtIEMarcacoes.setOnFocusChangeListener(eaFocusIEMarcacoes());

        ArrayAdapter<String> adapter_niveisSeguranca = new ArrayAdapter<>(requireContext(), R.layout.spinner_configuracoes, array_niveisSeguranca);
        AppCompatSpinner mSpnNivelSeguranca = v.findViewById(R.id.frgConf_spn_nivelSeguranca);
        mSpnNivelSeguranca.setAdapter(adapter_niveisSeguranca);
        mSpnNivelSeguranca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the position as the level, skipping the one call caused by the
                // setSelection below.
                if (!auto_nivelSeguranca) configDAO.updateField(mSpnNivelSeguranca, false, position, null);
                auto_nivelSeguranca = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpnNivelSeguranca.setSelection(config.getCnf_nivelSeguranca(), false);

        Button btCompartilhaLog = v.findViewById(R.id.frgConf_bt_log);
        btCompartilhaLog.setOnClickListener(eaButtonCmpLog());

        Button btCompartilhaLogFaces = v.findViewById(R.id.frgConf_bt_logFaces);
        btCompartilhaLogFaces.setOnClickListener(eaButtonCmpLogFaces());

        ttvImpressora = v.findViewById(R.id.frgConf_ttv_impConfigurada);
        setTextViewImpressora("instanciaComponentes");
        mSwtHabImpressora = v.findViewById(R.id.frgConf_swt_habImpressora);
        // The printer switch is usable only when BluetoothService reports Bluetooth available.
        // Otherwise it keeps its unchecked state with no click listener, and the button and limit
        // field below stay disabled.
        mSwtHabImpressora.setEnabled(new BluetoothService(requireContext(), null).isAvailable());
        if (mSwtHabImpressora.isEnabled()) {
            mSwtHabImpressora.setChecked(config.isCnf_habImpressora());
            mSwtHabImpressora.setOnClickListener(eaSwtChecked());
            if (mSwtHabImpressora.isChecked()) setTextViewImpressora("instanciaComponentes mSwtHabImpressora");
        }
        btConfImp = v.findViewById(R.id.frgConf_bt_confImpressora);
        // Printer setup and the print limit follow the printer switch; eaSwtChecked updates them
        // when it changes.
        btConfImp.setEnabled(mSwtHabImpressora.isChecked());
        btConfImp.setOnClickListener(eaButtonConfImp());

        edtLimImpressao = v.findViewById(R.id.frgConf_edt_limImpressao);
        edtLimImpressao.setText(String.valueOf(config.getCnf_limImpressoes()));
        edtLimImpressao.setEnabled(mSwtHabImpressora.isChecked());
        edtLimImpressao.setOnEditorActionListener(eaEditor());
        edtLimImpressao.setOnFocusChangeListener(eaFocusIEMarcacoes());

        Button btConfigAvancadasSenha = v.findViewById(R.id.frgConf_bt_configAvancadas_senha);
        btConfigAvancadasSenha.setOnClickListener(eaClickButtonSenha());
        ttvConfigAvancadasSenha = v.findViewById(R.id.frgConf_tv_configAvancadas_senha);
        // Pressing the keyboard's Go key on the password field behaves like tapping the unlock
        // button. Returning false lets the IME run its default handling as well.
        ttvConfigAvancadasSenha.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                btConfigAvancadasSenha.performClick();
            }
            return false;
        });

        cslConfigAvancadas = v.findViewById(R.id.frgConf_layout_config_avancadas);
        clsAvisoDesativarConfigsAutomaticaticas = v.findViewById(R.id.frgConf_csl_configAvancadas_aviso_desativar_configs_automaticas);
        swtExigirDataFusoAutomaticos = v.findViewById(R.id.frgConf_swt_configAvancadas_exigir_datafuso_automaticos);
        swtExigirDataFusoAutomaticos.setChecked(config.isCnf_exigir_data_fuso_automaticos());
        // The warning is visible exactly when automatic date and time zone are not required.
        clsAvisoDesativarConfigsAutomaticaticas.setVisibility(swtExigirDataFusoAutomaticos.isChecked() ? View.GONE : View.VISIBLE);
        swtExigirDataFusoAutomaticos.setOnClickListener(eaSwtChecked());

        swtDetectLiveness = v.findViewById(R.id.frgConf_swt_configAvancadas_detectLiveness);
        ttvFaceDetectionThreshold = v.findViewById(R.id.frgConf_tv_configAvancadas_faceDetectionThreshold);

        Button btSalvar = v.findViewById(R.id.frgConf_bt_configAvancadas_salvar);
        btSalvar.setOnClickListener(eaClickButtonSalvar());
        Button btRestaurar = v.findViewById(R.id.frgConf_bt_configAvancadas_restaurar);
        btRestaurar.setOnClickListener(eaClickButtonRestaurar());
        return v;
    }

    /**
     * The local argument is only written to the debug log. The label shows the stored printer
     * name, or "---" when none is stored.
     */
    public void setTextViewImpressora(String local) {
        Log.d("minha", "[ConfiguracoesFragment] > setTextViewImpressora() [" + local + "]");
        SharedPreferences sp = requireContext().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        // Reads the preferences afresh, so the label reflects the latest printer chosen elsewhere.
        ttvImpressora.setText(String.format(Locale.getDefault(), "%s %s", requireContext().getString(R.string.imp_status_padrao), sp.getString("impressora_nome", "---")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return instanciaComponentes(inflater.inflate(R.layout.configuracoes_fragment, container, false));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's listeners are the only users of configDAO; instanciaComponentes opens a new
        // one when the view is created again.
        if (configDAO != null) configDAO.close();
    }

    private View.OnFocusChangeListener eaFocusIEMarcacoes() {
        return (v, hasFocus) -> {
            if (hasFocus) {
                Toast toast = Toast.makeText(requireContext(), "Não se esqueça de CONFIRMAR a alteração ;)", Toast.LENGTH_LONG);
                toast.show();
            }
        };
    }

    /**
     * With a Config argument it uses the stored start and end strings; with null it reads the two
     * pickers, which is the path taken after a picker change. Any parse failure is swallowed and
     * leaves the label unchanged.
     */
    @SuppressLint("SetTextI18n")
    private void calculaTempoIndisponivel(Config config) {
        try {
            LocalTime lStart, lEnd;
            if (config != null) {
                lStart = new LocalTime (config.getCnf_cameraIni());
                lEnd = new LocalTime (config.getCnf_cameraFim());
            } else {
                lStart = new LocalTime(tmpIni.getHour() + ":" + tmpIni.getMinute());
                lEnd = new LocalTime(tmpFim.getHour() + ":" + tmpFim.getMinute());
            }
            // Hours between start and end, wrapping past midnight. If both are in the same hour
            // and the start minute is later, the gap is 23 hours plus minutes. Example: start
            // 10:40 and end 10:20 give 23 here.
            int dtHrs = lStart.getHourOfDay() - lEnd.getHourOfDay() == 0 && lStart.getMinuteOfHour() > lEnd.getMinuteOfHour() ? 23
                    : lStart.getHourOfDay() < lEnd.getHourOfDay() && lStart.getMinuteOfHour() > lEnd.getMinuteOfHour() ? lEnd.getHourOfDay() - lStart.getHourOfDay() - 1
                    : lStart.getHourOfDay() <= lEnd.getHourOfDay() ? Math.abs(lStart.getHourOfDay() - lEnd.getHourOfDay())
                    : Math.abs(lStart.getHourOfDay() - lEnd.getHourOfDay() - 24) - (lStart.getMinuteOfHour() > lEnd.getMinuteOfHour() ? 1 : 0);
            // Minutes part of the same gap, wrapping by 60 when the start minute is later.
            // Continuing the example, 40 and 20 give |40 - 20 - 60| = 40, so the label reads
            // 23:40.
            int dtMin = lStart.getMinuteOfHour() - lEnd.getMinuteOfHour() != 0 ? lStart.getMinuteOfHour() <= lEnd.getMinuteOfHour()
                    ? Math.abs(lStart.getMinuteOfHour() - lEnd.getMinuteOfHour())
                    : Math.abs(lStart.getMinuteOfHour() - lEnd.getMinuteOfHour() - 60) : 0;
            // %02d pads both parts, so 9 hours 30 minutes shows as "09:30".
            ttvTmpIndisponivel.setText(String.format("%s %02d:%02d %s", "A câmera ficará indisponível por", dtHrs, dtMin, "horas/minutos."));
        } catch (Exception ignored) {
        }
    }

    private TimePicker.OnTimeChangedListener eaTimeChangeListener(int tipoTempo) {
        return (v, hourOfDay, minute) -> {
            if (configDAO != null) {
                // Saves the new time in "HH:mm" form with zero padding, so 7:05 becomes "07:05",
                // matching the format the loader splits on ":".
                configDAO.updateField(tipoTempo == 0 ? tmpIni : tmpFim, false, -1, String.format(Locale.getDefault(), "%s:%s",
                        String.format(Locale.getDefault(), "%02d", hourOfDay), String.format(Locale.getDefault(), "%02d", minute)));
                // Recomputes from the pickers, because the Config loaded at startup is now stale.
                calculaTempoIndisponivel(null);
            }
        };
    }

    private View.OnClickListener eaSwtChecked() {
        return v -> {
            // Each click opens its own ConfigDAO and closes it through try-with-resources. Any
            // exception, including a failed write, is swallowed, so the switch can end up out of
            // sync with storage.
            try (ConfigDAO configDAO = new ConfigDAO(requireContext())) {
                final Switch swtChecked = (Switch) v;
                // This switch is never saved in Config; it only sets the
                // "exibe_configuracoes_camera" flag, using commit so the write is done
                // synchronously.
                if (v.getId() == R.id.frgConf_swt_rotEspCamera) {
                    SharedPreferences.Editor editor = requireContext().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("exibe_configuracoes_camera", true);
                    editor.commit();
                    return;
                }
                // The generic save runs first for every other switch, so the branches below only
                // adjust the UI and related fields.
                configDAO.updateField(swtChecked, swtChecked.isChecked(), 0, null);
                if (v.getId() == R.id.frgConf_swt_configAvancadas_exigir_datafuso_automaticos) {
                    clsAvisoDesativarConfigsAutomaticaticas.setVisibility(swtChecked.isChecked() ? View.GONE : View.VISIBLE);
                    return;
                }
                if (v.getId() == R.id.frgConf_swt_horFuncionamento) {
                    tmpIni.setEnabled(swtChecked.isChecked());
                    tmpFim.setEnabled(swtChecked.isChecked());
                    ttvTmpIndisponivel.setVisibility(swtChecked.isChecked() ? View.VISIBLE : View.GONE);
                    // Turning the schedule off also clears both stored times (null value);
                    // turning it on saves whatever the pickers show, as a picker change does.
                    if (!swtChecked.isChecked()) {
                        configDAO.updateField(tmpIni, false, -1, null);
                        configDAO.updateField(tmpFim, false, -1, null);
                    } else {
                        eaTimeChangeListener(0).onTimeChanged(tmpIni, tmpIni.getHour(), tmpIni.getMinute());
                        eaTimeChangeListener(1).onTimeChanged(tmpFim, tmpFim.getHour(), tmpFim.getMinute());
                    }
                    return;
                }
                if (v.getId() == R.id.frgConf_swt_habImpressora) {
                    btConfImp.setEnabled(mSwtHabImpressora.isChecked());
                    edtLimImpressao.setEnabled(mSwtHabImpressora.isChecked());
                    // Enabling the printer puts the default limit "2" in the field, but that limit
                    // is only saved when the user sends it from the keyboard.
                    edtLimImpressao.setText(mSwtHabImpressora.isChecked() ? "2" : "");
                    if (!mSwtHabImpressora.isChecked()) {
                        // Disabling the printer stops the shared Bluetooth service, if one exists,
                        // and forgets the paired printer. The label then falls back to "---"
                        // because the name key was just removed.
                        if (MyApplication.bluetooth_service != null) MyApplication.bluetooth_service.stop();
                        SharedPreferences sp = requireContext().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("impressora");
                        editor.remove("impressora_nome");
                        editor.commit();
                        ttvImpressora.setText(String.format(Locale.getDefault(), "%s %s", requireContext().getString(R.string.imp_status_padrao), sp.getString("impressora_nome", "---")));
                    }
                }
            } catch (Exception ignored) {
            }
        };
    }

    private TextView.OnEditorActionListener eaEditor() {
        return (v, actionId, event) -> {
            // On send, an empty marking counter becomes "5", and an empty or zero print limit
            // becomes "2". Other actions leave the text alone.
            if (v.getId() == R.id.frgConf_edt_contIEMarcacoes &&
                    v.getText().toString().isEmpty() &&
                    actionId == EditorInfo.IME_ACTION_SEND)
                v.setText("5");
            else if (v.getId() == R.id.frgConf_edt_limImpressao &&
                    (v.getText().toString().isEmpty() || v.getText().toString().equals("0")) &&
                    actionId == EditorInfo.IME_ACTION_SEND)
                v.setText("2");
            // Only the send action saves, with the text parsed as an int. Returning false lets the
            // keyboard carry out its normal action afterward.
            if (!v.getText().toString().isEmpty() && actionId == EditorInfo.IME_ACTION_SEND) {
                try (ConfigDAO configDAO = new ConfigDAO(requireContext())) {
                    configDAO.updateField(v, false, Integer.parseInt(v.getText().toString()), null);
                }
            }
            return false;
        };
    }

    private View.OnClickListener eaButtonCmpLog() {
        return v -> {
            if (getActivity() == null) return;
            try {
                SharedPreferences sp = requireContext().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
                // The log sits in the app's external Documents directory, under a name that
                // app.getNameFileLog builds from the preferences.
                File directory = new File(String.valueOf(requireActivity().getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)));
                File arquivo = new File(directory, app.getNameFileLog(sp, requireContext()));
                if (!arquivo.exists() || !arquivo.canRead()) {
                    ((AuxiliarActivity)requireActivity()).showToast("Não foi encontrado um arquivo de log para ser compartilhado!");
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/txt");
                    // Shared through the app's FileProvider (authority package name +
                    // ".fileprovider") with a temporary URI grant, because a raw file path cannot
                    // be read by the receiving app.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(), app.getPackageName() + ".fileprovider", arquivo));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    compartilharLogResultLaucher.launch(Intent.createChooser(intent, "Compartilhar arquivo de log com ..."));
                } catch (Exception ee) {
                    ((AuxiliarActivity)requireActivity()).showToast("Falha ao acessar arquivo de log!");
                    app.myPrintLog("minha", getClass().getSimpleName(), "eaButtonCmpLog", ee.getMessage(), true, requireContext(), false, Log.ERROR);
                }
            } catch (Exception ignored) {
            }
        };
    }

    private View.OnClickListener eaButtonConfImp() {
        return v -> {
            try {
                // A second tap while the flag is set only logs and returns.
                if (clicked) {
                    Log.d("minha", "[ConfiguracoesFragment] > eaButtonConfImp");
                    return;
                }
                clicked = true;
                // Opens the printer screen with request code 22; any result handling for that code
                // lives outside this listener.
                startActivityForResult(new Intent(requireContext(), PrinterActivity.class), 22);
            } catch (Exception e) {
                Log.d("minha", "[ConfiguracoesFragment] > eaButtonConfImp > T/C ::" + e.getMessage());
            }
        };
    }

    private View.OnClickListener eaClickButtonRestaurar() {
        return v -> new AlertDialog.Builder(requireContext())
                .setTitle("Confirmação!")
                .setMessage("Deseja realmente restaurar as configurações avançadas originais de fábrica?")
                .setNegativeButton("Não", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Sim", (dialog, which) -> {
                    // Looks the switch up inside the advanced panel, giving the same view as the
                    // field of the same name.
                    Switch swtExigirDataFusoAutomaticos = cslConfigAvancadas.findViewById(R.id.frgConf_swt_configAvancadas_exigir_datafuso_automaticos);
                    try (ConfigDAO configDAO = new ConfigDAO(requireContext())) {
                        // Restoring means requiring automatic date and time zone again; the switch
                        // and warning are updated to match the saved value.
                        configDAO.updateField(swtExigirDataFusoAutomaticos, true, 0, null);
                        swtExigirDataFusoAutomaticos.setChecked(true);
                        clsAvisoDesativarConfigsAutomaticaticas.setVisibility(swtExigirDataFusoAutomaticos.isChecked() ? View.GONE : View.VISIBLE);
                    }
                    ttvFaceDetectionThreshold.setText("");
                    // Removing both keys makes later reads fall back to their defaults: liveness
                    // "true" and an empty threshold.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("FaceDetectionThreshold");
                    editor.remove("DetectLiveness");
                    editor.commit();
                    cslConfigAvancadas.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), "Restauração das configurações avançadas realizada com sucesso!", Toast.LENGTH_SHORT).show();
                })
                .show()
                .getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(android.R.color.holo_red_light, app.getTheme()));
    }

    /**
     * An empty threshold is valid and deletes any stored value. A non-empty one must lie between 1
     * and 5 inclusive, so "7" is rejected with a toast and focus moves to the field.
     */
    private boolean validaDadosConfigAvancadas() {
        // Moves focus off the threshold field before it is read, so it stays there only when the
        // value is rejected.
        ttvConfigAvancadasSenha.requestFocus();
        SharedPreferences.Editor editor = sp.edit();
        String numero = ttvFaceDetectionThreshold.getText().toString();
        if (numero.isEmpty()) {
            editor.remove("FaceDetectionThreshold");
            editor.commit();
        } else if (Integer.parseInt(numero) < 1 || Integer.parseInt(numero) > 5) {
            ttvFaceDetectionThreshold.requestFocus();
            exibeToast("FaceDetectionThreshold inválido!");
            return false;
        }
        return true;
    }

    private View.OnClickListener eaClickButtonSalvar() {
        return v -> {
            if (!validaDadosConfigAvancadas()) return;
            SharedPreferences.Editor editor = sp.edit();
            // Liveness is stored as the string "true" or "false", which matches how
            // eaClickButtonSenha reads it back with Boolean.parseBoolean.
            editor.putString("DetectLiveness", String.valueOf(swtDetectLiveness.isChecked()));
            // An empty threshold is not written here; validaDadosConfigAvancadas has already
            // removed the key in that case.
            if (!ttvFaceDetectionThreshold.getText().toString().isEmpty()) {
                editor.putString("FaceDetectionThreshold", ttvFaceDetectionThreshold.getText().toString());
            }
            editor.commit();
            cslConfigAvancadas.setVisibility(View.GONE);
            exibeToast("Alterações realizadas com sucesso!");
        };
    }

    private View.OnClickListener eaClickButtonSenha() {
        return v -> {
            // The entry is compared with a fixed string, ignoring case; on any mismatch the panel
            // stays hidden.
            if (!ttvConfigAvancadasSenha.getText().toString().equalsIgnoreCase("63nh7p")) {
                exibeToast("Senha inválida!");
                return;
            }
            // With nothing stored, liveness shows as on.
            swtDetectLiveness.setChecked(Boolean.parseBoolean(sp.getString("DetectLiveness", "true")));
            // The field is filled only when a threshold is stored, so the "1" default is never
            // actually used; an unset threshold leaves the field as it was.
            if (!sp.getString("FaceDetectionThreshold", "").isEmpty()) ttvFaceDetectionThreshold.setText(sp.getString("FaceDetectionThreshold", "1"));
            // Clears the entry and hides the keyboard, then scrolls to the bottom so the newly
            // shown panel is in view.
            ttvConfigAvancadasSenha.setText("");
            showHideKeyboard(requireContext(), ttvConfigAvancadasSenha, false);
            cslConfigAvancadas.setVisibility(View.VISIBLE);
            scrollView.fullScroll(View.FOCUS_DOWN);
        };
    }

    private View.OnClickListener eaButtonCmpLogFaces() {
        return v -> {
            // Shares a fixed-name file from the same Documents directory as the main log. Unlike
            // eaButtonCmpLog, it shows no toast when building the share intent fails; it only logs
            // the error.
            File directory = new File(String.valueOf(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)));
            File arquivo = new File(directory, "faces_falharam.txt");
            if (!arquivo.exists() || !arquivo.canRead()) {
                ((AuxiliarActivity)requireActivity()).showToast("Não foi encontrado um arquivo de log para ser compartilhado!");
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/txt");
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(), app.getPackageName() + ".fileprovider", arquivo));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                compartilharLogResultLaucher.launch(Intent.createChooser(intent, "Compartilhar arquivo com ..."));
            } catch (Exception ee) {
                app.myPrintLog("minha", requireContext().getClass().getSimpleName(), "compartilhaFacesFalharam", ee.getMessage(), true, requireContext(), false, Log.ERROR);
            }
        };
    }
}
