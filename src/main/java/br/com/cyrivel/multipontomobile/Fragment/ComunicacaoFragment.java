/*
 * Imports collaborator records from a user-chosen text file into the local database, and exports
 * stored punch records (Apontamento) to a text file the user creates. Both flows go through
 * activity-result launchers held in fields, and their results are handled on a new background
 * thread that posts progress and toasts back to the UI thread. The import validates a header line
 * against the stored terminal code and today's date. It then inserts one Pedestre per line and
 * downloads two face images for each. The export buttons set `tipo` before opening the
 * create-document picker, and the result thread reads `tipo` and the filter views to pick the
 * records. It then writes the header, record lines and trailer in montaArquivo, and deletes the
 * document again through chamaAcaoFalha when a section fails.
 */
package br.com.cyrivel.multipontomobile.Fragment;

import static android.app.Activity.RESULT_OK;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.Adapter.SectionsPagerAdapter;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.DAO.TerminalDAO;
import br.com.cyrivel.multipontomobile.DownloadImagens;
import br.com.cyrivel.multipontomobile.Enums.LAST_ACTION;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.Model.Pedestre;
import br.com.cyrivel.multipontomobile.Model.Terminal;
import br.com.cyrivel.multipontomobile.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import okhttp3.OkHttpClient;

public class ComunicacaoFragment extends BaseFragment {

    /**
     * mDe and mAte hold the period filter as dd/MM/yyyy text, and mTtvNsr holds the NSR filter
     * text. The export thread reads all three when `tipo` is 1 or 2.
     */
    private TextView mDe, mAte, mTtvNsr;
    private ProgressBar mProgress;
    private ConstraintLayout layoutPeriodo, layoutNsr;
    private RadioButton rdNsr, rdPeriodo;
    private DatePickerDialog datePickerDialog;
    /**
     * tipo is -1 when no export type is pending, 0 for unsynced records, 1 for the period filter
     * and 2 for the NSR filter. qtdPedestres counts every line the import reads, header included,
     * and is never reset between imports; it drives the HTTP client renewal below.
     */
    private int tipo = -1, qtdPedestres = 0;
    /**
     * Preferences store that supplies "CodTerminal", which is used for the import header check and
     * the export file names. It is also passed to RequestHelper and BaseActivity.checkSerial.
     */
    private SharedPreferences sp;
    /**
     * HTTP client shared by the face downloads of one import and kept across imports. It is
     * dropped and rebuilt whenever qtdPedestres is a multiple of 5.
     */
    private OkHttpClient client;

    public static ComunicacaoFragment newInstance() {
        return new ComunicacaoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded in onCreate, so it is ready before any view or click listener that reads it
        // exists.
        sp = requireContext().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores a pending export type after the fragment is recreated, so an export result that
        // arrives afterwards still finds the type chosen by the button.
        if (savedInstanceState != null && savedInstanceState.containsKey("tipo")) {
            tipo = savedInstanceState.getInt("tipo");
        }

        View view = inflater.inflate(R.layout.comunicacao_fragment, container, false);

        instanciaComponentes(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only for a pending type, so a missing key leaves the field at its
        // default of -1.
        if (tipo != -1) {
            outState.putInt("tipo", tipo);
        }
    }

    /**
     * Looks up the views, wires each button and the filter controls, and fills the date fields
     * with defaults. It returns the same view it was given.
     */
    private View instanciaComponentes(View view) {

        mProgress = view.findViewById(R.id.frgCom_progress);

        ((Button) view.findViewById(R.id.frgCom_btn_impFuncionarios)).setOnClickListener(eaImportarFuncionarios());

        // When app.isUsingREPP returns true, the offline-collection label and section are hidden.
        // Both are null-checked, so a layout without them is tolerated.
        boolean isREPP = app.isUsingREPP(requireContext());
        TextView ttvLblColeta = view.findViewById(R.id.frgCom_lbl_ColOffline);
        if (ttvLblColeta != null) {
            ttvLblColeta.setVisibility(isREPP ? View.GONE : View.VISIBLE);
        }
        ConstraintLayout cslExpMarcacoes = view.findViewById(R.id.frgCom_csl_ColOffline);
        if (cslExpMarcacoes != null) {
            cslExpMarcacoes.setVisibility(isREPP ? View.GONE : View.VISIBLE);
        }

        ((Button) view.findViewById(R.id.frgCom_btn_coletarDados)).setOnClickListener(eaColetarDados());

        ((Button) view.findViewById(R.id.frgCom_btn_recuperarDados)).setOnClickListener(eaRecuperarDados());

        // Today's date seeds both default texts and both date pickers. Calendar.MONTH is
        // zero-based, so the texts add 1 to it.
        final Calendar c = Calendar.getInstance();

        int ano = c.get(Calendar.YEAR);
        int mes = c.get(Calendar.MONTH);
        int dia = c.get(Calendar.DAY_OF_MONTH);

        layoutPeriodo = view.findViewById(R.id.frgCom_csl_periodo);
        mDe = view.findViewById(R.id.frgCom_ttv_de);
        mDe.setOnClickListener(eaClickDe(ano, mes, dia));
        // Defaults the start to the first day of the current month. For example, month index 2
        // becomes "03", giving 01/03/<year>.
        mDe.setText(String.format(Locale.getDefault(), "01/%s/%s", String.format(Locale.getDefault(), "%02d", mes + 1), ano));

        mAte = view.findViewById(R.id.frgCom_ttv_ate);
        mAte.setOnClickListener(eaClickAte(ano, mes, dia));
        // Defaults the end to today, with day and month both zero-padded to two digits.
        mAte.setText(String.format(Locale.getDefault(), "%s/%s/%s", String.format(Locale.getDefault(), "%02d", dia), String.format(Locale.getDefault(), "%02d", mes + 1), ano));

        layoutNsr = view.findViewById(R.id.frgCom_csl_nsr);

        ((RadioGroup) view.findViewById(R.id.frgCom_rdg_filtro)).setOnCheckedChangeListener(eaRadioGroupChangeListener());

        rdPeriodo = view.findViewById(R.id.frgCom_rd_periodo);
        // The listener set on the radio group compares against rdPeriodo, so the field must be
        // assigned before this call fires it. rdNsr is still null at this point, but the period
        // branch matches first and never reads it.
        rdPeriodo.setChecked(true);
        rdNsr = view.findViewById(R.id.frgCom_rd_nsr);
        mTtvNsr = view.findViewById(R.id.frgCom_ttv_nsr);

        return view;
    }

    /**
     * Opens the system content picker restricted to plain-text openable files. The chosen file is
     * processed by importResultLaucher.
     */
    private View.OnClickListener eaImportarFuncionarios() {
        return v -> {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");

            importResultLaucher.launch(intent);

        };
    }

    /**
     * Registered as a field initializer, so the registration happens while the fragment is being
     * created, which the activity-result API requires.
     */
    private final ActivityResultLauncher<Intent> importResultLaucher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled or failed pick does nothing.
                if (result.getResultCode() == RESULT_OK) {
                    // Reading the file, inserting rows and downloading faces all run off the main
                    // thread. Each view change and toast is posted through runOnUiThread.
                    new Thread(() -> {
                        // Gives this worker thread a Looper. Every exit path quits it before
                        // calling Looper.loop, so loop returns at once instead of blocking the
                        // thread.
                        Looper.prepare();

                        Intent resultData = result.getData();
                        if (resultData != null && resultData.getData() != null) {
                            Log.d("minha", " ");
                            Log.d("minha", "IMPORTAÇÃO COLABORADORES ****************************************************");

                            InputStream inputStream = null;
                            InputStreamReader isr = null;
                            try {
                                Uri uri = resultData.getData();

                                if (uri != null) {
                                    if (getContext() != null) {
                                        inputStream = getContext().getContentResolver().openInputStream(uri);

                                        if (inputStream != null) {
                                            isr = new InputStreamReader(inputStream);
                                            BufferedReader reader = new BufferedReader(isr);
                                            String linha;
                                            // Zero means the header line has not been read yet.
                                            int contador = 0;
                                            // Set when any data line fails to parse or insert. It
                                            // then suppresses the MANUAL_UPDATE mark and selects
                                            // the failure toast.
                                            boolean existeFalhaImportacao = false;

                                            PedestreDAO pedestreDAO = new PedestreDAO(getContext());
                                            // A single writable database handle serves every
                                            // insert and every face download of this import.
                                            SQLiteDatabase db = pedestreDAO.getWritableDatabase();

                                            if (getActivity() != null) {
                                                getActivity()
                                                        .runOnUiThread(() -> {
                                                            if (mProgress != null) {
                                                                if (!mProgress.isShown()) {
                                                                    mProgress.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                        });
                                            }

                                            while ((linha = reader.readLine()) != null) {
                                                // The header is semicolon-separated: its first field
                                                // must equal the stored CodTerminal and its second
                                                // must equal today's date as yyyy-MM-dd. Either
                                                // mismatch aborts the whole import before any row is
                                                // inserted.
                                                if (contador == 0) {// indicador de data current.
                                                    String[] infoArquivo = linha.split(";");
                                                    if (!Objects.equals(sp.getString("CodTerminal", ""), infoArquivo[0])) {

                                                        if (getActivity() != null) {
                                                            getActivity()
                                                                    .runOnUiThread(() -> {
                                                                        if (mProgress != null && mProgress.isShown()) {
                                                                            mProgress.setVisibility(View.GONE);
                                                                        }

                                                                        Toast.makeText(getContext(), "Importação de colaboradores não realizada!\n\nArquivo selecionado é de outro coletor.", Toast.LENGTH_LONG).show();
                                                                    });
                                                        }

                                                        // Returning here skips the looper shutdown at the
                                                        // end of the thread, so it is done here. The finally
                                                        // block below still closes the streams and writes
                                                        // the closing log line.
                                                        Looper.myLooper().quitSafely();
                                                        Looper.loop();

                                                        return;
                                                    }
                                                    // The comparison is plain string equality, so the
                                                    // header date must match yyyy-MM-dd in the device's
                                                    // current date exactly.
                                                    SimpleDateFormat dtHoraAtual_formato = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                                    Date hoje = new Date();
                                                    Calendar calendario = Calendar.getInstance();
                                                    calendario.setTime(hoje);
                                                    String dataAtual = dtHoraAtual_formato.format(calendario.getTime());

                                                    if (!infoArquivo[1].equals(dataAtual)) {
                                                        if (getActivity() != null) {
                                                            getActivity()
                                                                    .runOnUiThread(() -> {
                                                                        if (mProgress != null && mProgress.isShown()) {
                                                                            mProgress.setVisibility(View.GONE);
                                                                        }

                                                                        Toast.makeText(getContext(), "Importação de colaboradores não realizada!\n\nArquivo considerado com dados desatualizados.\n\nPor favor, faça a importação dos dados novamente.", Toast.LENGTH_LONG).show();
                                                                    });
                                                        }

                                                        Looper.myLooper().quitSafely();
                                                        Looper.loop();

                                                        return;
                                                    }

                                                    // The header line counts toward qtdPedestres too, so
                                                    // the first data line sees a count one higher than
                                                    // the number of records before it.
                                                    contador++;
                                                    qtdPedestres++;
                                                    continue;
                                                }

                                                // The limit of 10 keeps any further semicolons
                                                // inside the last field. A line with only 9 fields
                                                // throws at split[9]; the catch below handles it and
                                                // marks the import as failed.
                                                String[] split = linha.split(";", 10);

                                                Pedestre pedestre = null;
                                                try {
                                                    pedestre = new Pedestre();
                                                    pedestre.setCodigo(pedestreDAO.getString(split[0]));
                                                    pedestre.setCracha(pedestreDAO.getString(split[1]));
                                                    pedestre.setCpf(pedestreDAO.getString(split[2]));
                                                    pedestre.setNome(pedestreDAO.getString(split[3]));
                                                    pedestre.setSenha(pedestreDAO.getString(split[4]));
                                                    pedestre.setHabilitado(pedestreDAO.getString(split[5]));
                                                    pedestre.setTecladoHabilitado(pedestreDAO.getString(split[6]));
                                                    pedestre.setAfastamentoDe(pedestreDAO.getString(split[7]));
                                                    pedestre.setAfastamentoAte(pedestreDAO.getString(split[8]));
                                                    pedestre.setDtRescisao(pedestreDAO.getString(split[9]));

                                                    // The row is inserted before the faces are fetched,
                                                    // so a failed download never removes an inserted
                                                    // collaborator.
                                                    pedestreDAO.toInsert(pedestre, db);

                                                    // Obtém as faces do colaborador.
                                                    try {
                                                        // Forces a new client on every fifth count. Starting
                                                        // from 0, the header makes the count 1, so the
                                                        // fourth data line sees 4 and the fifth sees 5 and
                                                        // rebuilds the client.
                                                        if (qtdPedestres % 5 == 0) {
                                                            client = null;
                                                        }
                                                        if (client == null) {
                                                            RequestHelper rh = new RequestHelper(null, 0, 0, sp);
                                                            client = rh.createMyClient(30000, 30000);
                                                        }

                                                        // Each collaborator gets two images named from its
                                                        // code. For example, code 42 requests "f1_42.jpg"
                                                        // and "f2_42.jpg".
                                                        DownloadImagens.downloadFace(null, "f1_" + pedestre.getCodigo() + ".jpg", getContext(), client, db);
                                                        DownloadImagens.downloadFace(null, "f2_" + pedestre.getCodigo() + ".jpg", getContext(), client, db);
                                                    } catch (Exception e) {
                                                        Log.d("minha", "[ColaboradoresFragment] > Falha ao tentar pegar faces do pedestre." + e.getMessage());
                                                    }
                                                } catch (Exception e) {
                                                    if (pedestre != null) {
                                                        Log.d("minha", "[ColaboradoresFragment] > Falha ao inserir PEDESTRE :: " + pedestre.getCodigo() + " - " + e.getMessage());
                                                    }
                                                    existeFalhaImportacao = true;
                                                }
                                                // Counted whether the line succeeded or not, which
                                                // keeps the every-fifth client renewal in step with
                                                // the lines read.
                                                qtdPedestres++;
                                            }

                                            if (getActivity() != null) {
                                                // Copied into an effectively final local so the
                                                // UI-thread lambda can read it.
                                                boolean finalExisteFalhaImportacao = existeFalhaImportacao;
                                                getActivity()
                                                        .runOnUiThread(() -> {
                                                            if (mProgress != null && mProgress.isShown()) {
                                                                mProgress.setVisibility(View.GONE);
                                                            }

                                                            // MANUAL_UPDATE is recorded only when no line
                                                            // failed. The try-with-resources closes the
                                                            // ConfigDAO afterwards.
                                                            if (!finalExisteFalhaImportacao) {
                                                                try (ConfigDAO dao = new ConfigDAO(getContext())) {
                                                                    dao.setLastAction(LAST_ACTION.MANUAL_UPDATE);
                                                                }
                                                            }

                                                            Toast.makeText(getContext(), !finalExisteFalhaImportacao ? "Colaboradores importados com sucesso!" : "Falha durante o processo!\n\nPor favor, execute a importação novamente.", Toast.LENGTH_LONG).show();
                                                        });
                                            }

                                            // Closing the BufferedReader also closes the reader
                                            // and stream it wraps.
                                            reader.close();
                                        } else {
                                            Log.d("minha", "[ColaboradorFragment] > onActivityResult :: inputStream == null");
                                        }
                                    } else {
                                        Log.d("minha", "[ColaboradorFragment] > onActivityResult :: getContext() == null");
                                    }
                                } else {
                                    Log.d("minha", "[ColaboradorFragment] > onActivityResult :: uri == null");
                                }
                            } catch (IOException e) {
                                app.myPrintLog("minha", getClass().getSimpleName(), "onActivityResult", e.getMessage(), true, requireContext(), false, Log.ERROR);
                            } finally {
                                try {
                                    if (isr != null) {
                                        isr.close();
                                    }
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                } catch (IOException e) {
                                    app.myPrintLog("minha", getClass().getSimpleName(), "onActivityResult > finally", e.getMessage(), true, requireContext(), false, Log.ERROR);
                                }

                                Log.d("minha", "**************************************************** IMPORTAÇÃO COLABORADORES");
                            }

                        } else {
                            Log.d("minha", "[ColaboradorFragment] > onActivityResult :: data == null");

                            Log.d("minha", "**************************************************** IMPORTAÇÃO COLABORADORES");
                        }

                        // Normal end of the thread, which also covers the missing-data branch.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }).start();

                }
            });

    /**
     * Starts an export of all records not yet synced (tipo 0). The file name is "c_MULTIPONTO_" +
     * CodTerminal + "_" + a ddMMhhmmss stamp + ".txt"; for example, CodTerminal "15" yields
     * c_MULTIPONTO_15_<stamp>.txt.
     */
    private View.OnClickListener eaColetarDados() {
        return v -> {

            // Set before the picker opens, because the result thread reads it to choose which
            // records to export.
            tipo = 0;
            String CodTerminal = sp.getString("CodTerminal", "0");
            // The default is "0", so this branch is skipped only when an empty code is actually
            // stored.
            if (!CodTerminal.isEmpty()) {
                String nmArquivo = "c_MULTIPONTO_" + CodTerminal + "_" + getCurrentDate("ddMMhhmmss") + ".txt";

                createFile(nmArquivo);

            } else {
                Log.d("minha", "[ComunicacaoFragment] > eaColetarDados :: CodTerminal em branco");
            }
        };
    }

    /**
     * Starts a filtered export: a period filter when the period radio is checked, otherwise an NSR
     * filter. The file name uses the "r_" prefix.
     */
    private View.OnClickListener eaRecuperarDados() {
        return v -> {

            if (getContext() == null) {
                return;
            }

            // An NSR export needs a non-empty NSR text; otherwise a toast is shown and nothing is
            // launched.
            if (rdNsr != null && rdNsr.isChecked()) {
                if (mTtvNsr == null || mTtvNsr.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "NSR vazio!", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (rdPeriodo != null) {
                // A checked period radio gives 1; otherwise the NSR filter is in use and the type
                // is 2.
                tipo = rdPeriodo.isChecked() ? 1 : 2;
            } else {
                if (getActivity() != null && getContext() != null) {
                    getActivity()
                            .runOnUiThread(() -> Toast.makeText(getContext(), "Falha na identificação dos componentes!\n\nPor favor, tente novamente.", Toast.LENGTH_SHORT).show());
                }

                return;
            }

            String CodTerminal = sp.getString("CodTerminal", "0");
            if (!CodTerminal.isEmpty()) {
                String nmArquivo = "r_MULTIPONTO_" + CodTerminal + "_" + getCurrentDate("ddMMhhmmss") + ".txt";

                createFile(nmArquivo);

            } else {
                Log.d("minha", "[ComunicacaoFragment] > eaRecuperarDados :: CodTerminal em branco");
            }

        };
    }

    /**
     * Opens a date picker that starts at the date the view was built with, not at the date
     * currently shown. The chosen day is written back as dd/MM/yyyy, adding 1 to the zero-based
     * month.
     */
    private View.OnClickListener eaClickDe(final int ano, final int mes, final int dia) {
        return v -> {

            if (getActivity() == null) {
                return;
            }

            datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth, (view, year, month, day) -> mDe.setText(
                    String.format(Locale.getDefault(), "%s/%s/%s",
                            String.format(Locale.getDefault(), "%02d", day),
                            String.format(Locale.getDefault(), "%02d", month + 1),
                            year)), ano, mes, dia);
            // The dialog window is null-checked before its background is made transparent.
            if (datePickerDialog.getWindow() != null) {
                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            datePickerDialog.show();
        };
    }

    /**
     * Same picker as the start date, but writing into mAte.
     */
    private View.OnClickListener eaClickAte(final int ano, final int mes, final int dia) {
        return v -> {

            if (getActivity() == null) {
                return;
            }

            datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth, (view, year, month, day) -> mAte.setText(
                    String.format(Locale.getDefault(), "%s/%s/%s",
                            String.format(Locale.getDefault(), "%02d", day),
                            String.format(Locale.getDefault(), "%02d", month + 1),
                            year)), ano, mes, dia);
            if (datePickerDialog.getWindow() != null) {
                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            datePickerDialog.show();
        };
    }

    /**
     * Shows the period inputs or the NSR input to match the checked radio button. Any other id
     * leaves both layouts as they are.
     */
    private RadioGroup.OnCheckedChangeListener eaRadioGroupChangeListener() {
        return (group, checkedId) -> {

            if (checkedId == rdPeriodo.getId()) {
                layoutNsr.setVisibility(View.GONE);
                layoutPeriodo.setVisibility(View.VISIBLE);
            } else if (checkedId == rdNsr.getId()) {
                layoutPeriodo.setVisibility(View.GONE);
                layoutNsr.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Asks the user, through the system create-document screen, where to save a new plain-text
     * file with the suggested name. The caller must set `tipo` first, because exportResultLaucher
     * reads it when the result comes back.
     */
    private void createFile(String nmArquivo) {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, nmArquivo);

        exportResultLaucher.launch(intent);
    }

    /**
     * Handles the created document on a worker thread: it picks the records by `tipo`, writes them
     * through montaArquivo, or deletes the empty document when nothing matches.
     */
    private final ActivityResultLauncher<Intent> exportResultLaucher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    new Thread(() -> {
                        Looper.prepare();

                        Intent resultData = result.getData();
                        if (resultData != null) {
                            // -1 means no button set a type for this result, so nothing is written
                            // and the document is left as created.
                            if (tipo == -1) {
                                if (getActivity() != null) {
                                    getActivity()
                                            .runOnUiThread(() -> Toast.makeText(getContext(), "Não foi possível identificar o tipo da coleta off-line!\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show());
                                }

                                Looper.myLooper().quitSafely();
                                Looper.loop();

                                return;
                            }

                            Log.d("minha", " ");
                            Log.d("minha", "EXPORTAÇÃO DE MARCAÇÕES ****************************************************");

                            // The DAO is closed by the try-with-resources once the records are
                            // read.
                            try (ApontamentoDAO dao = new ApontamentoDAO(getContext())) {
                                SQLiteDatabase db = dao.getReadableDatabase();
                                ArrayList<Apontamento> apontamentos;

                                // Type 0 takes the unsynced records in ascending order. Types 1
                                // and 2 pass the period texts and the NSR text to the DAO filter
                                // together with the type.
                                if (tipo == 0) {
                                    // Marcações não sincronizadas via INTERNET.
                                    apontamentos = dao.getMarksNotSync(db, 0, 0, "ASC");
                                } else {
                                    apontamentos = dao.executeFilterExpMarcks(db, tipo, mDe.getText().toString(), mAte.getText().toString(), mTtvNsr.getText().toString());
                                }

                                // With no matching records, the document the picker just created
                                // is deleted, so no empty file is left behind.
                                if (apontamentos != null && !apontamentos.isEmpty()) {
                                    montaArquivo(apontamentos, resultData);
                                } else {
                                    String mensagemErro = tipo == 0 ? "Não existem marcações não sincronizadas no momento." : "Não foram encontradas marcações com o filtro selecionado.";

                                    if (getActivity() != null) {
                                        getActivity()
                                                .runOnUiThread(() -> Toast.makeText(getContext(), "Coleta não realizada!\n\n" + mensagemErro, Toast.LENGTH_LONG).show());
                                    }

                                    try {
                                        if (getContext() != null) {
                                            final Uri uri = Uri.parse(resultData.getData().toString());

                                            DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
                                        }
                                    } catch (FileNotFoundException e) {
                                        app.myPrintLog("minha", getClass().getSimpleName(), "onActivityResult > MyApplication.EXPORTAR_MARCACOES", e.getMessage(), true, requireContext(), false, Log.ERROR);
                                    }
                                }
                            }
                        }

                        // Reset after every handled result, so a later result without a new button
                        // press is rejected by the check above.
                        tipo = -1;

                        Log.d("minha", "**************************************************** EXPORTAÇÃO DE MARCAÇÕES");

                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }).start();

                }
            });

    /**
     * Writes the export to the chosen document in Cp1252 with CRLF line breaks: one header line,
     * one line per record, then a trailer. A failure in the header, records, trailer or
     * collected-via step goes to chamaAcaoFalha and returns. After the trailer is written,
     * MANUAL_COLLECT is recorded and every exported record is marked with "U". The success toast
     * then refreshes the records list page.
     */
    private void montaArquivo(ArrayList<Apontamento> apontamentos, Intent resultData) {
        if (getContext() == null || resultData.getData() == null) {
            return;
        }

        SQLiteDatabase db;
        OutputStream fileOutputStream = null;
        OutputStreamWriter fw = null;
        try {
            try {
                // Opens an output stream for the document URI returned by the create-document
                // picker.
                fileOutputStream = requireContext().getContentResolver().openOutputStream(Uri.parse(resultData.getData().toString()));
                if (fileOutputStream == null) {
                    return;
                }
                try {
                    // If the Cp1252 writer cannot be created, the error is logged and the method
                    // returns without writing anything.
                    fw = new OutputStreamWriter(fileOutputStream, "Cp1252");
                } catch (Exception e) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "montaArquivo > new OutputStreamWriter", e.getMessage(), true, requireContext(), false, Log.ERROR);
                    return;
                }

                // Terminal data is read once and the database is closed at once; only the returned
                // Terminal object is used afterwards.
                TerminalDAO terminalDAO = new TerminalDAO(getContext());
                db = terminalDAO.getWritableDatabase();
                Terminal dados = terminalDAO.getDatabaseData(db);
                app.closeDatabase(requireContext(), db, "ComunicacaoFrag montaArquivo");

                /** Cabeçalho ***********************************************************************************/
                String emp = "";
                // Forces the company name to exactly 150 characters: a 200-character name keeps
                // its first 150, and a 10-character name gets 140 trailing spaces. A null name
                // leaves the field empty.
                if (dados.getRazao() != null && dados.getRazao().length() > 150) {
                    emp = dados.getRazao().substring(0, 150);
                } else {
                    if (dados.getRazao() != null) {
                        StringBuilder apins = new StringBuilder();
                        for (int i = 0; i < 150 - dados.getRazao().length(); i++) {
                            apins.append(" ");
                        }
                        emp = dados.getRazao() + apins.toString();
                    }
                }

                // The start and end dates come from the first and last list elements, so the
                // header period depends on the order in which the DAO returned the records.
                String prmrData = adjustDate(apontamentos.get(0).getDataPonto());

                String ultData = adjustDate(apontamentos.get(apontamentos.size() - 1).getDataPonto());

                // A 14-character identifier is flagged as type "1" (CNPJ) and anything else as
                // "2". A null identifier throws here, and the catch reports it as a header
                // failure.
                String tipoCNPJ = dados.getCnpj().length() == 14 ? "1" : "2";

                String cabec = "0000000001"       // NSR.
                        + tipoCNPJ                // tipo de identificação do empregador 1-CNPJ/2-CPF.
                        + completaCom(dados.getCnpj(), "14")    // CNPJ ou CPF (tamanho fixo de 14) - sem formatação.
                        + (dados.getCei() != null && !dados.getCei().isEmpty() ? dados.getCei() : "000000000000")
                        + emp                                     // razão social ou nome - sem formatação.
                        + dados.getFabricacaoREP()                // fabricação do REP.
                        + prmrData                                // data inicial dos registros.
                        + ultData                                 // data final dos registros.
                        + getCurrentDate("ddMMyyyyHHmm");        // data × hora em que o arquivo foi gerado.
                // Any exception from here back to the writer creation is reported under the
                // "CABEÇALHO" section and ends the export.
                fw.write(cabec + "\r\n");
            } catch (Exception e) {
                chamaAcaoFalha(resultData, e.getMessage(), "CABEÇALHO");

                return;
            }

            /** Registro **************************************************/
            try {
                // Every record line embeds the device serial, so the export stops when none can be
                // obtained.
                String serialDispositivo = BaseActivity.checkSerial(sp, getContext());
                if (serialDispositivo == null || serialDispositivo.isEmpty()) {
                    chamaAcaoFalha(resultData, "FALHA AO OBTER SERIAL DO DISPOSITIVO", "SERIAL");
                    return;
                }

                // Each line is "NSR;3;date;hour;cpf;S;" followed by idApontamento, codHash,
                // "MULTIPONTO", imei and the serial, all joined by ";". An MD5 of the line is then
                // appended as the last field.
                for (Apontamento apMrcr : apontamentos) {
                    String numeroNsr = completaCom(apMrcr.getNsr(), "9");
                    String data = adjustDate(apMrcr.getDataPonto());
                    String hora = adjustHourCM(apMrcr.getHoraPonto());
                    String cpf = apMrcr.getCpf();
                    String codHash = apMrcr.getCodHash();
                    String idApontamento = apMrcr.getIdApontamento();
                    String imei = apMrcr.getImei();

                    String campoClasse = "3"; // Constante
                    String indicadorComprovante = "S";
                    String empResponsavel = "MULTIPONTO";
                    String codigoHash = idApontamento + ";" + codHash + ";" + empResponsavel + ";" + imei + ";" + serialDispositivo;

                    String registro = numeroNsr + ";" + campoClasse + ";" + data + ";" + hora + ";" + cpf + ";" + indicadorComprovante + ";" + codigoHash;

                    // The hash covers the line as built so far, without the hash itself, so it can
                    // be recomputed by dropping the last field.
                    codigoHash = registro + ";" + this.geraHashUSB(registro);

                    fw.write(codigoHash + "\r\n");
                }
            } catch (Exception e) {
                chamaAcaoFalha(resultData, e.getMessage(), "REGISTROS");

                return;
            }

            /** Trailer *****************************************************************************/
            try {
                // The trailer is "999999999", nine zeros, the record count passed through
                // completaCom with width "9", sixteen zeros and "009". No line break follows it.
                String trailer = "999999999" + "000000000" + completaCom(String.valueOf(apontamentos.size()), "9") + "0000000000000000" + "009";
                fw.write(trailer);
                fw.flush();
                fw.close();
            } catch (Exception e) {
                chamaAcaoFalha(resultData, e.getMessage(), "TRAILER");

                return;
            }

            // Recorded only after the trailer has been written and the writer flushed and closed.
            try (ConfigDAO dao = new ConfigDAO(requireContext())) {
                dao.setLastAction(LAST_ACTION.MANUAL_COLLECT);
            }

            // Marca para sincronizar através da TRANSFERÊNCIA FÍSICA DE DADOS.
            try {
                // A database handle is opened and closed for each record as it is marked collected
                // via "U".
                ApontamentoDAO apontamentoDAO = new ApontamentoDAO(getContext());
                for (Apontamento apontamento : apontamentos) {
                    db = apontamentoDAO.getWritableDatabase();
                    apontamentoDAO.updateCollectedVia(db, apontamento.getIdApontamento(), "U");
                    app.closeDatabase(requireContext(), db, "ComunicacaoFrag montaArquivo");
                }
            } catch (Exception e) {
                // A record left without its "U" mark fails the export, as the other steps do,
                // instead of showing success.
                chamaAcaoFalha(resultData, e.getMessage(), "COLETADO_VIA");

                return;
            }

            // Shows success, then asks the activity's pager adapter for the page at position 1. If
            // that page has an adapter, its list is reloaded; any cast or lookup failure is only
            // logged.
            if (getActivity() != null) {
                getActivity()
                        .runOnUiThread(() -> {
                            Toast.makeText(requireContext(), "Exportação concluída com sucesso!", Toast.LENGTH_LONG).show();

                            try {
                                AuxiliarActivity auxiliarActivity = (AuxiliarActivity) requireActivity();

                                SectionsPagerAdapter spa = (SectionsPagerAdapter) auxiliarActivity.viewPager.getAdapter();

                                MrcRealizadasFragment frag = null;
                                if (spa != null) {
                                    frag = (MrcRealizadasFragment) spa.instantiateItem(auxiliarActivity.viewPager, 1);
                                }

                                if (frag != null && frag.adapter != null) {
                                    frag.listaMrcRealizadas(requireContext(), requireActivity(), "montaArquivo");
                                }
                            } catch (Exception e) {
                                Log.d("minha", "[ComunicacaoFragment] > montaArquivo > SUCESSO > T/C" + e.getMessage());
                            }
                        });
            }
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                if (fw != null) {
                    fw.flush();
                    fw.close();
                }
            } catch (IOException ignored) {

            }
        }
    }

    /**
     * Returns the MD5 of the string as lowercase hex. BigInteger drops leading zeros, so a digest
     * whose first byte is 0x0a prints one character short of 32.
     */
    private String geraHashUSB(String s) {
        String hash = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes(), 0, s.length());
            hash = new BigInteger(1, m.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "geraHashUSB", e.getMessage(), true, requireContext(), false, Log.ERROR);
            hash = "";
        }
        return hash;
    }

    /**
     * Handles a failed export section: it clears the pending type, logs and toasts the section
     * name, and deletes the document so that no partly written file remains. A
     * FileNotFoundException from the delete is only logged.
     */
    private void chamaAcaoFalha(Intent resultData, String msgErro, String msgParte) {
        tipo = -1;

        app.myPrintLog("minha", getClass().getSimpleName(), "chamaAcaoFalha > " + msgParte, msgErro, true, requireContext(), false, Log.ERROR);

        if (getActivity() != null) {
            getActivity()
                    .runOnUiThread(() -> Toast.makeText(getContext(), "Falha ao montar '" + msgParte + "' do arquivo!\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show());
        }

        try {
            if (getContext() != null && resultData.getData() != null) {
                final Uri uri = Uri.parse(resultData.getData().toString());

                DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
            }
        } catch (FileNotFoundException e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "chamaAcaoFalha", e.getMessage(), true, requireContext(), false, Log.ERROR);
        }
    }

}
