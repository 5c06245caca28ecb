/*
 * Shows the collaborators (Pedestre records) in a ListView and narrows them by name as the user
 * types in a SearchView. The full list is loaded on a background thread through PedestreDAO,
 * filtered by the filtroColaboradores value held by the hosting AuxiliarActivity. It is attached to
 * the list on the UI thread, which also hides the progress bar and shows an empty-state image when
 * nothing comes back. The search listener reads that loaded list and replaces the public adapter
 * with one built from copied matches, so the loader must have finished before filtering has any
 * effect.
 */
package br.com.cyrivel.multipontomobile.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.Adapter.ColaboradorAdapter;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Model.Pedestre;
import br.com.cyrivel.multipontomobile.R;

import java.util.ArrayList;

public class ColaboradoresFragment extends BaseFragment
{
    private ListView mListFuncionarios;
    /**
     * Written by the loader thread and read by the search listener; while still null or empty,
     * typing leaves the list as it is.
     */
    private ArrayList<Pedestre> mPedestres;
    /**
     * Rebuilt from scratch on every query change; it never aliases mPedestres.
     */
    private ArrayList<Pedestre> mPedestresFiltrados;
    private ProgressBar mProgress;
    private ImageView mImgSemFuncionarios;
    private SharedPreferences sp;
    public ColaboradorAdapter adapter;

    public ColaboradoresFragment()
    {
    }

    public static ColaboradoresFragment newInstance()
    {
        return new ColaboradoresFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // sp is set only when a context is available; otherwise it stays null and every adapter is
        // created with a null sp.
        if (getContext() != null)
        {
            sp = requireContext().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        view = inflater.inflate(R.layout.colaboradores_fragment, container, false);

        mListFuncionarios = view.findViewById(R.id.frgFunc_listView);

        SearchView searchView = view.findViewById(R.id.frgFunc_searchView);
        searchView.setOnQueryTextListener(filtrar());

        mProgress = view.findViewById(R.id.frgFunc_progress);
        mImgSemFuncionarios = view.findViewById(R.id.frgMRlz_img_naoFuncionario);

        // Obtenha a lista de colaboradores do DAO
        listaColaboradores();

        return view;
    }

    /**
     * Submit returns false so the SearchView keeps its default handling. On each text change,
     * names are matched case-insensitively with contains, so an empty query matches everyone and
     * restores the full list as copies. Returns false, leaving the current adapter, when nothing
     * is loaded or any exception occurs; a Pedestre with a null nome is one such case.
     */
    private SearchView.OnQueryTextListener filtrar()
    {
       return new SearchView.OnQueryTextListener()
       {
          @Override
          public boolean onQueryTextSubmit(String query)
          {
              return false;
          }

          @Override
          public boolean onQueryTextChange(String query)
          {
             try
              {
                  mPedestresFiltrados = new ArrayList<>();
                  Pedestre mPedestre;
                  if (mPedestres != null && !mPedestres.isEmpty())
                  {
                      for (int i = 0; i < mPedestres.size(); i++)
                      {
                          if (mPedestres.get(i).getNome().toUpperCase().contains(query.toUpperCase()))
                          {
                              // Only codigo, nome, senha, cracha, cpf and tecladoHabilitado are
                              // copied; any other field of the filtered rows keeps its default.
                              mPedestre = new Pedestre();
                              mPedestre.setCodigo(mPedestres.get(i).getCodigo());
                              mPedestre.setNome(mPedestres.get(i).getNome());
                              mPedestre.setSenha(mPedestres.get(i).getSenha());
                              mPedestre.setCracha(mPedestres.get(i).getCracha());
                              mPedestre.setCpf(mPedestres.get(i).getCpf());
                              mPedestre.setTecladoHabilitado(mPedestres.get(i).getTecladoHabilitado());

                              mPedestresFiltrados.add(mPedestre);
                          }
                      }

                      // The public adapter field is swapped for the filtered one, so code holding
                      // ColaboradoresFragment.adapter sees only the matches after a search.
                      ColaboradoresFragment.this.adapter = new ColaboradorAdapter(requireContext(), mPedestresFiltrados, sp, requireActivity());
                      mListFuncionarios.setAdapter(ColaboradoresFragment.this.adapter);
                      mListFuncionarios.deferNotifyDataSetChanged();

                      return true;
                  }
              }catch (Exception ignored){ return false; }

              return false;
          }
       };
    }

    /**
     * Loads on a new thread because the DAO query runs synchronously. The DAO is closed by
     * try-with-resources before Looper.loop() runs. The loop is quit before it starts, so it only
     * handles the messages already queued and then the thread ends.
     */
    private void listaColaboradores()
    {
        new Thread(() ->
        {
            try (PedestreDAO pDao = new PedestreDAO(requireContext()))
            {
                // Gives this worker a Looper, so code run on it that needs one can work; it must
                // come before Looper.loop() at the end.
                Looper.prepare();

                // Requires the host to be an AuxiliarActivity; filtroColaboradores is the filter
                // that ControleFragment's tiles set to 0, 1 or 2 before opening this list.
                mPedestres = pDao.getDatabaseData(((AuxiliarActivity) requireActivity()).filtroColaboradores);

                // The adapter is built off the UI thread but attached to the ListView only inside
                // runOnUiThread.
                ColaboradorAdapter carregado = adapter = new ColaboradorAdapter(requireContext(), mPedestres, sp, requireActivity());

                requireActivity().runOnUiThread(() ->
                {
                    mListFuncionarios.setAdapter(adapter = carregado);
                    mListFuncionarios.deferNotifyDataSetChanged();
                });

                // Configura a exibição das mensagens de erro baseadas no estado da lista
                if (mPedestres != null && !mPedestres.isEmpty())
                {
                    // With rows present, the progress bar and any visible empty-state image are
                    // hidden.
                    requireActivity().runOnUiThread(() ->
                    {
                         if (mProgress != null) mProgress.setVisibility(View.GONE);
                         if (mImgSemFuncionarios.getVisibility() == View.VISIBLE) mImgSemFuncionarios.setVisibility(View.GONE);
                    });
                }
                else
                {
                    // Caso não existam colaboradores, exiba a mensagem de erro
                    requireActivity().runOnUiThread(() ->
                    {
                        if (mProgress != null) mProgress.setVisibility(View.GONE);
                        // Shown when the query returned null or an empty list.
                        mImgSemFuncionarios.setVisibility(View.VISIBLE);
                    });
                }
            }
            catch (Exception e)
            {
                // On failure the error is logged, the progress bar is hidden and the empty-state
                // image is shown; nothing is shown once the fragment has left its activity.
                app.myPrintLog("minha", getClass().getSimpleName(), "listaColaboradores", e.getMessage(), true, app, false, Log.ERROR);
                if (getActivity() != null) getActivity().runOnUiThread(() ->
                {
                        if (mProgress != null && mProgress.getVisibility() == View.VISIBLE) mProgress.setVisibility(View.GONE);
                        mImgSemFuncionarios.setVisibility(View.VISIBLE);
                });
            }

            // Reached after both success and failure; the loop handles what is queued and returns,
            // so the thread ends. A failure before Looper.prepare() leaves no loop to run.
            if (Looper.myLooper() != null)
            {
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }
}
