/*
 * Builds a dashboard of counts and status values when the view is created. Collaborator totals
 * come from PedestreDAO. Today's and this month's mark counts come from ApontamentoDAO, and the
 * terminal's razão and endereço from TerminalDAO. The serial, active-since time and the last sync,
 * update and collection times come from SharedPreferences. All of this is read on the calling
 * thread. Only the device-wide mark total is fetched from the server, on a background thread and
 * only with network, and it fills its TextView later. Tapping a collaborator tile stores a filter
 * code (0, 1 or 2) in AuxiliarActivity.filtroColaboradores and moves to the collaborators list,
 * which reads that code when it loads.
 */
package br.com.cyrivel.multipontomobile.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.DAO.TerminalDAO;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.QueryParams;
import br.com.cyrivel.multipontomobile.Model.RequestParams;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Response;

import org.json.JSONObject;

public class ControleFragment extends BaseFragment
{
    private SharedPreferences sp;
    /**
     * Hides BaseFragment's app field; both refer to the same MyApplication instance.
     */
    private final MyApplication app = MyApplication.getInstance();

    public ControleFragment()
    {
    }

    public static ControleFragment newInstance()
    {
        return new ControleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set once here without a null guard; instanciaComponentes and getResponse depend on it
        // being non-null.
        this.sp = requireContext().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return instanciaComponentes(inflater.inflate(R.layout.controle_fragment, container, false));
    }

    /**
     * Each DAO is closed by its try-with-resources as soon as its section is filled. Only the
     * device total is deferred to another thread. Any exception from the lookups or DAO calls
     * propagates out of onCreateView.
     */
    private View instanciaComponentes(View v)
    {
        // *************************** INSTANCIA TOTALIZADORES ***************************
        try (PedestreDAO pedestreDAO = new PedestreDAO(requireContext()))
        {
            // Total Pedestres
            ConstraintLayout cslTotalPedestres = v.findViewById(R.id.frgCont_csl_total);
            TextView tv_total_pedestre = v.findViewById(R.id.frgCont_ttv_total);
            // Tag 1 lets qtdNaoValida find this count with findViewWithTag(1) from the clicked
            // tile. All three counts share the tag, but the search is scoped to the clicked
            // layout, so each tile finds only its own.
            tv_total_pedestre.setTag(1);
            tv_total_pedestre.setText(String.valueOf(pedestreDAO.getTotals(0)));
            cslTotalPedestres.setOnClickListener(eaClickCslTotal());


            // Pedestres com Face
            ConstraintLayout cslComFace = v.findViewById(R.id.frgCont_csl_comFace);
            TextView tv_com_face = v.findViewById(R.id.frgCont_ttv_comFace);
            tv_com_face.setTag(1);
            tv_com_face.setText(String.valueOf(pedestreDAO.getTotals(1)));
            cslComFace.setOnClickListener(eaClickCslComFace());

            // Pedestres Sem Face
            ConstraintLayout cslSemFace = v.findViewById(R.id.frgCont_csl_semFace);
            TextView tv_sem_face = v.findViewById(R.id.frgCont_ttv_semFace);
            tv_sem_face.setTag(1);
            tv_sem_face.setText(String.valueOf(pedestreDAO.getTotals(2)));
            cslSemFace.setOnClickListener(eaClickCslSemFace());
        }


        // *************************** INSTANCIA SOMA DE REGISTROS ***************************
        try (ApontamentoDAO apontamentoDAO = new ApontamentoDAO(requireContext()))
        {
            // Soma total de registros diário
            TextView tv_total_dia = v.findViewById(R.id.frgCont_ttv_totDia);
             // Both totals are local database counts; the argument 0 gives the daily figure and 1
             // the monthly one.
             tv_total_dia.setText(String.valueOf(apontamentoDAO.quantityMarcksToday(0)));

            // Soma total de registros mensal
            TextView tv_total_mes = v.findViewById(R.id.frgCont_ttv_totMes);
            tv_total_mes.setText(String.valueOf(apontamentoDAO.quantityMarcksToday(1)));

            // Soma total de registros do dispositivo
            TextView tv_total_dispositivo = v.findViewById(R.id.frgCont_ttv_totDispositivo);
            // Without network the device total keeps its layout text; otherwise the text is set
            // later, from another thread.
            if (app.isNetworkAvailable(requireContext()))
            {
                 pegaQtdMarcDispositivo(tv_total_dispositivo);
            }
        }


        // *************************** INSTANCIA SOBRE O DISPOSITIVO ***************************
        TextView tv_numero_serie = v.findViewById(R.id.frgCont_ttv_numSerie);
        // A null serial is shown as "---".
        String nSerie = BaseActivity.checkSerial(sp, requireContext());
        tv_numero_serie.setText(nSerie == null ? "---" : nSerie);

        // Desde quando o dispositivo está ativo
        TextView tv_ultima_ativacao = v.findViewById(R.id.frgCont_ttv_AtivoDesde);
        // The contains check and the getString default give the same placeholder, so a missing key
        // always shows "--/--/---- --:--".
        tv_ultima_ativacao.setText(this.sp != null && this.sp.contains("ATIVO_DESDE") ? this.sp.getString("ATIVO_DESDE", "--/--/---- --:--") : "--/--/---- --:--");


        // *************************** INSTANCIA SOBRE O TERMINAL ***************************
        // Razão do terminal
        TextView tv_razao_terminal = v.findViewById(R.id.frgCont_ttv_razao);
        // The readable database opened here is released through app.closeDatabase once both
        // terminal fields are filled. getDatabaseData is called up to three times per field.
        TerminalDAO terminalDAO = new TerminalDAO(getContext());
        SQLiteDatabase database = terminalDAO.getReadableDatabase();
        tv_razao_terminal.setText(terminalDAO.getDatabaseData(database).getRazao() != null && !terminalDAO.getDatabaseData(database).getRazao().isEmpty() ? terminalDAO.getDatabaseData(database).getRazao() : "---");

        // Endereço do terminal
        TextView tv_endereco_terminal = v.findViewById(R.id.frgCont_ttv_endereco);
        tv_endereco_terminal.setText(terminalDAO.getDatabaseData(database).getEndereco() != null && !terminalDAO.getDatabaseData(database).getEndereco().isEmpty() ? terminalDAO.getDatabaseData(database).getEndereco() : "---");
        app.closeDatabase(requireContext(), database, "ControleFrag instanciaComponentes");

        // Última sincronização automática
        TextView tv_sincronia_automatica = v.findViewById(R.id.frgCont_ttv_sincAutomatica);
        // A missing key shows the "not done" string in the failure color; the same pattern repeats
        // for manual update and manual collection.
        if (this.sp != null && this.sp.contains("SINCRONIZACAO_AUTOMATICA"))
            tv_sincronia_automatica.setText(this.sp.getString("SINCRONIZACAO_AUTOMATICA", "--/--/---- --:--"));
        else
        {
            tv_sincronia_automatica.setText(R.string.com_nao_realizada);
            tv_sincronia_automatica.setTextColor(getResources().getColor(R.color.stt_falha, requireContext().getTheme()));
        }

        // Última atualização manual
        TextView tv_atualizacao_manual = v.findViewById(R.id.frgCont_ttv_atuManual);
        if (this.sp != null && this.sp.contains("ATUALIZACAO_MANUAL"))
            tv_atualizacao_manual.setText(this.sp.getString("ATUALIZACAO_MANUAL", "--/--/---- --:--"));
        else
        {
            tv_atualizacao_manual.setText(R.string.com_nao_realizada);
            tv_atualizacao_manual.setTextColor(getResources().getColor(R.color.stt_falha, requireContext().getTheme()));
        }

        // Última coleta manual
        TextView tv_atualizacao_coleta = v.findViewById(R.id.frgCont_ttv_colManual);
        if (this.sp != null && this.sp.contains("COLETA_MANUAL"))
            tv_atualizacao_coleta.setText(this.sp.getString("COLETA_MANUAL", "--/--/---- --:--"));
        else
        {
            tv_atualizacao_coleta.setText(R.string.com_nao_realizada);
            tv_atualizacao_coleta.setTextColor(getResources().getColor(R.color.stt_falha, requireContext().getTheme()));
        }


        return v;
    }

    /**
     * Logs entry at debug level, then requests the device total on a new thread. A successful body
     * other than "-1" is posted to textView on the UI thread; "-1" leaves the current text. On an
     * HTTP error, the code is logged and the body is parsed as JSON. A 401 with success=false logs
     * the server's message and stops. Parse failures and any other exception are only logged.
     */
    private void pegaQtdMarcDispositivo(final TextView textView)
    {
        app.myPrintLog("minha", this.getClass().getSimpleName(), "pegaQtdMarcDispositivo", null, true, requireContext(),false,Log.DEBUG);

        // Acionando a Thread de resposta do servidor
        new Thread(() ->
        {
            try
            {
                Response response = getResponse();

                if(response.isSuccessful())
                {
                    // An OkHttp response body can be read only once; each branch reads it a single
                    // time.
                    String total = response.body().string();

                    if(!total.equals("-1"))
                    {
                        // requireActivity() throws if the fragment detached before the reply
                        // arrived; the outer catch then logs it.
                        requireActivity().runOnUiThread(() -> textView.setText(total));
                    }
                }
                else
                {
                    this.app.myPrintLog("minha", this.getClass().getSimpleName(), "["+response.code()+"] pegaQtdMarcDispositivo", response.message(), true, requireContext(),false,Log.ERROR);

                    try
                    {
                        JSONObject jsonResponse = new JSONObject(response.body().string());

                        if (response.code() == 401 && jsonResponse.has("success") && !jsonResponse.getBoolean("success"))
                        {
                            Log.e("minha", "[ConfiguracoesTask] "+jsonResponse.getString("message"));
                            return;
                        }
                    } catch (Exception e)
                    {
                        this.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground > MESSAGE TOKEN FAIL!", e.getMessage(), true, requireContext(),false,Log.ERROR);
                    }
                }
            } catch (Exception error)
            {
                // Wrapped again because requireContext() itself throws when detached, and nothing
                // else would catch it on this thread.
                try{ app.myPrintLog("minha", this.getClass().getSimpleName(), "pegaQtdMarcDispositivo", error.getMessage(), true, requireContext(),false,Log.ERROR); }catch (Exception ignored){}
            }

        }).start();
    }

    /**
     * Builds the request against app.getIP(sp) plus the terminal-total endpoint, with codTerminal
     * from preferences (default ""). NOME_BANCO is set only when stored. The RequestHelper calls
     * must run in this order, URL builder, then request, then execute. It is called only from the
     * background thread in pegaQtdMarcDispositivo.
     */
    private Response getResponse() throws Exception
    {
        RequestParams requestParams = new RequestParams();
        requestParams.setURL_BASE(app.getIP(sp) + "mp_tot_mrc_terminal.php");

        if (!(sp.getString("NOME_BANCO", null) == null))
        {
            requestParams.setNOME_BANCO(sp.getString("NOME_BANCO", ""));
        }

        ArrayList<QueryParams> queryParams = new ArrayList<>();
        queryParams.add(new QueryParams("codTerminal", Objects.requireNonNull(sp.getString("CodTerminal", "")), null));
        requestParams.setQueryParams(queryParams);

        RequestHelper requestHelper = new RequestHelper(requestParams, 10000, 10000, sp);
        requestHelper.createHttpUrlBuilder();
        requestHelper.setRequest();

        return requestHelper.callExecute();
    }

    /**
     * The three tile listeners differ only in the filtroColaboradores value. Each first checks that
     * its count is above zero. It then sets filtroColaboradores and goes to the collaborators page:
     * page 0 of the ViewPager when one exists, else through exibeFragment.
     */
    private View.OnClickListener eaClickCslTotal()
    {
        return v ->
        {
           if (qtdNaoValida(v)) return;

          AuxiliarActivity auxiliarActivity = ((AuxiliarActivity) requireActivity());
          // Set before navigating, because ColaboradoresFragment reads the filter when it loads its
          // list.
          auxiliarActivity.filtroColaboradores = 0;

          if (auxiliarActivity.viewPager != null)
            auxiliarActivity.viewPager.setCurrentItem(0);
          else auxiliarActivity.exibeFragment(R.id.nav_colaboradores);
        };
    }

    private View.OnClickListener eaClickCslComFace()
    {
        return v ->
        {
            if (qtdNaoValida(v)) return;

            AuxiliarActivity auxiliarActivity = ((AuxiliarActivity) requireActivity());
            // Filter code 1 goes with the "com face" tile's getTotals(1) count.
            auxiliarActivity.filtroColaboradores = 1;

            if (auxiliarActivity.viewPager != null)
                auxiliarActivity.viewPager.setCurrentItem(0);
            else auxiliarActivity.exibeFragment(R.id.nav_colaboradores);
        };
    }

    private View.OnClickListener eaClickCslSemFace()
    {
        return v ->
        {
            if (qtdNaoValida(v)) return;

            AuxiliarActivity auxiliarActivity = ((AuxiliarActivity) requireActivity());
            // Filter code 2 goes with the "sem face" tile's getTotals(2) count.
            auxiliarActivity.filtroColaboradores = 2;

            if (auxiliarActivity.viewPager != null)
                auxiliarActivity.viewPager.setCurrentItem(0);
            else auxiliarActivity.exibeFragment(R.id.nav_colaboradores);
        };
    }

    /**
     * Returns true, with a toast, only when the tile's count parses to zero or less: "0" blocks,
     * "12" passes. Text that does not parse is logged and returns false, so navigation still
     * happens.
     */
    private boolean qtdNaoValida(View v)
    {
        try
        {
            int qtd = Integer.parseInt(((TextView) v.findViewWithTag(1)).getText().toString());

            if (qtd <= 0)
            {
                Toast.makeText(getContext(), "Não há funcionário para ser exibido neste filtro!", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        catch (Exception e)
        {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "qtdNaoValida", e.getMessage(), true, requireContext(),false,Log.ERROR);
        }

        return false;
    }

}
