/*
 * Reads and writes mark records in the APONTAMENTO table of the local SQLite database, inherited
 * through PrincipalDAO. A new mark goes in through toInsert. The sync flow then runs with a
 * database handle the caller owns: getMarksNotSync picks rows whose DATA_SINC is still null, and
 * updateDateSyncOfMarck stamps each one and may assign its NSR. upateDateSyncOfConfig records the
 * sync in CONFIG and may store the next NSR from getNextNsr. The screen-level queries open and
 * close their own handle, either through app.closeDatabase or try-with-resources, and they check
 * the daily limit, the minimum gap between marks, counts, ranges and the last mark.
 */
package br.com.cyrivel.multipontomobile.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrivel.multipontomobile.Model.Apontamento;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ApontamentoDAO extends PrincipalDAO{

    /**
     * Table name reused by most queries; a few queries spell APONTAMENTO directly, so renaming the
     * table means changing both.
     */
    private final String TABELA = "APONTAMENTO";
    /**
     * Kept so that logging, ConfigDAO construction and app.closeDatabase can use the same context
     * after construction.
     */
    private final Context mContext;

    public ApontamentoDAO(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Maps every persisted column except ID and QTD_IMPRESSOES, so on insert those two keep
     * whatever value the table gives them.
     */
    private ContentValues getDataOfMarck(Apontamento apontamento) throws Exception{
        ContentValues values = new ContentValues();
        values.put("ID_APONTAMENTO", apontamento.getIdApontamento());
        values.put("COD_PEDESTRE", apontamento.getCodPedestre());
        values.put("CPF", apontamento.getCpf());
        values.put("DATA_PONTO", apontamento.getDataPonto());
        values.put("HORA_PONTO", apontamento.getHoraPonto());
        values.put("UTC", apontamento.getUtc());
        values.put("DATA_SINC", apontamento.getDataSinc());
        values.put("CODHASH", apontamento.getCodHash());
        values.put("IMEI", apontamento.getImei());
        values.put("CODTERMINAL", apontamento.getCodTerminal());
        // NSR is left out entirely when null, rather than stored as null, so the column's own
        // default applies on insert.
        if (apontamento.getNsr() != null) {
            values.put("NSR", apontamento.getNsr());
        }

        values.put("MOTIVO", apontamento.getMotivo());
        values.put("COLETADO_VIA", apontamento.getColetadoVia());
        // The boolean is stored as the text S or N; getDatabaseData reads any value other than N,
        // ignoring case, back as online.
        values.put("ONLINE", apontamento.isOnline() ? "S" : "N");

        return values;
    }

    /**
     * insertOrThrow raises an SQLException on constraint failures instead of returning -1, so the
     * caller sees a failed insert. The writable handle is not closed here.
     */
    public void toInsert(Apontamento apontamento) throws Exception{

        ContentValues values = getDataOfMarck(apontamento);
        this.getWritableDatabase().insertOrThrow(TABELA, null, values);

    }

    /**
     * Expects both dates as dd/MM/yyyy and rewrites them as yyyy-MM-dd so they compare as text
     * against DATA_PONTO. An input without two slashes throws ArrayIndexOutOfBoundsException,
     * which is not caught; the finally block still releases the cursor and database.
     */
    public ArrayList<Apontamento> getDatabaseData(String pDateStart, String pDateEnd){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{

            db = this.getReadableDatabase();
            String[] partesInicio = pDateStart.split("/");
            String finalDateStart = partesInicio[2]+"-"+partesInicio[1]+"-"+partesInicio[0];

            String[] partesFim = pDateEnd.split("/");
            String finalDateEnd = partesFim[2]+"-"+partesFim[1]+"-"+partesFim[0];


            // BETWEEN includes both end dates. The rows are sorted by ID first, so the date and
            // time only order rows that share an ID.
            cursor = db.rawQuery("SELECT * FROM APONTAMENTO WHERE DATA_PONTO BETWEEN ? AND ? ORDER BY ID DESC, DATA_PONTO DESC, HORA_PONTO DESC", new String[]{finalDateStart, finalDateEnd});

            ArrayList<Apontamento> marcks = new ArrayList<Apontamento>();

            while (cursor.moveToNext()) {
                Apontamento a = new Apontamento();
                a.setIdApontamento(cursor.getString(cursor.getColumnIndexOrThrow("ID_APONTAMENTO")));
                a.setCodPedestre(cursor.getString(cursor.getColumnIndexOrThrow("COD_PEDESTRE")));
                a.setCodTerminal(cursor.getString(cursor.getColumnIndexOrThrow("CODTERMINAL")));
                a.setCpf(cursor.getString(cursor.getColumnIndexOrThrow("CPF")));
                a.setDataPonto(cursor.getString(cursor.getColumnIndexOrThrow("DATA_PONTO")));
                a.setHoraPonto(cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO")));
                a.setUtc(cursor.getString(cursor.getColumnIndexOrThrow("UTC")));
                a.setCodHash(cursor.getString(cursor.getColumnIndexOrThrow("CODHASH")));
                a.setDataSinc(cursor.getString(cursor.getColumnIndexOrThrow("DATA_SINC")));
                a.setMotivo(cursor.getString(cursor.getColumnIndexOrThrow("MOTIVO")));
                a.setNsr(cursor.getString(cursor.getColumnIndexOrThrow("NSR")));
                a.setColetadoVia(cursor.getString(cursor.getColumnIndexOrThrow("COLETADO_VIA")));
                a.setQtdImpressoes(cursor.getInt(cursor.getColumnIndexOrThrow("QTD_IMPRESSOES")));
                a.setOnline( !cursor.getString(cursor.getColumnIndexOrThrow("ONLINE")).equalsIgnoreCase("N") );

                marcks.add(a);
            }
            // Closing here and again in finally is harmless, because the finally block checks
            // isClosed first.
            cursor.close();

            return marcks;
        }finally{
            if(cursor != null && !cursor.isClosed()) cursor.close();
            app.closeDatabase(mContext, db, "ApontamentoDAO getDatabaseData");
        }
    }

    // pQtd <= 0 returns all pending marks
    public ArrayList<Apontamento> getMarksNotSync(SQLiteDatabase db, int nsrStartSync, int pQtd, String typeSyncNsr){
        Cursor cursor = null;
        try{

            ArrayList<Apontamento> marcks = new ArrayList<Apontamento>();
            String sql = "SELECT * FROM "+TABELA+" WHERE DATA_SINC IS NULL AND ID > "+nsrStartSync+" ORDER BY ID "+typeSyncNsr;
            sql += (pQtd > 0) ? " LIMIT "+pQtd : "";

            try {
                cursor = db.rawQuery(sql,null);

                while (cursor.moveToNext()) {
                    Apontamento a = new Apontamento();
                    a.setId(cursor.getString(cursor.getColumnIndexOrThrow("ID")));
                    a.setIdApontamento(cursor.getString(cursor.getColumnIndexOrThrow("ID_APONTAMENTO")));
                    a.setCodPedestre(cursor.getString(cursor.getColumnIndexOrThrow("COD_PEDESTRE")));
                    a.setCpf(cursor.getString(cursor.getColumnIndexOrThrow("CPF")));
                    a.setDataPonto(cursor.getString(cursor.getColumnIndexOrThrow("DATA_PONTO")));
                    a.setHoraPonto(cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO")));
                    a.setUtc(cursor.getString(cursor.getColumnIndexOrThrow("UTC")));
                    a.setCodHash(cursor.getString(cursor.getColumnIndexOrThrow("CODHASH")));
                    a.setImei(cursor.getString(cursor.getColumnIndexOrThrow("IMEI")));
                    a.setCodTerminal(cursor.getString(cursor.getColumnIndexOrThrow("CODTERMINAL")));
                    // A mark that has no NSR yet is reported with the nine-zero placeholder, so
                    // callers always receive a non-null NSR string.
                    a.setNsr(cursor.getString(cursor.getColumnIndexOrThrow("NSR")) == null ? "000000000" : cursor.getString(cursor.getColumnIndexOrThrow("NSR")));

                    marcks.add(a);
                }
                cursor.close();
            }catch (Exception e){
                app.myPrintLog("minha", getClass().getSimpleName(), "getMarksNotSync", e.getMessage(), true, mContext, false, Log.ERROR);
            }
            return marcks;
        }finally{
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }

    }

    /**
     * pNsr carries the new NSR. When it is null or empty, only DATA_SINC and MOTIVO change
     * and the stored NSR stays as it is. The handle belongs to the caller.
     */
    public void updateDateSyncOfMarck(String pNsr, String pIdApontamento, SQLiteDatabase db, String motivo){
        try{

            SimpleDateFormat sdfdata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date hoje = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(hoje);
            // The sync stamp is the device's current local time, formatted yyyy-MM-dd HH:mm:ss.
            String dataSinc = sdfdata.format(cal.getTime());

            boolean temNsr = pNsr != null && !pNsr.isEmpty();
            // A motive longer than 255 characters is shortened before it is stored; null passes
            // through and clears MOTIVO.
            String motivoFinal = motivo != null && motivo.length() > 255 ? motivo.substring(0, 255) : motivo;
            String sql = "UPDATE APONTAMENTO SET DATA_SINC = ?, MOTIVO = ?"+
                    (temNsr ? ", NSR = ?" : "")+
                    " WHERE ID_APONTAMENTO = ?";
            // The NSR is trimmed and parsed as a Long. A non-numeric value throws
            // NumberFormatException before execSQL runs, so the catch logs it and nothing is
            // updated.
            Object[] args = temNsr
                    ? new Object[]{dataSinc, motivoFinal, Long.valueOf(pNsr.trim()), pIdApontamento}
                    : new Object[]{dataSinc, motivoFinal, pIdApontamento};
            db.execSQL(sql, args);
            app.myPrintLog("minha", getClass().getSimpleName(), "updateDateSyncOfMarck", "'"+pIdApontamento+"'", true, mContext, false, Log.DEBUG);

            // Runs only after the update succeeds. It marks the record as collected via S, but
            // only when COLETADO_VIA was still empty.
            updateCollectedVia(db, pIdApontamento, "S");

        }catch (Exception e){
            app.myPrintLog("minha", getClass().getSimpleName(), "updateDateSyncOfMarck", e.getMessage(), true, mContext, false, Log.ERROR);
        }

    }

    /**
     * Writes the last-sync time to every CONFIG row. With pSomenteDataSinc false it also stores
     * PRX_NSR computed from the marks, which can be -1 when getNextNsr fails. Any SQL error
     * propagates to the caller.
     */
    public void upateDateSyncOfConfig(boolean pSomenteDataSinc, SQLiteDatabase db) throws Exception{
        SimpleDateFormat sdfdata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date hoje = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(hoje);

        int numberHours = -1;
        // The stored time is one hour before now; a sync at 14:20:05 is recorded as 13:20:05.
        cal.add(Calendar.HOUR,numberHours);

        String dataSinc = sdfdata.format(cal.getTime());
        app.myPrintLog("minha", getClass().getSimpleName(), "upateDateSyncOfConfig", dataSinc, true, mContext, false, Log.DEBUG);

        if( pSomenteDataSinc ){
            db.execSQL("UPDATE CONFIG SET DATA_ULT_SINC = ?", new String[]{dataSinc});
        }else{
            db.execSQL("UPDATE CONFIG SET DATA_ULT_SINC = ?, PRX_NSR = ?", new String[]{dataSinc,String.valueOf(getNextNsr(db))});
        }
    }

    // Tipo 0: diario | Tipo 1: mensal
    public int quantityMarcksToday(int pTipo){
        Cursor cursor = null;
        int res = 0;
        try (SQLiteDatabase db = getReadableDatabase()) {

            Date hoje = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(hoje);
            Date dataAtual = cal.getTime();
            String sql = "";

            // Any pTipo other than 0 is treated as monthly.
            if( pTipo == 0 ) { // diario
                SimpleDateFormat sdfdata = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                String dataHoje = sdfdata.format(dataAtual);

                sql = "SELECT COUNT(ID) as QTD FROM APONTAMENTO WHERE DATA_PONTO = '"+dataHoje+"'";
            }else{ // mensal

                SimpleDateFormat sdfdata = new SimpleDateFormat("yyyy-MM", Locale.getDefault());

                String dataHoje = sdfdata.format(dataAtual);

                // strftime reduces each DATA_PONTO to year-month, so this only matches rows stored
                // in yyyy-MM-dd form.
                sql = "SELECT COUNT(ID) as QTD FROM APONTAMENTO WHERE strftime('%Y-%m', DATA_PONTO) = '"+dataHoje+"'";
            }

            cursor = db.rawQuery(sql,null);
            // COUNT always yields one row, so reading after a single moveToNext is valid even when
            // no marks exist.
            cursor.moveToNext();
            res = cursor.getInt(cursor.getColumnIndexOrThrow("QTD"));

            cursor.close();
        }catch (Exception e){
            app.myPrintLog("minha", getClass().getSimpleName(), "quantityMarcksToday", e.getMessage(), true, mContext, false, Log.ERROR);
        }finally {
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }
        return res;
    }


    /**
     * Returns true when pCodUser has no mark today, or when enough time has passed since their
     * latest mark today. Any exception is logged and also returns true, so a failed check never
     * blocks a new mark.
     */
    public boolean validateMinimunTimeBetweenMarcks(String pCodUser, String pHoraAtual){

        Cursor cursor = null;
        try (SQLiteDatabase db = getReadableDatabase()) {
            // Sorting HORA_PONTO as text gives the latest time only because values are zero-padded
            // HH:mm:ss.
            String sql = "SELECT HORA_PONTO FROM "+TABELA+" WHERE DATA_PONTO = ? AND COD_PEDESTRE = ? ORDER BY HORA_PONTO DESC LIMIT 1";

            Date dt = new Date();
            String data = formatDate(dt.getTime(),"yyyy-MM-dd");

            cursor = db.rawQuery(sql, new String[]{data, pCodUser});
            boolean pode = true;

            if (cursor.moveToNext()) {

                Cursor cursorConfig = db.rawQuery("SELECT CNF_IEMARCACOES FROM CONFIG", null);
                // Falls back to 5 minutes when CONFIG has no rows; with several rows, the value
                // from the last row read wins.
                int intervalo_minutos = 5;
                while (cursorConfig.moveToNext()) intervalo_minutos = cursorConfig.getInt(cursorConfig.getColumnIndexOrThrow("CNF_IEMARCACOES"));
                cursorConfig.close();

                String horaDb = cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO"));

                // In Joda patterns, digits are literal text, so the input must end in :00. A time
                // such as 08:30:15 fails to parse, and the catch then returns true.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:00");
                LocalTime dataAtual = formatter.parseLocalTime(pHoraAtual);
                LocalTime dataHoraBanco;
                LocalTime ultHoraBanco;

                // A configured gap of 0 moves the reference time back one minute. With a last mark
                // at 08:30:00, reference 08:29 allows 08:30 but rejects 08:29. At midnight the
                // time is moved forward instead, giving 00:01, so that it does not wrap back to
                // 23:59.
                if( intervalo_minutos == 0 ){

                    if( horaDb.equals("00:00:00") ){
                        ultHoraBanco = (formatter.parseLocalTime(horaDb)).plusMinutes(1);
                    }else{
                        ultHoraBanco = (formatter.parseLocalTime(horaDb)).minusMinutes(1);
                    }

                }else{

                    dataHoraBanco = formatter.parseLocalTime(horaDb);
                    // With a gap of 5 and a last mark at 08:30:00, the reference is 08:35. Since
                    // isAfter is strict, 08:35 is rejected and 08:36 is allowed.
                    ultHoraBanco = dataHoraBanco.plusMinutes(intervalo_minutos);

                }

                cursor.close();

                pode = dataAtual.isAfter(ultHoraBanco);
            } else {
                cursor.close();
            }

            return pode;

        }catch (Exception e){
            app.myPrintLog("minha", this.getClass().getSimpleName(), "validateMinimunTimeBetweenMarcks", e.getMessage(), true, mContext, false, Log.ERROR);

            return true;
        }finally{
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Computes the next NSR from the highest NSR stored in the marks, falling back to ConfigDAO
     * when there is none. Returns -1 on any failure. db belongs to the caller, and the ConfigDAO
     * is closed by try-with-resources.
     */
    public int getNextNsr(SQLiteDatabase db){
        Cursor cursor = null;
        try(ConfigDAO configDAO = new ConfigDAO(mContext)){

            try {

                cursor = db.rawQuery("SELECT MAX(NSR) AS NSR FROM "+TABELA, null);

                if(cursor.moveToNext()) {

                    // A null MAX, when there are no marks or no NSR values, is read here as 0,
                    // which routes the call to the configuration value.
                    int maiorNsr = cursor.getInt(cursor.getColumnIndexOrThrow("NSR"));

                    if( maiorNsr == 0 ){
                        int valueOkNsr = configDAO.getNextNsr(db);
                        if( valueOkNsr == -1){
                            return -1;
                        }else{
                            cursor.close();
                            return valueOkNsr;
                        }
                    }else{
                        cursor.close();
                        // With a stored maximum of 41, the result is 42; the zero test in this
                        // branch never matches, because zero was handled above.
                        return maiorNsr == 0 ? -1 : maiorNsr+1;
                    }

                }else {
                    int configNsr = configDAO.getNextNsr(db);
                    if( configNsr == -1 ){
                        return -1;
                    }else{
                        cursor.close();
                        return configNsr;
                    }
                }
            }catch(Exception e){
                app.myPrintLog("minha", getClass().getSimpleName(), "getNextNsr", e.getMessage(), true, mContext, false, Log.ERROR);
                return -1;
            }
        }finally {
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * tipo 1 filters by an inclusive date range converted through adjustDateToSqlite. tipo 2 keeps
     * NSR at or above nsrStart. Any other value exports all marks. The result is always in
     * chronological order. Errors are logged and give an empty or partial list rather than an
     * exception.
     */
    public ArrayList<Apontamento> executeFilterExpMarcks(SQLiteDatabase db, int tipo, String dateStart, String dateEnd, String nsrStart){
        ArrayList<Apontamento> marcks = new ArrayList<>();
        Cursor cursor = null;
        try{
            String sql = "SELECT * FROM "+TABELA;
            String[] where = null;
            if( tipo == 1 ){
                where = new String[]{ adjustDateToSqlite(dateStart), adjustDateToSqlite(dateEnd) };
                sql+=" WHERE DATA_PONTO BETWEEN ? AND ?";
            }else if( tipo == 2 ){
                where = new String[]{ nsrStart };
                sql+=" WHERE NSR >= ?";
            }

            sql = sql+" ORDER BY DATA_PONTO, HORA_PONTO";

            try {
                cursor = db.rawQuery(sql,where);

                while (cursor.moveToNext()) {
                    Apontamento a = new Apontamento();
                    a.setIdApontamento(cursor.getString(cursor.getColumnIndexOrThrow("ID_APONTAMENTO")));
                    a.setCodPedestre(cursor.getString(cursor.getColumnIndexOrThrow("COD_PEDESTRE")));
                    a.setCpf(cursor.getString(cursor.getColumnIndexOrThrow("CPF")));
                    a.setDataPonto(cursor.getString(cursor.getColumnIndexOrThrow("DATA_PONTO")));
                    a.setHoraPonto(cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO")));
                    a.setUtc(cursor.getString(cursor.getColumnIndexOrThrow("UTC")));
                    a.setCodHash(cursor.getString(cursor.getColumnIndexOrThrow("CODHASH")));
                    a.setImei(cursor.getString(cursor.getColumnIndexOrThrow("IMEI")));
                    a.setCodTerminal(cursor.getString(cursor.getColumnIndexOrThrow("CODTERMINAL")));
                    // Uses the same nine-zero placeholder as getMarksNotSync for marks without an
                    // NSR.
                    a.setNsr(cursor.getString(cursor.getColumnIndexOrThrow("NSR")) == null ? "000000000" : cursor.getString(cursor.getColumnIndexOrThrow("NSR")));
                    marcks.add(a);
                }
                cursor.close();
            }catch (Exception e){
                app.myPrintLog("minha", getClass().getSimpleName(), "executeFilterExpMarcks", e.getMessage(), true, mContext, false, Log.ERROR);
            }
            return marcks;

        }finally{
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Sets COLETADO_VIA only when it is null or empty, so the first recorded origin is never
     * overwritten. An unknown pIdApontamento changes nothing. The handle belongs to the caller. A
     * failure is logged and handed on to the caller.
     */
    public void updateCollectedVia(SQLiteDatabase db, String pIdApontamento, String pColetadoVia) throws Exception{
        Cursor cursor = null;
        try{

            cursor = db.rawQuery("SELECT COLETADO_VIA FROM "+TABELA+" WHERE ID_APONTAMENTO = ?", new String[]{pIdApontamento});
            if(cursor.moveToNext()) {
                if( cursor.getString(cursor.getColumnIndexOrThrow("COLETADO_VIA")) == null || cursor.getString(cursor.getColumnIndexOrThrow("COLETADO_VIA")).isEmpty() ) {
                    String sql = "UPDATE "+TABELA+" SET COLETADO_VIA = ? WHERE ID_APONTAMENTO = ?";
                    db.execSQL(sql, new Object[]{pColetadoVia, pIdApontamento});
                    Log.d("minha", "[ApontamentoDAO] > updateCollectedVia :: "+sql);
                }
            }

        }catch (Exception e){
            app.myPrintLog("minha", getClass().getSimpleName(), "updateCollectedVia", e.getMessage(), true, mContext, false, Log.ERROR);
            throw e;
        }finally {
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Returns null when the table is empty or the query fails. Only the date, time, UTC and sync
     * date are filled in on the returned object.
     */
    public Apontamento getLastMarck(){

        SQLiteDatabase db = null;
        Apontamento a = null;
        Cursor cursor = null;
        try {

            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM "+TABELA+" ORDER BY DATA_PONTO DESC, HORA_PONTO DESC LIMIT 1",
                    null);

            // LIMIT 1 means this loop runs at most once; the latest mark is picked by date, then
            // time, not by ID.
            while(cursor.moveToNext()){
                a = new Apontamento();
                a.setDataPonto(cursor.getString(cursor.getColumnIndexOrThrow("DATA_PONTO")));
                a.setHoraPonto(cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO")));
                a.setUtc(cursor.getString(cursor.getColumnIndexOrThrow("UTC")));
                a.setDataSinc(cursor.getString(cursor.getColumnIndexOrThrow("DATA_SINC")));

            }
            cursor.close();
        }catch (Exception e){
            app.myPrintLog("minha", getClass().getSimpleName(), "getLastMarck", e.getMessage(), true, mContext, false, Log.ERROR);
        }finally{
            if (cursor!=null && !cursor.isClosed()) cursor.close();
            app.closeDatabase(mContext, db, "ApontamentoDAO getLastMarck");
        }
        return a;
    }

    /**
     * Overwrites the stored print count rather than adding to it, so callers pass the new total.
     * The value is bound as a string and SQLite applies the column's type affinity.
     */
    public void updateQuantityPrinters(String idApontamento, int qtdPrints){
        SQLiteDatabase db = null;
        try{

            String sql = "UPDATE "+TABELA+" SET QTD_IMPRESSOES = ? WHERE ID_APONTAMENTO = ?";
            db = this.getWritableDatabase();
            db.execSQL(sql, new Object[]{String.valueOf(qtdPrints), idApontamento});
            Log.d("minha", "    [ApontamentoDAO] > updateQuantityPrinters :: "+sql);

        }catch (Exception e){
            app.myPrintLog("minha", getClass().getSimpleName(), "updateQuantityPrinters", e.getMessage(), true, mContext, false, Log.ERROR);
        }finally {
            app.closeDatabase(mContext, db, "ApontamentoDAO updateQuantityPrinters");
        }
    }


    /**
     * Compares the number of today's marks for this person against the daily limit in CONFIG. With
     * a limit of 4, a count of 3 allows another mark and a count of 4 does not. Unlike
     * validateMinimunTimeBetweenMarcks, a failure here returns false and so blocks the mark.
     */
    public boolean quantityMarcksIsOk(String cod_pedestre){
        app.myPrintLog("minha", getClass().getSimpleName(), "quantityMarcksIsOk...", "COLABORADOR="+cod_pedestre, true, mContext, false, Log.DEBUG);
        Cursor cursor = null;
        // The ConfigDAO and the database are both closed automatically. The open db is passed to
        // ConfigDAO so that both reads share one handle.
        try (ConfigDAO configDAO = new ConfigDAO(mContext); SQLiteDatabase db = this.getReadableDatabase()) {
            Date hoje = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(hoje);
            Date dataAtual = cal.getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // Today is taken from the device clock in yyyy-MM-dd form, matching how DATA_PONTO is
            // compared elsewhere in this class.
            String data = simpleDateFormat.format(dataAtual);

            cursor = db.rawQuery("SELECT COUNT(ID) as QTD FROM APONTAMENTO WHERE COD_PEDESTRE = ? AND DATA_PONTO = ?", new String[]{cod_pedestre, data});
            cursor.moveToNext();
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("QTD"));
            cursor.close();

            int limite_marcacoes_diarias = configDAO.getDatabaseData(db).getLimite_marcacoes_diarias();
            app.myPrintLog("minha", getClass().getSimpleName(), "quantityMarcksIsOk", count +" < "+limite_marcacoes_diarias, true, mContext, false, Log.DEBUG);
            return count < limite_marcacoes_diarias;

        } catch (Exception e){
            app.myPrintLog("minha", getClass().getSimpleName(), "quantityMarcksIsOk", e.getMessage(), true, mContext, false, Log.ERROR);
        } finally {
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }
        return false;
    }

}
