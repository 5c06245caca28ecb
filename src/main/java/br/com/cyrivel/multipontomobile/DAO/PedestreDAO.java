/*
 * Stores rows of the SQLite table PEDESTRE and answers the per-person checks the app makes: an
 * upsert by CODIGO, lists and counts of active people, lookups by code, badge or CPF, and
 * face-template bookkeeping. "Active" means the same thing in every query here: no termination
 * date on or before today, today outside the absence interval, and HABILITADO equal to 'S'. The
 * SQL filters compare stored dates as text against today's yyyy-MM-dd string, so they only order
 * correctly when the columns hold that same layout. managerDataFace writes the FACE, UPLOAD and
 * TEMPLATE columns and then mirrors the change into the template list held by MyApplication
 * through insertTemplate or deleteTemplate; populateTemplates fills that list in bulk. Methods
 * that take a SQLiteDatabase use the caller's connection and never close it, while the others open
 * their own and close it through try-with-resources or app.closeDatabase.
 */
package br.com.cyrivel.multipontomobile.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Model.Pedestre;
import br.com.cyrivel.multipontomobile.Model.TemplateFaces;
import br.com.cyrivel.multipontomobile.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PedestreDAO extends PrincipalDAO {

    /**
     * Context used for logging, for the ConfigDAO built in getCodigosPedestresFacesChanged and for
     * app.closeDatabase; it is kept for the DAO's whole life.
     */
    private final Context mContext;
    /**
     * Table name used by most queries; yetExists and updateSenha spell PEDESTRE literally, so
     * renaming the table means changing those too.
     */
    private final String TABELA = "PEDESTRE";

    public PedestreDAO(Context context) {
        super(context);
        this.mContext = context;
    }

    // Function is used to store every colunas in the values data base
    private ContentValues getDataOfPedestre(Pedestre p) {
        // Only these ten columns are written, so when toInsert updates an existing row the FACE,
        // UPLOAD and TEMPLATE columns keep their current values and face data survives a resync of
        // personal data.
        ContentValues values = new ContentValues();
        values.put("CODIGO", p.getCodigo());
        values.put("NOME", getString(p.getNome()));
        values.put("CRACHA", getString(p.getCracha()));
        values.put("SENHA", getString(p.getSenha()));
        values.put("AFASTAMENTO_DE", getString(p.getAfastamentoDe()));
        values.put("AFASTAMENTO_ATE", getString(p.getAfastamentoAte()));
        values.put("DTRESCISAO", getString(p.getDtRescisao()));
        values.put("HABILITADO", getString(p.getHabilitado()));
        values.put("TECLADO_HABILITADO", getString(p.getTecladoHabilitado()));
        values.put("CPF", getString(p.getCpf()));
        return values;
    }

    /**
     * Upsert keyed on CODIGO using the caller's connection, which stays open. A null code is
     * logged and ignored without throwing, and insertOrThrow lets a constraint failure reach the
     * caller as an exception.
     */
    public void toInsert(Pedestre pedestre, SQLiteDatabase database) throws Exception {
        if (pedestre.getCodigo() == null) {
            app.myPrintLog("minha", getClass().getSimpleName(), "toInsert", "Não chegou código do pedestre...", true, mContext,false, Log.ERROR);
            return;
        }
        // yetExists answers false when its query fails, so a failed lookup falls through to the
        // insert path rather than the update.
        if (yetExists(pedestre.getCodigo(), database)) {
            // SQLite column names are case-insensitive, so the lowercase codigo in the WHERE
            // clause still matches the CODIGO column.
            database.updateWithOnConflict(TABELA, getDataOfPedestre(pedestre), "codigo = ?", new String[]{pedestre.getCodigo()}, SQLiteDatabase.CONFLICT_NONE);
            app.myPrintLog("minha", getClass().getSimpleName(), "toInsert", "    ATUALIZADO - " + pedestre.getCodigo() + "   ::   " + pedestre.getNome(), true, mContext,true, Log.DEBUG);
            return;
        }
        database.insertOrThrow(TABELA, null, getDataOfPedestre(pedestre));
        app.myPrintLog("minha", getClass().getSimpleName(), "toInsert", "    INSERIDO - " + pedestre.getCodigo() + "   ::   " + pedestre.getNome(), true, mContext,true, Log.DEBUG);
    }

    /**
     * True when at least one row carries the code. On a query error it logs and returns false, and
     * the finally block still closes the cursor.
     */
    private boolean yetExists(String codigo, SQLiteDatabase database) {
        Cursor cursor = null;
        boolean yetExists = false;
        try {
            String Q1 = "SELECT CODIGO FROM PEDESTRE WHERE CODIGO = ?";
            String[] WHERE_ARGS = {codigo};
            // SQL Statement to select the record
            cursor = database.rawQuery(Q1, WHERE_ARGS);
            if (cursor.getCount() > 0)
                yetExists = true;
            cursor.close();
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "yetExists", codigo + " - " + ex.getMessage(), true, mContext,false, Log.ERROR);
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return yetExists;
    }

    /**
     * Builds the active-person list ordered by NOME. typeWhere 1 keeps people with at least one
     * template, 2 keeps people with neither, and 0 or any other value adds no template filter. A
     * row that fails to map is logged and skipped, and an error in the query itself returns an
     * empty list. The try-with-resources closes the connection on every exit.
     */
    public ArrayList<Pedestre> getDatabaseData(int typeWhere) {
        ArrayList<Pedestre> vetor = new ArrayList<>();
        Cursor cursor = null;
        try (SQLiteDatabase database = this.getWritableDatabase()) {
            String query;
            // CONDIÇÃO 2: Pedestre não pode ter multiponto cadastrado, ou seja, tem template1 e template2 iguais a NULL
            // CONDIÇÃO 3: Pedestre não pode ter rescisão
            // (A data de rescisão deve ser maior que a data atual)
            // CONDIÇÃO 4: Pedestre não pode estar afastado
            // (Afastado - Com base na data de afastamento de/até, o sistema deve verificar se hoje está dentro deste intervalo.)
            // (def: data afastamento de <= hoje && data afastamento até >= hoje)
            // CONDIÇÃO 5: Se tudo isso estiver ok, então o sistema deve procurar pelo campo "Habilitado" que deve estar marcado como SIM.
            // CONDIÇÃO 6(idem 2): Tem multiponto. Ou seja, tem template1 OU/E template2 preenchido
            LocalDate hoje = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(new LocalDate().toString());
            // Example: a row whose DTRESCISAO equals today's string fails DTRESCISAO > ? and is
            // dropped, which matches wasFired reporting that person as terminated. In the absence
            // test SQL three-valued logic applies: with AFASTAMENTO_DE set to a past date and
            // AFASTAMENTO_ATE NULL, the inner AND is NULL, NOT NULL is NULL, and the row is
            // excluded.
            switch (typeWhere) {
                case 1:// TEM MULTIPONTO
                    query = "SELECT * FROM " + TABELA + " WHERE ( ( TEMPLATE1 IS NOT NULL ) OR ( TEMPLATE2 IS NOT NULL ) ) " +
                            " AND ( ( DTRESCISAO IS NULL OR (DTRESCISAO > ?) ) " +
                            "AND ( ( AFASTAMENTO_DE IS NULL AND AFASTAMENTO_ATE IS NULL ) OR NOT( AFASTAMENTO_DE <= ? AND AFASTAMENTO_ATE >= ? ) ) " +
                            " AND ( HABILITADO = 'S' ) )" +
                            "ORDER BY NOME";
                    break;
                case 2:// NÃO TEM MULTIPONTO
                    query = "SELECT * FROM " + TABELA + " WHERE ( ( TEMPLATE1 IS NULL ) AND ( TEMPLATE2 IS NULL ) ) " +
                            " AND ( ( DTRESCISAO IS NULL OR (DTRESCISAO > ?) ) " +
                            "AND ( ( AFASTAMENTO_DE IS NULL AND AFASTAMENTO_ATE IS NULL ) OR NOT( AFASTAMENTO_DE <= ? AND AFASTAMENTO_ATE >= ? ) ) " +
                            " AND ( HABILITADO = 'S' ) )" +
                            "ORDER BY NOME";
                    break;
                case 0://TODOS CONDIÇÃO 3, 4 e 5 (Sem cpf, cracha, multiponto)
                default:
                    query = "SELECT * FROM " + TABELA + " WHERE ( ( DTRESCISAO IS NULL OR (DTRESCISAO > ?) ) " +
                            "AND ( ( AFASTAMENTO_DE IS NULL AND AFASTAMENTO_ATE IS NULL ) OR NOT( AFASTAMENTO_DE <= ? AND AFASTAMENTO_ATE >= ? ) ) " +
                            " AND ( HABILITADO = 'S' ) ) ORDER BY NOME";
                    break;
            }
            // One copy of today for each placeholder, in order: the termination bound, the absence
            // start and the absence end.
            String[] params = {String.valueOf(hoje), String.valueOf(hoje), String.valueOf(hoje)};
            cursor = database.rawQuery(query, params);
            while (cursor.moveToNext()) {
                try {
                    Pedestre pedestre = new Pedestre();
                    pedestre.setCodigo(cursor.getString(cursor.getColumnIndexOrThrow("CODIGO")));
                    pedestre.setNome(cursor.getString(cursor.getColumnIndexOrThrow("NOME")));
                    pedestre.setCracha(cursor.getString(cursor.getColumnIndexOrThrow("CRACHA")));
                    pedestre.setSenha(cursor.getString(cursor.getColumnIndexOrThrow("SENHA")));
                    pedestre.setAfastamentoDe(cursor.getString(cursor.getColumnIndexOrThrow("AFASTAMENTO_DE")));
                    pedestre.setAfastamentoAte(cursor.getString(cursor.getColumnIndexOrThrow("AFASTAMENTO_ATE")));
                    pedestre.setDtRescisao(cursor.getString(cursor.getColumnIndexOrThrow("DTRESCISAO")));
                    pedestre.setHabilitado(cursor.getString(cursor.getColumnIndexOrThrow("HABILITADO")));
                    pedestre.setTecladoHabilitado(cursor.getString(cursor.getColumnIndexOrThrow("TECLADO_HABILITADO")));
                    pedestre.setCpf(cursor.getString(cursor.getColumnIndexOrThrow("CPF")));
                    vetor.add(pedestre);
                } catch (Exception e) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "getDatabaseData > while", e.getMessage(), true, mContext,false, Log.ERROR);
                }
            }
            // Closed here on the normal path; the finally block closes it when an exception leaves
            // the loop early.
            cursor.close();
            return vetor;
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getDatabaseData", ex.getMessage(), true, mContext,false, Log.ERROR);
            return new ArrayList<>();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns the CPF of the last matching row, "" when no row matches or the query fails, and
     * null when the column is NULL, because Cursor.getString returns null for NULL.
     */
    public String getCPF(String collaboratorID) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        String cpf = "";
        try {
            database = this.getReadableDatabase();
            String query = "SELECT CPF FROM " + TABELA + " WHERE CODIGO = ?";
            // String.valueOf turns a null id into the text "null", which then only matches a row
            // whose code is literally that text.
            cursor = database.rawQuery(query, new String[]{String.valueOf(collaboratorID)});
            while (cursor.moveToNext()) {
                cpf = cursor.getString(cursor.getColumnIndexOrThrow("CPF"));
            }
            cursor.close();
            return cpf;
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getCPF", ex.getMessage(), true, mContext,false, Log.ERROR);
            return "";
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Runs on both success and error, after the cursor is closed, so the connection opened
            // above is always released.
            app.closeDatabase(mContext, database, "PedestreDAO getCPF");
        }
    }

    /**
     * Builds a Pedestre with only the two absence dates set, for isAbsence to use. When several
     * rows share the code the last one wins. The method returns null when no row matches or the
     * query fails.
     */
    private Pedestre getAbsencePedestre(String collaboratorID) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        Pedestre pAux = null;
        try {
            database = this.getReadableDatabase();
            String Q1 = "SELECT AFASTAMENTO_DE, AFASTAMENTO_ATE FROM " + TABELA + " WHERE CODIGO = ?";
            String[] WHERE_ARGS = {collaboratorID};
            // SQL Statment to select the record and that's it
            cursor = database.rawQuery(Q1, WHERE_ARGS);
            while (cursor.moveToNext()) {
                pAux = new Pedestre();
                pAux.setAfastamentoDe(cursor.getString(cursor.getColumnIndexOrThrow("AFASTAMENTO_DE")));
                pAux.setAfastamentoAte(cursor.getString(cursor.getColumnIndexOrThrow("AFASTAMENTO_ATE")));
            }
            cursor.close();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getAbsencePedestre", e.getMessage(), true, mContext,false, Log.ERROR);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            app.closeDatabase(mContext, database, "PedestreDAO getAbsencePedestre");
        }
        return pAux;
    }

    /**
     * Callers that already hold the Pedestre pass it to skip the query, and a null argument
     * triggers the lookup. Both dates must be present, non-empty and not the text "null", compared
     * case-sensitively here. The interval is inclusive at both ends, so a person is absent on the
     * start and end days themselves. A parse failure is logged and treated as not absent.
     */
    public boolean isAbsence(String collaboratorID, Pedestre pedestre) {// Verificar se está afastado
        // (Afastado - Com base na data de afastamento de/até, o sistema deve verificar se hoje está dentro deste intervalo.)
        // (def: data afastamento de <= hoje && data afastamento até >= hoje)
        try {
            if (pedestre == null)
                pedestre = getAbsencePedestre(collaboratorID);
            if (pedestre != null && pedestre.getAfastamentoDe() != null && !pedestre.getAfastamentoDe().isEmpty() && !pedestre.getAfastamentoDe().equals("null") && pedestre.getAfastamentoAte() != null && !pedestre.getAfastamentoAte().isEmpty() && !pedestre.getAfastamentoAte().equals("null")) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                LocalDate dateAfastamentoDe = formatter.parseLocalDate(pedestre.getAfastamentoDe());
                LocalDate dateAfastamentoAte = formatter.parseLocalDate(pedestre.getAfastamentoAte());
                // LocalDate.toString yields yyyy-MM-dd, so parsing it back gives today's date in
                // the default time zone with the same type as the parsed bounds.
                LocalDate dateNow = formatter.parseLocalDate(new LocalDate().toString());
                return (dateNow.isAfter(dateAfastamentoDe) || dateNow.isEqual(dateAfastamentoDe)) && (dateNow.isBefore(dateAfastamentoAte) || dateNow.isEqual(dateAfastamentoAte));
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "isAbsence", ex.getMessage(), true, mContext,false, Log.ERROR);
        }
        return false;
    }

    /**
     * Both the connection and the cursor are resources of the try, so they close on return and on
     * error. The last matching row's DTRESCISAO is returned, or null when there is no row.
     */
    private Pedestre getFiredDatePedestre(String collaboratorID) {
        try (SQLiteDatabase database = this.getReadableDatabase();
             Cursor cursor = database.rawQuery("SELECT DTRESCISAO FROM " + TABELA + " WHERE CODIGO = ?", new String[]{collaboratorID})) {
            Pedestre pAux = null;
            while (cursor.moveToNext()) {
                pAux = new Pedestre();
                pAux.setDtRescisao(cursor.getString(cursor.getColumnIndexOrThrow("DTRESCISAO")));
            }
            cursor.close();
            return pAux;
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getFiredDatePedestre", e.getMessage(), true, mContext,false, Log.ERROR);
            return null;
        }
    }

    /**
     * Terminated from the termination date onward, inclusive. When the date is missing, empty, the
     * text "null" in any case, or unparseable, the method returns false. As with isAbsence,
     * passing a Pedestre avoids the query.
     */
    public boolean wasFired(String collaboratorID, Pedestre pedestre) {// Verificar se foi demitido
        // (Com base na data de rescisão, o sistema deve verificar se hoje é maior ou igual à data de rescisão)
        // (def: se a data de hoje for maior ou igual então FOI DEMITIDO)
        try {
            if (pedestre == null)
                pedestre = getFiredDatePedestre(collaboratorID);
            if (pedestre != null && pedestre.getDtRescisao() != null && !pedestre.getDtRescisao().isEmpty() && !pedestre.getDtRescisao().equalsIgnoreCase("null")) {
                LocalDate dateRescisao = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(pedestre.getDtRescisao());
                LocalDate dateNow = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(new LocalDate().toString());
                return dateNow.isAfter(dateRescisao) || dateNow.isEqual(dateRescisao);
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "wasFired", ex.getMessage(), true, mContext,false, Log.ERROR);
        }
        return false;
    }

    /**
     * Only the first matching row is read (if, not while), into a Pedestre holding just
     * HABILITADO. The method returns null when no row matches or on error.
     */
    private Pedestre getEnabledPedestre(String collaboratorID) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        Pedestre pAux = null;
        try {
            database = this.getReadableDatabase();
            String Q1 = "SELECT HABILITADO FROM " + TABELA + " WHERE CODIGO = ?";
            String[] WHERE_ARGS = {collaboratorID};
            // SQL Statment to select the record and that's it
            cursor = database.rawQuery(Q1, WHERE_ARGS);
            if (cursor.moveToNext()) {
                pAux = new Pedestre();
                pAux.setHabilitado(cursor.getString(cursor.getColumnIndexOrThrow("HABILITADO")));
            }
            cursor.close();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getEnabledPedestre", e.getMessage(), true, mContext,false, Log.ERROR);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            app.closeDatabase(mContext, database, "PedestreDAO getEnabledPedestre");
        }
        return pAux;
    }

    /**
     * Returns the raw HABILITADO text rather than a boolean. It returns null for a missing row, an
     * empty value, the text "null" or an error, so callers must compare the result against "S"
     * themselves, as insertTemplate does.
     */
    public String isEnabled(String collaboratorID) {// Retorna o valor do campo HABILITADO ou null se não houver
        try {
            Pedestre pAux = getEnabledPedestre(collaboratorID);
            if (pAux != null && pAux.getHabilitado() != null && !pAux.getHabilitado().isEmpty() && !pAux.getHabilitado().equalsIgnoreCase("null")) {
                // CONDIÇÃO 5: Se tudo isso estiver ok, então o sistema deve procurar pelo campo "Habilitado" que deve estar marcado como SIM.
                app.myPrintLog("minha", getClass().getSimpleName(), "isEnabled COLABORADOR=" + collaboratorID, "'" + pAux.getHabilitado() + "'", true, this.mContext, false, Log.DEBUG);
                return pAux.getHabilitado();
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "isEnabled", ex.getMessage(), true, mContext,false, Log.ERROR);
        }
        return null;
    }

    /**
     * Collects faces edited locally after the last sync that are still flagged FACE*_UPLOAD = 'N',
     * using the caller's connection. Each face gives its own entry holding only the code, that
     * face's template and FACE_PARA_ATUALIZAR set to "1" or "2". A person with both faces changed
     * therefore appears twice.
     */
    public ArrayList<Pedestre> getCodigosPedestresFacesChanged(SQLiteDatabase database) {

        Cursor cursor = null;
        // The ConfigDAO is a resource of the try, so it is closed when this method returns.
        try (ConfigDAO configDAO = new ConfigDAO(mContext)) {
            ArrayList<Pedestre> pedestresAux = new ArrayList<>();
            String dataUltSincStr = configDAO.getDatabaseData(database).getData_ult_sinc();
            app.myPrintLog("minha", getClass().getSimpleName(), "getCodigosPedestresFacesChanged", "dataUltSincStr = " + dataUltSincStr, true, mContext, false, Log.DEBUG);

            // FACES MODIFICADAS NECESSITANDO DE ATUALIZAÇÃO
            cursor = database.rawQuery("SELECT CODIGO, TEMPLATE1 FROM " + TABELA + " WHERE ( FACE1 > ? AND FACE1_UPLOAD = 'N')", new String[]{String.valueOf(dataUltSincStr)});
            while (cursor.moveToNext()) {
                try {
                    Pedestre pedestre = new Pedestre();
                    pedestre.setCodigo(cursor.getString(cursor.getColumnIndexOrThrow("CODIGO")));
                    pedestre.setTemplate1(cursor.getString(cursor.getColumnIndexOrThrow("TEMPLATE1")));
                    pedestre.setFACE_PARA_ATUALIZAR("1");
                    pedestresAux.add(pedestre);
                } catch (Exception e) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "getCodigosPedestresFacesChanged > while", e.getMessage(), true, mContext,false, Log.ERROR);
                }
            }
            // The first cursor is closed before the variable is reused; the finally block only
            // sees the second one.
            cursor.close();

            cursor = database.rawQuery("SELECT CODIGO, TEMPLATE2 FROM " + TABELA + " WHERE (FACE2 > ? AND FACE2_UPLOAD = 'N')", new String[]{String.valueOf(dataUltSincStr)});
            while (cursor.moveToNext()) {
                try {
                    Pedestre pedestre = new Pedestre();
                    pedestre.setCodigo(cursor.getString(cursor.getColumnIndexOrThrow("CODIGO")));
                    pedestre.setTemplate2(cursor.getString(cursor.getColumnIndexOrThrow("TEMPLATE2")));
                    pedestre.setFACE_PARA_ATUALIZAR("2");
                    pedestresAux.add(pedestre);
                } catch (Exception e) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "getCodigosPedestresFacesChanged > while", e.getMessage(), true, mContext,false, Log.ERROR);
                }
            }
            cursor.close();
            return pedestresAux;
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getCodigosPedestresFacesChanged", e.getMessage(), true, mContext,false, Log.ERROR);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return new ArrayList<>();
    }

    /**
     * numFace "1" selects FACE1/TEMPLATE1 and any other value selects FACE2/TEMPLATE2. Every call
     * stamps the FACE column with the current local time and FACE_UPLOAD with UPLOAD. Null bytes
     * clear the template and remove it from memory, and non-empty bytes store it and add it to
     * memory. An empty array touches neither the template column nor memory. Example: numFace "2"
     * with bytes gives UPDATE PEDESTRE SET FACE2 = ?, FACE2_UPLOAD = ?, TEMPLATE2 = ? WHERE CODIGO
     * = ? with four arguments.
     */
    public void managerDataFace(String numFace, String cod, byte[] templateBytes, String UPLOAD, SQLiteDatabase database, String origin) {
        app.myPrintLog("minha", getClass().getSimpleName(), "managerDataFace [" + origin + "]", null, true, mContext,false, Log.DEBUG);
        try {
            String FACE = numFace.equals("1") ? "FACE1" : "FACE2";
            String FACE_UPLOAD = FACE.concat("_UPLOAD");
            String TEMPLATE = FACE.equalsIgnoreCase("FACE1") ? "TEMPLATE1" : "TEMPLATE2";
            // The yyyy-MM-dd HH:mm:ss layout, with fields ordered from largest to smallest, lets
            // later text comparisons of FACE columns follow time order.
            String dateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            // QUERY DO TEMPLATE
            //QUERY = (DELETE TEMPLATE)    ===>    NULL
            //QUERY = (INSERT/UPDATE TEMPLATE)    ===>    template convertido em texto
            String queryTemplate = "";
            String templateValue = null;
            boolean queryTemplateIsToInsertOrUpdate = false;
            boolean queryTemplateIsToDelete = false;
            if (templateBytes == null) {
                queryTemplate = ", " + TEMPLATE + " = NULL";
                queryTemplateIsToDelete = true;
            } else if (templateBytes.length > 0) {
                queryTemplateIsToInsertOrUpdate = true;
                queryTemplate = ", " + TEMPLATE + " = ?";
                templateValue = convertArrayBytesToString(templateBytes);
            }

            // ao excluir a face, atualiza data também
            String Q1 = "UPDATE " + TABELA + " SET " + FACE + " = ?, " + FACE_UPLOAD + " = ?" + queryTemplate + " WHERE CODIGO = ?";
            // The order must match the placeholders: timestamp, upload flag, template only when
            // present, then code. Removing the template entry shifts the code into the third
            // place, which is why there are two arrays.
            Object[] bindArgs = queryTemplateIsToInsertOrUpdate
                    ? new Object[]{dateNow, String.valueOf(UPLOAD), String.valueOf(templateValue), String.valueOf(cod)}
                    : new Object[]{dateNow, String.valueOf(UPLOAD), String.valueOf(cod)};
            // Runs on the caller's connection and does not close it. An exception here skips the
            // memory update below and is only logged by the outer catch.
            database.execSQL(Q1, bindArgs);

            app.myPrintLog("minha", getClass().getSimpleName(), "managerDataFace [" + origin + "]", Q1, false, mContext,false, Log.WARN);

            // DATA FACES
            TemplateFaces dataFaces = new TemplateFaces();
            dataFaces.setCodPedestre(cod);
            dataFaces.setCampo(TEMPLATE);
            if (queryTemplateIsToInsertOrUpdate) {
                // ATUALIZAR ARRAY DE TEMPLATES
                dataFaces.setTemplate(templateBytes);
                // insertTemplate can still refuse the entry, for a terminated, absent or disabled
                // person, so the column and the in-memory list may differ afterwards.
                insertTemplate(dataFaces);
            } else if (queryTemplateIsToDelete) {
                // ATUALIZAR ARRAY DE TEMPLATES
                deleteTemplate(dataFaces);
            }
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "managerDataFace", e.getMessage(), true, mContext,false, Log.ERROR);
        }
    }

    /**
     * Returns the CODIGO of the first row holding the badge, parsed as an int. The result is 0
     * when no row matches, on a query error or for a non-numeric code, since the
     * NumberFormatException is caught, so 0 cannot be told apart from a real code 0.
     */
    public int checkCracha(String cracha) {
        int collaboratorID = 0;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String Q1 = "SELECT CODIGO FROM " + TABELA + " WHERE CRACHA = ?";
            String[] WHERE_ARGS = {cracha};
            cursor = database.rawQuery(Q1, WHERE_ARGS);
            while (cursor.moveToNext()) {
                collaboratorID = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("CODIGO")));
                break;
            }
            cursor.close();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "checkCracha", e.getMessage(), true, mContext,false, Log.ERROR);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            app.closeDatabase(mContext, database, "PedestreDAO checkCracha");
        }
        return collaboratorID;
    }

    /**
     * Exact, case-sensitive comparison of the given text with the stored SENHA of the first
     * matching row. The result is false when no row matches, when the stored value is NULL, or
     * when senha is null, because the NullPointerException is caught.
     */
    public boolean checkSenha(String collaboratorID, String senha) {
        boolean correct = false;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String Q1 = "SELECT SENHA FROM " + TABELA + " WHERE CODIGO = ?";
            String[] WHERE_ARGS = {collaboratorID};
            cursor = database.rawQuery(Q1, WHERE_ARGS);
            while (cursor.moveToNext()) {
                correct = senha.equals(cursor.getString(cursor.getColumnIndexOrThrow("SENHA")));
                break;
            }
            cursor.close();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "checkSenha", e.getMessage(), true, mContext,false, Log.ERROR);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            app.closeDatabase(mContext, database, "PedestreDAO checkSenha");
        }
        return correct;
    }

    /**
     * Returns the last matching row's NOME: "" when there is no row or the query fails, and null
     * when the column is NULL.
     */
    public String getName(String collaboratorID) {
        String name = "";
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String Q1 = "SELECT NOME FROM " + TABELA + " WHERE CODIGO = ?";
            String[] WHERE_ARGS = {collaboratorID};
            // SQL Statment to select the record
            cursor = database.rawQuery(Q1, WHERE_ARGS);
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow("NOME"));
            }
            cursor.close();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getName", e.getMessage(), true, mContext,false, Log.ERROR);
            name = "";
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            app.closeDatabase(mContext, database, "PedestreDAO getName");
        }
        return name;
    }

    /**
     * True only when the first matching row holds exactly "S". A NULL value throws inside equals
     * and is caught, giving false. Returning from inside the loop leaves the cursor for the
     * finally block to close.
     */
    public boolean ifKeyboardIsEnabled(String collaboratorID) {
        Cursor cursor = null;
        try (SQLiteDatabase database = this.getReadableDatabase()){
            String Q1 = "SELECT TECLADO_HABILITADO FROM " + TABELA + " WHERE CODIGO = ?";
            String[] WHERE_ARGS = {collaboratorID};
            cursor = database.rawQuery(Q1, WHERE_ARGS);
            while (cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow("TECLADO_HABILITADO"));
                return value.equals("S");
            }
            cursor.close();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "ifKeyboardIsEnabled", e.getMessage(), true, mContext,false, Log.ERROR);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The UPDATE does not check that the code exists: an unknown code changes no row and still
     * logs success.
     */
    public void updateSenha(String codigo, String senha) {
        SQLiteDatabase database = null;
        try {
            database = this.getReadableDatabase();
            String sqlStatement = "UPDATE PEDESTRE SET SENHA = ? WHERE CODIGO = ?";
            database.execSQL(sqlStatement, new String[]{senha, codigo});
            app.myPrintLog("minha", getClass().getSimpleName(), "updateSenha", "SENHA ATUALIZADA COM SUCESSO!", true, mContext,false, Log.DEBUG);
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "updateSenha", ex.getMessage(), true, mContext,false, Log.ERROR);
        } finally {
            // Close the database connection
            app.closeDatabase(mContext, database, "PedestreDAO updateSenha");
        }
    }

    /**
     * Counts the same sets as getDatabaseData. Here 0 means no template filter, and any value
     * other than 0, 1 or 2 returns 0 without querying, whereas getDatabaseData treats unknown
     * values like 0. The count comes from Cursor.getCount on the full result.
     */
    public int getTotals(int typeWhere) {
        Cursor cursor = null;
        int total = 0;
        try (SQLiteDatabase database = this.getReadableDatabase()) {
            String query;
            LocalDate hoje = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(new LocalDate().toString());
            switch (typeWhere) {
                case 0: // TOTAL DE PEDESTRES
                    query = "SELECT CODIGO FROM " + TABELA + " WHERE ( ( DTRESCISAO IS NULL OR (DTRESCISAO > ?) ) " +
                            "AND ( ( AFASTAMENTO_DE IS NULL AND AFASTAMENTO_ATE IS NULL ) OR NOT( AFASTAMENTO_DE <= ? AND AFASTAMENTO_ATE >= ? ) ) " +
                            " AND ( HABILITADO = 'S' ) ) ORDER BY CODIGO";
                    break;
                case 1: // TOTAL DE TEMPLATES TEM MULTIPONTO
                    query = "SELECT CODIGO FROM " + TABELA + " WHERE ( ( TEMPLATE1 IS NOT NULL ) OR ( TEMPLATE2 IS NOT NULL ) ) " +
                            "AND ( ( DTRESCISAO IS NULL OR (DTRESCISAO > ?) ) " +
                            "AND ( ( AFASTAMENTO_DE IS NULL AND AFASTAMENTO_ATE IS NULL ) OR NOT( AFASTAMENTO_DE <= ? AND AFASTAMENTO_ATE >= ? ) ) " +
                            " AND ( HABILITADO = 'S' ) )ORDER BY CODIGO";
                    break;
                case 2: // TOTAL DE TEMPLATES NÃO TEM MULTIPONTO
                    query = "SELECT CODIGO FROM " + TABELA + " WHERE ( ( TEMPLATE1 IS NULL ) AND ( TEMPLATE2 IS NULL ) ) " +
                            " AND ( ( DTRESCISAO IS NULL OR (DTRESCISAO > ?) ) " +
                            "AND ( ( AFASTAMENTO_DE IS NULL AND AFASTAMENTO_ATE IS NULL ) OR NOT( AFASTAMENTO_DE <= ? AND AFASTAMENTO_ATE >= ? ) ) " +
                            " AND ( HABILITADO = 'S' ) )ORDER BY CODIGO";
                    break;
                default:
                    // Returning here still closes the connection, because it belongs to the
                    // try-with-resources.
                    return 0;
            }
            String[] args = {String.valueOf(hoje), String.valueOf(hoje), String.valueOf(hoje)};
            cursor = database.rawQuery(query, args);
            total = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getTotals", e.getMessage(), true, mContext,false, Log.ERROR);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return total;
    }

    // Carrega na memória os templates dos pedestres ativos, atualizando a barra de progresso da tela inicial
    public void populateTemplates(HomeActivity activityHomeCallingMe) {
        long currentTimeMillisStart = System.currentTimeMillis();
        Cursor cursor = null;
        try (SQLiteDatabase database = this.getReadableDatabase()){
            //PROCURE DENTRE TODOS OS PEDESTRES
            String query = "SELECT * FROM " + TABELA + " WHERE ( ( TEMPLATE1 IS NOT NULL ) OR ( TEMPLATE2 IS NOT NULL ) ) " +
                    "AND ( ( ( DTRESCISAO IS NULL ) OR ( DTRESCISAO > ? ) ) " +
                    "AND ( ( ( AFASTAMENTO_DE IS NULL ) AND ( AFASTAMENTO_ATE IS NULL ) ) OR NOT( AFASTAMENTO_DE <= ? AND AFASTAMENTO_ATE >= ? ) )  " +
                    "AND ( HABILITADO = 'S' ) ) ORDER BY CODIGO";
            LocalDate hoje = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(new LocalDate().toString());
            String[] args = {String.valueOf(hoje), String.valueOf(hoje), String.valueOf(hoje)};
            cursor = database.rawQuery(query, args);
            if (cursor.getCount() > 0) {
                // Copied to a local that is never reassigned, because the lambda may only capture
                // effectively final variables.
                Cursor cursorAux = cursor;
                activityHomeCallingMe.runOnUiThread(() -> {
                    if (activityHomeCallingMe.mProgressFaces != null)
                        activityHomeCallingMe.mProgressFaces.setMax(cursorAux.getCount());
                });
                // The progress value is posted before each row is handled, so with 3 rows the bar
                // receives 0, 1 and 2 after a maximum of 3.
                int progress = 0;
                while (cursor.moveToNext()) {
                    // Snapshot of progress for the lambda: progress itself changes on every pass
                    // and cannot be captured.
                    int auxProgress = (progress);
                    activityHomeCallingMe.runOnUiThread(() -> {
                        if (activityHomeCallingMe.mProgressFaces != null)
                            activityHomeCallingMe.mProgressFaces.setProgress(auxProgress);
                    });
                    // A face is loaded only when the superclass getString helper gives a non-null
                    // value for that column, so a row may contribute one template, two, or none.
                    if (getString(cursor.getString(cursor.getColumnIndexOrThrow("TEMPLATE1"))) != null) {
                        TemplateFaces T = new TemplateFaces();
                        T.setCodPedestre(cursor.getString(cursor.getColumnIndexOrThrow("CODIGO")));
                        T.setCampo("TEMPLATE1");
                        T.setTemplate(convertStringToArrayBytes(cursor.getString(cursor.getColumnIndexOrThrow("TEMPLATE1"))));
                        MyApplication.getInstance().addTemplateInTheMemoryTemplateFaces(T, mContext);
                    }
                    if (getString(cursor.getString(cursor.getColumnIndexOrThrow("TEMPLATE2"))) != null) {
                        TemplateFaces T = new TemplateFaces();
                        T.setCodPedestre(cursor.getString(cursor.getColumnIndexOrThrow("CODIGO")));
                        T.setCampo("TEMPLATE2");
                        T.setTemplate(convertStringToArrayBytes(cursor.getString(cursor.getColumnIndexOrThrow("TEMPLATE2"))));
                        MyApplication.getInstance().addTemplateInTheMemoryTemplateFaces(T, mContext);
                    }
                    progress++;
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("minha", "[" + getClass().getSimpleName() + "] > populateTemplates > T/C :: " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        long currentTimeMillisFinish = System.currentTimeMillis();
        // Milliseconds divided by 1000 as a double, for example 1534 ms gives 1.534. String.format
        // uses the default locale, so the decimal separator may be a comma.
        double elapsedTime = (((double)((currentTimeMillisFinish - currentTimeMillisStart))/1000));
        Log.w("minha", "[" + getClass().getSimpleName() + "] > populateTemplates: " + String.format("%.3f segs", elapsedTime));
    }

    /**
     * Adds a template to the in-memory list only for a person who is not terminated, not absent,
     * and whose HABILITADO is exactly "S". Each check opens its own connection, and isEnabled runs
     * twice. The list is created on first use; a newly created list skips the duplicate test
     * because it has no entries yet.
     */
    private void insertTemplate(TemplateFaces t) {
        if (wasFired(t.getCodPedestre(), null) || isAbsence(t.getCodPedestre(), null) || isEnabled(t.getCodPedestre()) == null || !isEnabled(t.getCodPedestre()).equals("S")) {
            app.myPrintLog("minha", getClass().getSimpleName(), "insertTemplate", "NÃO ADICIONADO memoryTemplateFaces :: motivo=wasFired || isAbsence || NOT isEnabled", true, mContext,false, Log.ERROR);
            return;
        }
        try {
            if (MyApplication.getInstance().getMemoryTemplateFaces() == null) {
                MyApplication.getInstance().instanciateMemoryTemplateFaces();
            } else if (MyApplication.getInstance().yetExistsInTheMemoryTemplateFaces(mContext, t)) {
                return;
            }
            boolean added = MyApplication.getInstance().addTemplateInTheMemoryTemplateFaces(t, mContext);
            if (added) {
                app.myPrintLog("minha", getClass().getSimpleName(), "insertTemplate", "    TEMPLATE ADICIONADO COM SUCESSO memoryTemplateFaces!", true, mContext,false, Log.VERBOSE);
            }
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "insertTemplate", e.getMessage(), true, mContext,false, Log.ERROR);
        }
    }

    /**
     * Removes the first in-memory entry matching both code and column, TEMPLATE1 or TEMPLATE2. The
     * size is read once, and the break right after removal stops the index loop before it can pass
     * the shrunk list. Only ConcurrentModificationException is caught here; other exceptions reach
     * the catch in managerDataFace.
     */
    private void deleteTemplate(TemplateFaces t) {
        try {
            int size = MyApplication.getInstance().quantityTemplatesInTheMemoryTemplateFaces(mContext, false, "deleteTemplate");
            if (MyApplication.getInstance().getMemoryTemplateFaces() != null && size > 0) {
                boolean wasRemoved = false;
                for (int i = 0; i < size; i++) {
                    TemplateFaces tLocal = MyApplication.getInstance().getMemoryTemplateFaces().get(i);
                    if (tLocal.getCodPedestre().equals(t.getCodPedestre()) && tLocal.getCampo().equals(t.getCampo())) {
                        wasRemoved = MyApplication.getInstance().removeTemplateOfMemoryTemplateFaces(tLocal, mContext);
                        break;
                    }
                }
                if (wasRemoved) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "deleteTemplate", "    TEMPLATE REMOVIDO COM SUCESSO DO memoryTemplateFaces!", true, mContext,false, Log.WARN);
                }
            }
        } catch (ConcurrentModificationException e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "deleteTemplate", e.getMessage(), true, mContext,false, Log.ERROR);
        }
    }

    /**
     * TEMPLATE_ID is joined into the SQL as a column name, because identifiers cannot be bound, so
     * it must be an existing column such as TEMPLATE1 or TEMPLATE2. The method returns true when
     * the first matching row has a non-NULL value there, and false for no row or an error.
     */
    public boolean verifyTemplate(String codPedestre, String TEMPLATE_ID) {
        boolean yetExists = false;
        Cursor cursor = null;
        try (SQLiteDatabase database = this.getReadableDatabase()){
            String Q1 = "SELECT " + TEMPLATE_ID + " FROM " + TABELA + " WHERE CODIGO = ?";
            String[] WHERE_ARGS = {codPedestre};
            // SQL Statement to select the record
            cursor = database.rawQuery(Q1, WHERE_ARGS);
            while (cursor.moveToNext()) {
                yetExists = cursor.getString(cursor.getColumnIndexOrThrow(TEMPLATE_ID)) != null;
                break;
            }
            cursor.close();
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "verifyTemplate", ex.getMessage(), true, mContext,false, Log.ERROR);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return yetExists;
    }

    public boolean existsCPF(String CPF) {
        boolean exists = false;

        try(SQLiteDatabase database = this.getReadableDatabase()){
            // Matches on a formatted prefix only: "12345678901" becomes "123.4", searched as LIKE
            // '123.4%', so any stored CPF formatted with dots that shares those first four digits
            // counts as existing. Input shorter than four characters, or null, throws; the
            // exception is caught and the method returns false.
            String cpfFormat = CPF.substring(0, 3) + "." + CPF.charAt(3);
            Cursor cursor = database.rawQuery("SELECT CODIGO FROM " + TABELA + " WHERE CPF LIKE ?", new String[]{cpfFormat + "%"});

            if (cursor.getCount() > 0)
                exists = true;
            else
                exists = false;
            cursor.close();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "existsCPF", e.getMessage(), true, mContext,false, Log.ERROR);
        }

        return exists;
    }
}
