/*
 * Shows the Apontamento records dated today in a list, with a search box that narrows them by the
 * name PedestreDAO returns for each record's getCodPedestre value. onCreate may start a printer
 * connection through app and hands it handlerMrcRealizadasFragment, so connection messages come
 * back here. onCreateView binds the views and fills the list through listaMrcRealizadas, which the
 * handler calls again after a connect, a failed connect or a lost connection. mApontamentos holds
 * the day's full list and is the source every search filters from, while adapter is replaced on
 * each fill or filter.
 */
package br.com.cyrivel.multipontomobile.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.cyrivel.multipontomobile.Adapter.MrcRealizadasAdapter;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import com.zj.btsdk.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class MrcRealizadasFragment extends BaseFragment {

    private ListView mListMrcRealizadas;
    private ProgressBar mProgress;
    private ImageView mImgSemMrcRealizadas;
    public SearchView mSearchView;

    /**
     * Set in onAttach and cleared in onDetach; onCreateView passes them to listaMrcRealizadas, so
     * they hold values only while the fragment is attached.
     */
    public Context mContext;
    public Activity mActivity;
    /**
     * Replaced by every fill and every filter; the printer handler reads its context, so a fill
     * must have created it before any printer message arrives.
     */
    public MrcRealizadasAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast requires the host context to be an Activity; any other Context throws
        // ClassCastException here.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        mActivity = null;
    }

    public static MrcRealizadasFragment newInstance() {
        return new MrcRealizadasFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("minha", "[MrcRealizadasFragment] > onCreate");

        /*
            VERIFICA SE A IMPRESSORA FOI HABILITADA NA CONFIGURAÇÃO E SE EXISTE ALGUM MAC.
            CASO HAJA ALGUM MAC TENTAR CONECTAR.
         */
        try (ConfigDAO dao = new ConfigDAO(requireContext())) {
            Context context = requireContext();
            // Throws NullPointerException when getInstance returns null, which ends onCreate
            // before any connection attempt.
            Objects.requireNonNull(MyApplication.getInstance());
            SharedPreferences sp = context.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
            // A missing "impressora" key falls back to the default and counts as not set, so no
            // connection is tried.
            if (dao.getLocalConfigurations().isCnf_habImpressora() && !sp.getString("impressora", "").isEmpty()) {
                // The handler passed here is the one below, so the state messages it receives
                // refer to this connection attempt.
                app.connectPrinter(requireContext(), handlerMrcRealizadasFragment, sp.getString("impressora", ""));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d("minha", "[MrcRealizadasFragment] > onCreateView");

        /*
            INFLA O LAYOUT.
         */
        View view = inflater.inflate(R.layout.mrealizadas_fragment, container, false);

        /*
            RECUPERA OS ELEMENTOS.
         */
        mListMrcRealizadas = view.findViewById(R.id.frgMRlz_listView);
        mSearchView = view.findViewById(R.id.frgFunc_searchView);
        mSearchView.setOnQueryTextListener(filtrar());
        // Searching runs only while the box has focus: this listener sets shouldSearch, which
        // onQueryTextChange checks first, so text changes without focus leave the list unchanged.
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> shouldSearch = hasFocus);
        mProgress = view.findViewById(R.id.frgMRlz_progress);
        mImgSemMrcRealizadas = view.findViewById(R.id.frgMRlz_img_semMrcRealizadas);

        /*
            LISTA AS MARCAÇÕES REALIZADAS HOJE.
         */
        listaMrcRealizadas(mContext, mActivity, "onCreateView");

        return view;
    }

    private boolean shouldSearch = false;
    /**
     * Full list of the day, set by listaMrcRealizadas; mApontamentosFiltrados below is rebuilt
     * from it on every query change and is never filtered again.
     */
    private ArrayList<Apontamento> mApontamentos;
    private ArrayList<Apontamento> mApontamentosFiltrados;

    public SearchView.OnQueryTextListener filtrar() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // A new PedestreDAO is opened for every text change and closed on exit by
                // try-with-resources.
                try (PedestreDAO dao = new PedestreDAO(requireContext())) {
                    // Reset before the guard, so an early return leaves this list empty but keeps
                    // the adapter currently shown.
                    mApontamentosFiltrados = new ArrayList<>();

                    // Returning false here means the change was not handled: no focus, no context
                    // or nothing loaded yet.
                    if (!shouldSearch || getContext() == null || mApontamentos == null || mApontamentos.isEmpty()) {
                        return false;
                    }

                    for (int i = 0; i < mApontamentos.size(); i ++) {
                        // Case-insensitive substring match on the looked-up name; for example
                        // "ana" becomes "ANA" and matches "JOANA". A null name throws
                        // NullPointerException, which the catch logs before returning false.
                        if (dao.getName(mApontamentos.get(i).getCodPedestre()).toUpperCase().contains(newText.toUpperCase())) {
                            // Each match is copied into a new Apontamento, so the filtered list
                            // shares no objects with mApontamentos; only the thirteen fields set here
                            // are carried over (the id, CPF and hash for printing a receipt, the
                            // online flag and sync date for the row's sync state).
                            Apontamento apontamento = new Apontamento();
                            apontamento.setIdApontamento(mApontamentos.get(i).getIdApontamento());
                            apontamento.setCpf(mApontamentos.get(i).getCpf());
                            apontamento.setCodHash(mApontamentos.get(i).getCodHash());
                            apontamento.setCodPedestre(mApontamentos.get(i).getCodPedestre());
                            apontamento.setDataPonto(mApontamentos.get(i).getDataPonto());
                            apontamento.setHoraPonto(mApontamentos.get(i).getHoraPonto());
                            apontamento.setUtc(mApontamentos.get(i).getUtc());
                            apontamento.setNsr(mApontamentos.get(i).getNsr());
                            apontamento.setColetadoVia(mApontamentos.get(i).getColetadoVia());
                            apontamento.setMotivo(mApontamentos.get(i).getMotivo());
                            apontamento.setQtdImpressoes(mApontamentos.get(i).getQtdImpressoes());
                            apontamento.setOnline(mApontamentos.get(i).isOnline());
                            apontamento.setDataSinc(mApontamentos.get(i).getDataSinc());
                            mApontamentosFiltrados.add(apontamento);
                        }
                    }

                    // The filtered copy gets a new adapter instead of updating the old one, and
                    // adapter now points at it for the printer handler.
                    adapter = new MrcRealizadasAdapter(requireContext(), requireActivity(), mApontamentosFiltrados);

                    mListMrcRealizadas.setAdapter(adapter);
                    mListMrcRealizadas.deferNotifyDataSetChanged();
                } catch (Exception e) {
                    Log.d("minha","[MrcRealizadasFragment] > onQueryTextChange" + " > T/C :: " + e.getMessage() );
                    return false;
                }

                // True tells SearchView this fragment has handled the text change.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happens as the text changes; false leaves the submit to
                // SearchView's default handling.
                return false;
            }
        };
    }

    /**
     * Loads today's records and shows either the list or the empty-state image. The flag only
     * names the caller in the log. Context and activity come in as arguments, so the handler can
     * pass the adapter's context instead of mContext.
     */
    public void listaMrcRealizadas(Context context, Activity activity, String flag) {

        Log.d("minha","[MrcRealizadasFragment [" + flag + "]] > listaMrcRealizadas()");

        try (ApontamentoDAO dao = new ApontamentoDAO(context)) {
            // A LISTA SÓ DEVE MOSTRAR AS MARCAÇÕES DE HOJE
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Date d = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            // The same dd/MM/yyyy string is passed as both bounds of getDatabaseData, so the range
            // covers only the current day.
            String data = sdf.format(c.getTime());

            // Shown and hidden within this one call on the calling thread.
            if(mProgress != null) mProgress.setVisibility(View.VISIBLE);
            mApontamentos = dao.getDatabaseData(data, data);
            adapter = new MrcRealizadasAdapter(context, activity, mApontamentos);
            // mListMrcRealizadas is bound only in onCreateView; before that the call throws, and
            // the catch shows the empty-state image.
            mListMrcRealizadas.setAdapter(adapter);
            mListMrcRealizadas.deferNotifyDataSetChanged();
            if(mProgress != null) mProgress.setVisibility(View.GONE);

            // A null result and an empty result are both treated as having no records.
            if( mApontamentos == null || mApontamentos.isEmpty() ) {
                if(mImgSemMrcRealizadas != null) {
                    mImgSemMrcRealizadas.setVisibility(View.VISIBLE);
                }
            } else {
                if(mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                // Hides the image only if an earlier empty load or failure made it visible.
                if(mImgSemMrcRealizadas != null && mImgSemMrcRealizadas.getVisibility() == View.VISIBLE) {
                    mImgSemMrcRealizadas.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {

            Log.d("minha","[MrcRealizadasFragment] > listaMrcRealizadas [" + flag + "] > T/C :: " + e.getMessage() );

            // On any failure the progress bar is hidden and the empty-state image shown, so a
            // failed load looks like a day with no records.
            if( mProgress != null ) {
                if( mProgress.getVisibility() == View.VISIBLE ) {
                    mProgress.setVisibility(View.GONE);
                }
            }
            if( mImgSemMrcRealizadas != null ) {
                mImgSemMrcRealizadas.setVisibility(View.VISIBLE);
            }

        }
    }

    /*
        LIDA COM MENSAGENS DE ESTADO DA IMPRESSORA.
     */
    private final Handler handlerMrcRealizadasFragment = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // msg.what selects the event and, for a state change, msg.arg1 selects the state;
                // only connected, unable to connect and connection lost reload the list, and the
                // other states only log.
                switch (msg.what) {
                    // MUDANÇA DE ESTADO DA CONEXÃO
                    case BluetoothService.MESSAGE_STATE_CHANGE:
                        switch (msg.arg1) {
                            // CONECTADO
                            case BluetoothService.STATE_CONNECTED:
                                // Every branch logs through app.myPrintLog, using the adapter's
                                // context for both the class name and the context argument.
                                app.myPrintLog("impressora", adapter.getContext().getClass().getSimpleName(), "handlerMrcRealizadasFragment", "STATE_CONNECTED {" + hashCode() + "}", true, adapter.getContext(), false, Log.DEBUG);
                                // Reloads with the adapter's context cast to Activity rather than
                                // mContext, so the reload does not depend on the fragment fields.
                                listaMrcRealizadas(adapter.getContext(), (Activity) adapter.getContext(), "handlerMrcRealizadasFragment STATE_CONNECTED");
                                break;
                            // CONECTANDO
                            case BluetoothService.STATE_CONNECTING:
                                app.myPrintLog("impressora", adapter.getContext().getClass().getSimpleName(), "handlerMrcRealizadasFragment", "STATE_CONNECTING {" + hashCode() + "}", true, adapter.getContext(), false, Log.DEBUG);
                                break;
                            // NENHUM
                            case BluetoothService.STATE_NONE:
                                app.myPrintLog("impressora", adapter.getContext().getClass().getSimpleName(), "handlerMrcRealizadasFragment", "STATE_NONE {" + hashCode() + "}", true, adapter.getContext(), false, Log.DEBUG);
                                break;
                            // AGUARDANDO
                            case BluetoothService.STATE_LISTEN:
                                app.myPrintLog("impressora", adapter.getContext().getClass().getSimpleName(), "handlerMrcRealizadasFragment", "STATE_LISTEN {" + hashCode() + "}", true, adapter.getContext(), false, Log.DEBUG);
                                break;
                        }
                        break;
                    // NÃO FOI POSSÍVEL CONECTAR
                    case BluetoothService.MESSAGE_UNABLE_CONNECT:
                        app.myPrintLog("impressora", adapter.getContext().getClass().getSimpleName(), "handlerMrcRealizadasFragment", "MESSAGE_UNABLE_CONNECT {" + hashCode() + "}", true, adapter.getContext(), false, Log.DEBUG);
                        listaMrcRealizadas(adapter.getContext(), (Activity) adapter.getContext(), "handlerMrcRealizadasFragment MESSAGE_UNABLE_CONNECT");
                        break;
                    // CONEXÃO PERDIDA
                    case BluetoothService.MESSAGE_CONNECTION_LOST:
                        app.myPrintLog("impressora", adapter.getContext().getClass().getSimpleName(), "handlerMrcRealizadasFragment", "MESSAGE_CONNECTION_LOST {" + hashCode() + "}", true, adapter.getContext(), false, Log.DEBUG);
                        listaMrcRealizadas(adapter.getContext(), (Activity) adapter.getContext(), "handlerMrcRealizadasFragment MESSAGE_CONNECTION_LOST");
                        break;
                }
            } catch (Exception e) {
                // Exceptions from any branch are logged at error level instead of leaving
                // handleMessage.
                app.myPrintLog("impressora", adapter.getContext().getClass().getSimpleName(), "handlerMrcRealizadasFragment", e.getMessage(), true, adapter.getContext(), false, Log.ERROR);
            }
        }
    };
}
