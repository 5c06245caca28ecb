/*
 * Renders each Apontamento as a list row. It inflates inflate_realizadas, then fills in the NSR,
 * the pedestrian name looked up through PedestreDAO, the reformatted date and time, the UTC, the
 * motive and the status icons, and wires up a print button. Rows are read straight from the list
 * given to the constructor, not from ArrayAdapter's own storage, which is why getCount is
 * overridden. Config is loaded once at construction and reused for every row. After a print, the
 * adapter makes the hosting activity, or the pager fragment at position 1, reload its records and
 * reapply the current search text.
 */
package br.com.cyrivel.multipontomobile.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeMrcRealizadasActivity;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Enums.WHAT_PRINT;
import br.com.cyrivel.multipontomobile.Fragment.MrcRealizadasFragment;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import com.zj.btsdk.BluetoothService;

import java.util.ArrayList;

public class MrcRealizadasAdapter extends ArrayAdapter<Apontamento> {
    MyApplication app = MyApplication.getInstance();

    private final  Context mContext;
    /**
     * The caller's list is kept by reference, so edits the caller makes to it show up on the next
     * redraw.
     */
    private final ArrayList<Apontamento> mApontamentos;
    private final Activity mActivity;
    /**
     * Stays null if loading throws, because the constructor swallows the exception.
     */
    private Config config;

    public MrcRealizadasAdapter(@NonNull Context context, Activity activity, ArrayList<Apontamento> apontamentos){
        // The -1 resource is never inflated by the base class because getView is overridden, and
        // the base class's internal list stays empty.
        super(context, -1);
        mContext     = context;
        mApontamentos = apontamentos;
        mActivity = activity;

        // Try-with-resources closes the DAO as soon as the configuration has been read.
        try (ConfigDAO configDAO = new ConfigDAO(this.mContext)) {
            this.config = configDAO.getLocalConfigurations();
        } catch (Exception ignored) {}
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Recycled rows are reused as they are and only fresh rows are inflated; if inflation
        // throws, a bare View is used so that a view is still returned.
        if(convertView == null){
            try {
                LayoutInflater inflater = (LayoutInflater)this.mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.inflate_realizadas, parent, false);

            }catch (Exception e){
                Log.d("minha","getView :: T/C"+e.getMessage());
                convertView = new View(mContext);
            }
        }

        Apontamento mrc_realizadas = mApontamentos.get(position);
        if(mrc_realizadas != null) {

            // Under REPP the NSR column is hidden; otherwise it shows the NSR, or "---" when it is
            // null.
            boolean isUsingREPP = app.isUsingREPP(mContext);

            TextView mTxtNSR = convertView.findViewById(R.id.infRealizadas_ttv_nsr);
            mTxtNSR.setText(mrc_realizadas.getNsr() != null ? mrc_realizadas.getNsr() : "---");
            mTxtNSR.setVisibility(isUsingREPP ? View.GONE : View.VISIBLE);

            String nome;
            // A DAO is opened and closed on every row draw just to resolve the name from
            // getCodPedestre.
            try (PedestreDAO dao = new PedestreDAO(mContext)) {
                nome = dao.getName(mrc_realizadas.getCodPedestre());
            }
            TextView mTxtNome  = convertView.findViewById(R.id.infRealizadas_ttv_nome);
            mTxtNome.setText(nome);

            TextView mTxtData  = convertView.findViewById(R.id.infRealizadas_ttv_data);
            mTxtData.setText(ajustaData(mrc_realizadas.getDataPonto()));

            TextView mTxtHora  = convertView.findViewById(R.id.infRealizadas_ttv_hora);
            mTxtHora.setText(ajustaHoraMR(mrc_realizadas.getHoraPonto()));

            TextView mTxtUtc = convertView.findViewById(R.id.infRealizadas_ttv_utc);
            mTxtUtc.setText(mrc_realizadas.getUtc());

            TextView mTxtMotivo  = convertView.findViewById(R.id.infRealizadas_ttv_motivo);

            // The motive is shown only when it is non-empty and the record has no sync date.
            // Otherwise it is hidden, so that a recycled row does not keep the previous item's
            // motive.
            if(mrc_realizadas.getMotivo() != null && !mrc_realizadas.getMotivo().isEmpty() && mrc_realizadas.getDataSinc() == null) {
                mTxtMotivo.setVisibility(View.VISIBLE);
                mTxtMotivo.setText(mrc_realizadas.getMotivo());
            } else if(mTxtMotivo.getVisibility() == View.VISIBLE) {
                mTxtMotivo.setVisibility(View.GONE);
            }

            try {
                // When no printer name is stored, the default applies, the print block is skipped,
                // and the spinner and button keep whatever visibility the layout or the previous
                // row gave them.
                SharedPreferences sharedPref = mContext.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
                String impressora_nome = sharedPref.getString("impressora_nome", "");

                if (config.isCnf_habImpressora() && !impressora_nome.isEmpty()) {
                    ProgressBar mPgrConectando = convertView.findViewById(R.id.infRealizadas_pgr_impressora);
                    // The spinner and the button test different service states (connecting and
                    // connected), so at most one of them is visible at a time.
                    mPgrConectando.setVisibility(MyApplication.bluetooth_service != null && MyApplication.bluetooth_service.getState() == BluetoothService.STATE_CONNECTING ? View.VISIBLE : View.GONE);

                    ImageButton mBtPrint  = convertView.findViewById(R.id.infRealizadas_bt_imprimir);
                    mBtPrint.setVisibility(MyApplication.bluetooth_service != null && MyApplication.bluetooth_service.getState() == BluetoothService.STATE_CONNECTED ? View.VISIBLE : View.GONE);
                    // The listener captures this row's Apontamento and is replaced on every
                    // getView call, so a recycled row never prints an earlier item.
                    mBtPrint.setOnClickListener(v -> {
                        // Printing is allowed while the count is below the limit; for example,
                        // with a limit of 2, counts 0 and 1 print and a count of 2 shows the
                        // toast.
                        if(mrc_realizadas.getQtdImpressoes() < config.getCnf_limImpressoes()) {
                            // The state is checked again at click time because it can change after
                            // the row was drawn.
                            if (MyApplication.bluetooth_service != null && MyApplication.bluetooth_service.getState() == BluetoothService.STATE_CONNECTED) {
                                MyApplication.getInstance().toPrint(mContext, WHAT_PRINT.MARCK, mrc_realizadas);

                                // Reloading and then replaying the current query through the
                                // filter listener keeps the list filtered the same way after the
                                // print count changes.
                                if (mActivity instanceof HomeMrcRealizadasActivity) {
                                    HomeMrcRealizadasActivity homeActivity = (HomeMrcRealizadasActivity) mActivity;
                                    homeActivity.runOnUiThread(() -> {
                                        homeActivity.buscaMrcRealizadas();
                                        homeActivity.filtrar().onQueryTextChange(String.valueOf(homeActivity.mSearchView.getQuery()));
                                    });
                                } else if (mActivity instanceof AuxiliarActivity) {
                                    try {
                                        AuxiliarActivity auxiliarActivity = (AuxiliarActivity) mActivity;
                                        // Without a ViewPager the records screen is simply shown
                                        // again; with one, the fragment at position 1 is fetched,
                                        // which SectionsPagerAdapter maps to
                                        // MrcRealizadasFragment.
                                        if(auxiliarActivity.viewPager == null) {
                                            auxiliarActivity.exibeFragment(R.id.nav_regRealizados);
                                        } else {
                                            SectionsPagerAdapter pgAdapter = (SectionsPagerAdapter) auxiliarActivity.viewPager.getAdapter();
                                            MrcRealizadasFragment mrcRealizadasFragment = null;
                                            if (pgAdapter != null) {
                                                mrcRealizadasFragment = (MrcRealizadasFragment) pgAdapter.instantiateItem(auxiliarActivity.viewPager, 1);
                                            }

                                            // The refresh is done only when the fragment's adapter
                                            // already exists, meaning its list has been built.
                                            if (mrcRealizadasFragment != null && mrcRealizadasFragment.adapter != null) {

                                                // An effectively final copy is needed so the lambda
                                                // can capture it.
                                                MrcRealizadasFragment finalMrcRealizadasFragment = mrcRealizadasFragment;
                                                mActivity.runOnUiThread(() -> {

                                                    finalMrcRealizadasFragment.listaMrcRealizadas(mContext, mActivity, "getView");
                                                    finalMrcRealizadasFragment.filtrar().onQueryTextChange(String.valueOf(finalMrcRealizadasFragment.mSearchView.getQuery()));
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure here, including a cast to the wrong fragment
                                        // or pager adapter type, is logged and the print itself is
                                        // kept.
                                        app.myPrintLog("minha", getClass().getSimpleName(), "getView > mActivity instanceof AuxiliarActivity", e.getMessage(),true, mContext, false, Log.ERROR);
                                    }
                                }
                            } else {
                                Log.d("minha", "[MrcRealizadasAdapter] > getView :: FALHA AO TENTAR CONEXÃO COM A IMPRESSORA!");
                            }
                        } else {
                            Toast.makeText(mContext, "Excedido o limite permitido de impressões por comprovante!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                app.myPrintLog("minha",getClass().getSimpleName(),"getView",e.getMessage(),true, mContext, false,Log.ERROR);
            }

            try {
                ImageView mImgJaImpresso = convertView.findViewById(R.id.infRealizadas_img_jaimpresso);
                // This icon marks a record printed at least once.
                mImgJaImpresso.setVisibility(mrc_realizadas.getQtdImpressoes()  > 0 ? View.VISIBLE : View.GONE);
            } catch (Exception e){
                app.myPrintLog("minha", getClass().getSimpleName(), "getView > mImgJaImpresso", e.getMessage(), true, mContext, false, Log.ERROR);
            }

            try {
                ImageView mImgOnOffline = convertView.findViewById(R.id.infRealizadas_img_on_offline);
                mImgOnOffline.setImageResource(mrc_realizadas.isOnline() ? R.drawable.mr_wifi_online : R.drawable.mr_wifi_offline);
            } catch (Exception e) {
                app.myPrintLog("minha", getClass().getSimpleName(), "getView > mImgOnOffline", e.getMessage(), true, mContext, false, Log.ERROR);
            }

            try {
                ImageView mImgColVia = convertView.findViewById(R.id.infRealizadas_img_coletadoVia);
                // A null source gives the error icon, "U" gives the USB icon, and any other value
                // gives the cloud-success icon.
                if (mrc_realizadas.getColetadoVia() == null) {
                    mImgColVia.setImageResource(R.drawable.mr_cloud_error);
                } else if (!mrc_realizadas.getColetadoVia().equals("U")) {
                    mImgColVia.setImageResource(R.drawable.mr_cloud_sucess);
                } else {
                    mImgColVia.setImageResource(R.drawable.mr_usb);
                }
            } catch (Exception e) {
                app.myPrintLog("minha",getClass().getSimpleName(),"getView > mImgColVia",e.getMessage(),true, mContext, false,Log.ERROR);
            }
        }

        return convertView;
    }

    /**
     * Reverses a dash-separated date, so "YYYY-MM-DD" becomes "DD/MM/YYYY". Fewer than three parts
     * throws an index error and yields "--/--/----"; any parts after the third are dropped.
     */
    private String ajustaData(@NonNull String data){
        String dt;
        try{
            String[] dt_ajusta = data.split("-");
            dt = dt_ajusta[2]+"/"+dt_ajusta[1]+"/"+dt_ajusta[0];
        }catch (Exception e){
            app.myPrintLog("minha",getClass().getSimpleName(),"ajustaData",e.getMessage(),true,mContext, false, Log.ERROR);
            dt = "--/--/----";
        }

        return dt;
    }

    /**
     * Keeps only the hours and minutes, so "08:15:30" becomes "08:15". The literal text "null" or
     * an empty string gives "xx:xx", and so does input without a colon, through the caught index
     * error.
     */
    private String ajustaHoraMR(@NonNull String hora){
        String ahora;

        try {
            if(hora.equals("null") || hora.isEmpty()){
                ahora = "xx:xx";

            } else {

                String[] hr = hora.split(":");
                ahora = hr[0] +":"+hr[1];
            }
            return ahora;

        }catch (Exception e) {
            app.myPrintLog("minha",getClass().getSimpleName(),"ajustaHoraMR",e.getMessage(),true,mContext, false, Log.ERROR);
            return "xx:xx";
        }
    }

    @Override
    public int getCount() {
        // The count comes from the supplied list, matching what getView indexes into.
        return mApontamentos.size();
    }
}
