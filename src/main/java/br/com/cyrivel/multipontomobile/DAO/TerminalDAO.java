/*
 * Writes and reads the TERMINAL table, always through a database handle that the caller supplies
 * and keeps open. toInsert turns a Terminal into column values and adds a new row on every call,
 * without checking for existing rows. getDatabaseData copies the rows back into one Terminal.
 * Failures are logged through app.myPrintLog instead of being thrown.
 */
package br.com.cyrivel.multipontomobile.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrivel.multipontomobile.Model.Terminal;

public class TerminalDAO extends PrincipalDAO {
    private final String TABELA = "TERMINAL";
    /**
     * Kept only to pass to the log calls.
     */
    private final Context mContext;

    public TerminalDAO(Context context) {
        super(context);
        mContext = context;
    }

    /*###############  MÉTODOS PRIVADOS  ###############*/
    private ContentValues getDataOfTerminal(Terminal terminalToInsert){
        // All ten columns are text and go through the inherited getString before being stored.
        ContentValues dataOfTerminal = new ContentValues();

        dataOfTerminal.put("SENHA", getString(terminalToInsert.getSenha()));
        dataOfTerminal.put("SENHA_SINC_CONF", getString(terminalToInsert.getSenha_sinc_conf()));
        dataOfTerminal.put("DESCRICAO", getString(terminalToInsert.getDescricao()));
        dataOfTerminal.put("FABRICACAO_REP", getString(terminalToInsert.getFabricacaoREP()));
        dataOfTerminal.put("CNPJ", getString(terminalToInsert.getCnpj()));
        dataOfTerminal.put("RAZAO", getString(terminalToInsert.getRazao()));
        dataOfTerminal.put("UF", getString(terminalToInsert.getUf()));
        dataOfTerminal.put("UF_COMPLEMENTO", getString(terminalToInsert.getUf_complemento()));
        dataOfTerminal.put("CEI", getString(terminalToInsert.getCei()));
        dataOfTerminal.put("ENDERECO", getString(terminalToInsert.getEndereco()));

        return dataOfTerminal;
    }

    /*############  MÉTODOS DE MANIPULAÇÃO  ############*/
    public void toInsert(Terminal terminalToInsert, SQLiteDatabase db) {
        try {
            ContentValues dataOfTerminal = getDataOfTerminal(terminalToInsert);

            // insertOrThrow throws on SQL or constraint errors, and the catch logs them. The
            // caller gets no result, so it cannot tell whether the row was added.
            db.insertOrThrow(TABELA, null, dataOfTerminal);

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "toInsert", e.getMessage(), true, mContext, false, Log.ERROR);
        }
    }

    /**
     * Returns a Terminal with unset fields when the table is empty, and null when the query itself
     * fails. With several rows each row overwrites the same object, so the last row wins. A
     * failing column is logged, and reading continues with the next row.
     */
    public Terminal getDatabaseData(SQLiteDatabase db) {
        Terminal terminal;
        Cursor c = null;

        try {
            terminal = new Terminal();

            final String sql = "SELECT * FROM " + TABELA;

            c = db.rawQuery(sql, null);

            while (c.moveToNext()) {
                try {
                    terminal.setSenha(c.getString(c.getColumnIndexOrThrow("SENHA")));
                    terminal.setSenha_sinc_conf(c.getString(c.getColumnIndexOrThrow("SENHA_SINC_CONF")));
                    terminal.setDescricao(c.getString(c.getColumnIndexOrThrow("DESCRICAO")));
                    terminal.setFabricacaoREP(c.getString(c.getColumnIndexOrThrow("FABRICACAO_REP")));
                    terminal.setCnpj(c.getString(c.getColumnIndexOrThrow("CNPJ")));
                    terminal.setRazao(c.getString(c.getColumnIndexOrThrow("RAZAO")));
                    terminal.setUf(c.getString(c.getColumnIndexOrThrow("UF")));
                    terminal.setUf_complemento(c.getString(c.getColumnIndexOrThrow("UF_COMPLEMENTO")));
                    terminal.setCei(c.getString(c.getColumnIndexOrThrow("CEI")));
                    terminal.setEndereco(c.getString(c.getColumnIndexOrThrow("ENDERECO")));

                } catch (Exception e) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "getDatabaseData > while", e.getMessage(), true, mContext, false, Log.ERROR);
                }
            }

            c.close();

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "getDatabaseData", e.getMessage(), true, mContext, false, Log.ERROR);
            // Returning null is how callers learn that the query failed, since the exception is
            // not rethrown.
            terminal = null;

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return terminal;
    }
}
