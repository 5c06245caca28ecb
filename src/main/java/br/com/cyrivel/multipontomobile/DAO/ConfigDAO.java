/*
 * Reads and writes the CONFIG table, which the code treats as a single row, and records the dates
 * of the last actions in shared preferences. toInsert, getDatabaseData and getNextNsr use a
 * database handle the caller passes in and leave it open. getLocalConfigurations and updateField
 * open their own handle through the inherited getReadableDatabase/getWritableDatabase and close it
 * when their try-with-resources ends. toInsert keeps one row by updating every existing row, and
 * it inserts only when the table is empty. Most methods log errors through app.myPrintLog and
 * return null, -1 or nothing, so their callers never see the exception.
 */
package br.com.cyrivel.multipontomobile.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatSpinner;

import br.com.cyrivel.multipontomobile.Enums.LAST_ACTION;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.R;

public class ConfigDAO extends PrincipalDAO {

    private final String TABELA = "CONFIG";
    /**
     * Kept for the log calls and for opening the shared preferences in setLastAction.
     */
    private final Context mContext;

    public ConfigDAO(Context context) {
        super(context);
        mContext = context;
    }

    /*###############  MÉTODOS PRIVADOS  ###############*/
    private ContentValues getDataOfConfig(Config configToInsert){
        // Only the synchronized columns are put here. DATA_ULT_SINC and the CNF_ local settings
        // are left out, so the update in toInsert never overwrites them. Text fields go through
        // the inherited getString, and integer fields are stored as they are.
        ContentValues dataOfConfig = new ContentValues();

        dataOfConfig.put("PRX_NSR", getString(configToInsert.getPrx_nsr()));
        dataOfConfig.put("LIMITE_PEDESTRES", getString(configToInsert.getLimite_pedestres()));
        dataOfConfig.put("TIPO_SEGURANCA", getString(configToInsert.getTipo_seguranca()));
        dataOfConfig.put("LIMITE_MARCACOES_DIARIAS", configToInsert.getLimite_marcacoes_diarias());
        dataOfConfig.put("REPP", getString(configToInsert.getRepp()));
        dataOfConfig.put("REPP_DATAHORA", getString(configToInsert.getRepp_datahora()));
        dataOfConfig.put("TIPO_BLOQ_AFASTAMENTO", configToInsert.getTipo_bloq_afastamento());
        dataOfConfig.put("TIPO_BLOQ_MARCACOES", configToInsert.getTipo_bloq_marcacoes());
        dataOfConfig.put("TIPO_BLOQ_HORARIO_INVALIDO", configToInsert.getTipo_bloq_horario_invalido());

        return dataOfConfig;
    }

    /**
     * Returns true when the table has at least one row. If the query fails it logs the error and
     * returns false, which sends toInsert down the insert path.
     */
    private boolean yetExists(SQLiteDatabase db){
        Cursor c = null;
        boolean preenchido = false;

        try {
            String query = "SELECT * FROM " + TABELA;

            c = db.rawQuery(query, null);

            preenchido = c.getCount() > 0 ? true : false;

            // The cursor is closed here on success. The finally block closes it only when an
            // exception skipped this line.
            c.close();

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "yetExists", e.getMessage(), true, mContext, false, Log.ERROR);
            preenchido = false;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return preenchido;
    }

    /*############  MÉTODOS DE MANIPULAÇÃO  ############*/
    public void toInsert(Config configToInsert, SQLiteDatabase db) {
        try {
            ContentValues dataOfConfig = getDataOfConfig(configToInsert);

            if(yetExists(db)){
                // A null where-clause updates every row. The result is the number of rows changed,
                // so 0 means nothing was written.
                int result = db.updateWithOnConflict(TABELA, dataOfConfig, null, null, SQLiteDatabase.CONFLICT_NONE);

                if (result == 0)
                    Log.d("minha", "[ConfigDAO] > toInsert :: FALHA AO ATUALIZAR!");

            } else {
                // insertOrThrow throws on SQL or constraint errors, and the catch below logs them.
                long result = db.insertOrThrow(TABELA, null, dataOfConfig);

                if (result == -1)
                    Log.d("minha", "[ConfigDAO] > toInsert :: FALHA AO INSERIR!");
            }

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "toInsert", e.getMessage(), true, mContext, false, Log.ERROR);
        }
    }

    /**
     * Always returns a new Config when the query succeeds. An empty table gives a Config with its
     * default values. With several rows, each row overwrites the same object, so the last row
     * wins. A failing column inside a row is logged, and the fields set before it in that row are
     * kept. There is no outer catch, so an error from rawQuery reaches the caller after the
     * finally block closes the cursor.
     */
    public Config getDatabaseData(SQLiteDatabase db) {
        Config configReturn = null;
        Cursor c = null;

        try {
            configReturn = new Config();

            String sql = "SELECT * FROM " + TABELA;

            c = db.rawQuery(sql, null);

            while (c.moveToNext()) {
                try {
                    configReturn.setData_ult_sinc(c.getString(c.getColumnIndexOrThrow("DATA_ULT_SINC")));
                    configReturn.setPrx_nsr(c.getString(c.getColumnIndexOrThrow("PRX_NSR")));
                    configReturn.setLimite_pedestres(c.getString(c.getColumnIndexOrThrow("LIMITE_PEDESTRES")));
                    configReturn.setTipo_seguranca(c.getString(c.getColumnIndexOrThrow("TIPO_SEGURANCA")));
                    configReturn.setLimite_marcacoes_diarias(c.getInt(c.getColumnIndexOrThrow("LIMITE_MARCACOES_DIARIAS")));
                    configReturn.setRepp(c.getString(c.getColumnIndexOrThrow("REPP")));
                    configReturn.setRepp_datahora(c.getString(c.getColumnIndexOrThrow("REPP_DATAHORA")));
                    configReturn.setTipo_bloq_afastamento(c.getInt(c.getColumnIndexOrThrow("TIPO_BLOQ_AFASTAMENTO")));
                    configReturn.setTipo_bloq_marcacoes(c.getInt(c.getColumnIndexOrThrow("TIPO_BLOQ_MARCACOES")));
                    configReturn.setTipo_bloq_horario_invalido(c.getInt(c.getColumnIndexOrThrow("TIPO_BLOQ_HORARIO_INVALIDO")));

                } catch (Exception e) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "getDatabaseData", e.getMessage(), true, mContext, false, Log.ERROR);
                }
            }

            c.close();

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return configReturn;
    }

    /**
     * Reads PRX_NSR from the first row only. It returns -1 when there is no row, when the stored
     * value is 0, or on any error. Example: stored 15 returns 15, and stored 0 returns -1.
     */
    int getNextNsr(SQLiteDatabase db){
        int nsr = -1;
        Cursor c = null;

        try {

            String sql = "SELECT PRX_NSR FROM " + TABELA;

            c = db.rawQuery(sql, null);

            if (c.moveToNext()) {
                nsr = c.getInt(c.getColumnIndexOrThrow("PRX_NSR"));
                c.close();
            } else{
                c.close();
                return nsr;
            }

            return nsr != 0 ? nsr : -1;

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "getNextNsr", e.getMessage(), true, mContext, false, Log.ERROR);
            return -1;

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Stores today's date from the inherited getDateOfToday under a key chosen by the action, in
     * the private file sp_multipontomobile. commit writes synchronously before the method returns.
     */
    public void setLastAction(LAST_ACTION lastAction) {
        try {
            SharedPreferences.Editor sp = mContext.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE).edit();

            switch (lastAction) {
                case AUTOMATIC_SYNC:
                    sp.putString("SINCRONIZACAO_AUTOMATICA", getDateOfToday());
                    break;

                case MANUAL_UPDATE:
                    sp.putString("ATUALIZACAO_MANUAL", getDateOfToday());
                    break;

                case MANUAL_COLLECT:
                    sp.putString("COLETA_MANUAL", getDateOfToday());
                    break;

                case ACTIVE_SINCE:
                    sp.putString("ATIVO_DESDE", getDateOfToday());
                    break;
            }

            // commit also runs when the enum value matched no case, in which case the preferences
            // stay unchanged.
            sp.commit();

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "setLastAction", e.getMessage(), true, mContext, false, Log.ERROR);
        }
    }

    /**
     * Returns null when the table is empty or the query fails. A new Config is built for each row,
     * so the last row wins. Flags are stored as text, and only the exact value "S" reads as true,
     * so "N", "s" or anything else reads as false. If reading a row throws, the partly filled
     * Config from that row is still returned.
     */
    public Config getLocalConfigurations(){
        Cursor c = null;
        Config config = null;
        final String sql = "SELECT CNF_SONS, CNF_TEC_CAMERA, CNF_ENERGIA, CNF_EXGSENHA, CNF_PERATIVO," +
                            " CNF_HORCAMATIVA, CNF_CAMERAINI, CNF_CAMERAFIM, CNF_EXGTOQUE, CNF_IEMARCACOES," +
                            " CNF_AREA_FACIAL, CNF_EXBTELA_MARCACOES, CNF_HAB_IMPRESSORA, CNF_LIM_IMPRESSOES," +
                            " CNF_NIVEL_SEGURANCA, CNF_LAYOUT, CNF_EXIGIR_DATAFUSO_AUTOMATICOS FROM " + TABELA;

        // The try-with-resources closes this handle after the cursor, so the returned Config holds
        // no database resources.
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            c = db.rawQuery(sql, null);

            while (c.moveToNext()) {
                config = new Config();

                config.setCnf_sons(c.getString(c.getColumnIndexOrThrow("CNF_SONS")).equals("S"));
                config.setCnf_tec_camera(c.getString(c.getColumnIndexOrThrow("CNF_TEC_CAMERA")).equals("S"));
                config.setCnf_energia(c.getString(c.getColumnIndexOrThrow("CNF_ENERGIA")).equals("S"));
                config.setCnf_perAtivo(c.getString(c.getColumnIndexOrThrow("CNF_PERATIVO")).equals("S"));
                config.setCnf_horCamAtiva(c.getString(c.getColumnIndexOrThrow("CNF_HORCAMATIVA")).equals("S"));
                config.setCnf_cameraIni(c.getString(c.getColumnIndexOrThrow("CNF_CAMERAINI")));
                config.setCnf_cameraFim(c.getString(c.getColumnIndexOrThrow("CNF_CAMERAFIM")));
                config.setCnf_exgSenha(c.getString(c.getColumnIndexOrThrow("CNF_EXGSENHA")).equals("S"));
                config.setCnf_exgToque(c.getString(c.getColumnIndexOrThrow("CNF_EXGTOQUE")).equals("S"));
                config.setCnf_iemarcacoes(c.getInt(c.getColumnIndexOrThrow("CNF_IEMARCACOES")));
                config.setCnf_telaMarcacoes(c.getString(c.getColumnIndexOrThrow("CNF_EXBTELA_MARCACOES")).equals("S"));
                config.setCnf_habImpressora(c.getString(c.getColumnIndexOrThrow("CNF_HAB_IMPRESSORA")).equals("S"));
                config.setCnf_limImpressoes(c.getInt(c.getColumnIndexOrThrow("CNF_LIM_IMPRESSOES")));
                config.setCnf_nivelSeguranca(c.getInt(c.getColumnIndexOrThrow("CNF_NIVEL_SEGURANCA")));
                config.setCnf_layout(c.getInt(c.getColumnIndexOrThrow("CNF_LAYOUT")));
                config.setCnf_exigir_data_fuso_automaticos(c.getString(c.getColumnIndexOrThrow("CNF_EXIGIR_DATAFUSO_AUTOMATICOS")).equals("S"));
            }

            c.close();

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "getLocalConfigurations", e.getMessage(), true, mContext, false, Log.ERROR);

        } finally {
            if (c != null && !c.isClosed()){
                c.close();
            }
        }

        return config;
    }

    /**
     * Maps the changed widget, by its type and view id, to one CONFIG column. It builds the new
     * value as SQL literal text and runs a single UPDATE on every row. Switches give a flag,
     * EditTexts and spinners use number, and time pickers use text. Parameters that don't fit the
     * widget type are ignored.
     */
    public void updateField(View view, boolean checked, int number, String text){
        app.myPrintLog("minha", this.getClass().getSimpleName(), "updateField...", null, true, mContext, false, Log.DEBUG);
        String field = null, value = null;

        // Opens its own writable handle, which is closed after the statement runs.
        try (SQLiteDatabase db = getWritableDatabase()) {

            if (view instanceof Switch) {

                switch (view.getId()) {
                    case R.id.frgConf_swt_sons:
                        field = "CNF_SONS";
                        break;
                    case R.id.frgConf_swt_tecCamera:
                        field = "CNF_TEC_CAMERA";
                        break;
                    case R.id.frgConf_swt_energia:
                        field = "CNF_ENERGIA";
                        break;
                    case R.id.frgConf_swt_perAtivo:
                        field = "CNF_PERATIVO";
                        break;
                    case R.id.frgConf_swt_horFuncionamento:
                        field = "CNF_HORCAMATIVA";
                        break;
                    case R.id.frgConf_swt_exgSenha:
                        field = "CNF_EXGSENHA";
                        break;
                    case R.id.frgConf_swt_exgToque:
                        field = "CNF_EXGTOQUE";
                        break;
                    case R.id.frgConf_swt_telaMarcacoes:
                        field = "CNF_EXBTELA_MARCACOES";
                        break;
                    case R.id.frgConf_swt_habImpressora:
                        field = "CNF_HAB_IMPRESSORA";
                        break;
                    case R.id.frgConf_swt_configAvancadas_exigir_datafuso_automaticos:
                        field = "CNF_EXIGIR_DATAFUSO_AUTOMATICOS";
                        break;
                }

                // The quotes are part of the value because it is pasted straight into the SQL
                // text. Example: checked true gives CNF_SONS = 'S'.
                value = checked ? "'" + "S" + "'" : "'" + "N" + "'";

            } else if (view instanceof EditText) {

                switch (view.getId()) {
                    case R.id.frgConf_edt_limImpressao:
                        field = "CNF_LIM_IMPRESSOES";
                        value = String.valueOf(number);
                        break;
                    case R.id.frgConf_edt_contIEMarcacoes:
                        field = "CNF_IEMARCACOES";
                        value = String.valueOf(number);
                        break;
                }

            } else if (view instanceof TimePicker) {

                switch (view.getId()) {
                    case R.id.frgConf_tmp_ini:
                        field = "CNF_CAMERAINI";
                        break;
                    case R.id.frgConf_tmp_fim:
                        field = "CNF_CAMERAFIM";
                        break;
                }

                // Example: text "08:30" from frgConf_tmp_ini gives CNF_CAMERAINI = '08:30'. A null
                // text is concatenated as the word null, so the column is set to SQL NULL.
                value = text != null ? "'" + text + "'" : null;

            } else if (view instanceof AppCompatSpinner) {

                switch (view.getId()){

                    case R.id.frgConf_spn_layout:
                        field = "CNF_LAYOUT";
                        value = String.valueOf(number);
                        break;

                    case R.id.frgConf_spn_nivelSeguranca:
                        field = "CNF_NIVEL_SEGURANCA";
                        value = String.valueOf(number);
                        break;
                }
            }

            // There is no WHERE clause, so every row changes, which matches the single-row use of
            // the table.
            String sql = "UPDATE CONFIG SET " + field + " = " + value;

            app.myPrintLog("minha", this.getClass().getSimpleName(), "updateField", sql, true, mContext, false, Log.DEBUG);

            db.execSQL(sql);

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "updateField", e.getMessage(), true, mContext, false, Log.ERROR);
        }
    }
}
