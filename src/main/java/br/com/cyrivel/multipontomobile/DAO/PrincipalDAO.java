/*
 * Creates and migrates the app's local SQLite database, and offers small conversion helpers for
 * subclasses. Android's SQLiteOpenHelper calls onCreate on a fresh install, which builds CONFIG
 * (seeded with one default row), PEDESTRE, APONTAMENTO and TERMINAL. It calls onUpgrade when the
 * stored version is below 71. onUpgrade runs inside one transaction and falls through a chain of
 * schema steps, probing each column with yetUpdated so that changes already applied are skipped; a
 * failed ALTER leaves the transaction unmarked, so it rolls back. The other methods format dates,
 * normalise strings and convert byte arrays to and from comma-separated text.
 */
package br.com.cyrivel.multipontomobile.DAO;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Schema owner for the database; subclasses share the static app instance for logging and the
 * context kept here.
 */
public class PrincipalDAO extends SQLiteOpenHelper {
    /**
     * Resolved once when the class is loaded; every instance and subclass logs through this same
     * MyApplication object.
     */
    protected static MyApplication app = MyApplication.getInstance();
    /**
     * Kept for reading SharedPreferences in onUpgrade and string resources in formatDate; it is
     * also passed to every log call.
     */
    private final Context mContext;
    /**
     * Starts false and is set to true only by the catch blocks in onUpgrade and deletaIDFACE1_2;
     * while it is true, the upgrade transaction is never marked successful.
     */
    private Boolean deuErro = false;

    public PrincipalDAO(Context context) {
        // Version 71 must match the highest case label in onUpgrade: if it is raised without a new
        // label, the switch reaches default and no migration runs.
        super(context, "db_multipontomobile", null, 71);
        mContext = context;
    }

    /*
    - - - Padrões nos Tipos de dados:
    ID: INTEGER ou CHAR (quando o primary key depender de outro campo da tabela)
    FK de outra tabela: INTEGER
    Campo do tipo CHAR 'S' ou 'N': VARCHAR (1)
    Campo do tipo char fixo: CHAR (qtd_tamanho)
    Campo do tipo caracteres: VARCHAR (qtd_tamanho)
    Campo do tipo INTs: INTEGER
    Campo do tipo Valores com casa Decimal: DOUBLE
    Campo do tipo LinkCodigoServer: INTEGER
    Campo do tipo CodigoHashAPP: VARCHAR (255)
     */

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so the tables below must already
        // equal the end state that onUpgrade produces for existing installs.
        Log.d("minha", "[PrincipalDAO] > onCreate");

        String tabela = "CREATE TABLE CONFIG ("
                + "DATA_ULT_SINC DATETIME DEFAULT (CURRENT_DATE) NOT NULL, "
                + "PRX_NSR INTEGER, "
                + "LIMITE_PEDESTRES INTEGER, "
                + "TIPO_SEGURANCA VARCHAR (1) DEFAULT 'F', "
                + "LIMITE_MARCACOES_DIARIAS INTEGER DEFAULT 10, "
                + "REPP CHAR (1) DEFAULT 'N', "
                + "REPP_DATAHORA VARCHAR (20), "
                + "TIPO_BLOQ_AFASTAMENTO INTEGER DEFAULT 1, "
                + "TIPO_BLOQ_MARCACOES INTEGER DEFAULT 1, "
                + "TIPO_BLOQ_HORARIO_INVALIDO INTEGER DEFAULT 1, "
                + "CNF_SONS VARCHAR (1) DEFAULT 'S', "
                + "CNF_TEC_CAMERA VARCHAR (1) DEFAULT 'N', "
                + "CNF_ENERGIA VARCHAR (1) DEFAULT 'S', "
                + "CNF_PERATIVO VARCHAR (1) DEFAULT 'S', "
                + "CNF_HORCAMATIVA VARCHAR (1) DEFAULT 'N', "
                + "CNF_CAMERAINI VARCHAR (5), "
                + "CNF_CAMERAFIM VARCHAR (5), "
                + "CNF_EXGSENHA VARCHAR (1) DEFAULT 'S', "
                + "CNF_EXGTOQUE VARCHAR (1) DEFAULT 'S', "
                + "CNF_IEMARCACOES INTEGER DEFAULT (5), "
                + "CNF_AREA_FACIAL VARCHAR (1) DEFAULT 'N', "
                + "CNF_EXBTELA_MARCACOES VARCHAR (1) DEFAULT 'S', "
                + "CNF_HAB_IMPRESSORA VARCHAR (1) DEFAULT 'N', "
                + "CNF_LIM_IMPRESSOES INTEGER DEFAULT 2, "
                + "CNF_NIVEL_SEGURANCA INTEGER DEFAULT 2, "
                + "CNF_LAYOUT INTEGER DEFAULT 0, "
                + "CNF_EXIGIR_DATAFUSO_AUTOMATICOS CHAR(1) DEFAULT 'S')";
        // The column defaults here are what the single settings row gets, for example
        // LIMITE_MARCACOES_DIARIAS 10 and CNF_LIM_IMPRESSOES 2.
        db.execSQL(tabela);
        // DEFAULT VALUES inserts exactly one row with every column default, so code that reads
        // settings always finds a CONFIG row after a fresh install.
        String conteudo = "INSERT INTO CONFIG DEFAULT VALUES"; //insere config
        db.execSQL(conteudo);

        //TABELA DE PEDESTRES
        tabela = "CREATE TABLE PEDESTRE (CODIGO INTEGER PRIMARY KEY UNIQUE NOT NULL, "
                + "NOME VARCHAR (50) NOT NULL, "
                + "CRACHA VARCHAR(16), "
                + "SENHA VARCHAR(6), "
                + "AFASTAMENTO_DE DATE, "
                + "AFASTAMENTO_ATE DATE, "
                + "DTRESCISAO DATE, "
                + "HABILITADO VARCHAR(1) DEFAULT 'S', "
                + "TECLADO_HABILITADO VARCHAR(1) DEFAULT 'S', "
                + "FACE1 DATE, "
                + "FACE1_UPLOAD VARCHAR (1), "
                + "FACE2 DATE, "
                + "FACE2_UPLOAD VARCHAR (1), "
                + "CPF VARCHAR (16), "
                + "TEMPLATE1 BLOB (300), "
                + "TEMPLATE2 BLOB (300))";
        // TEMPLATE1 and TEMPLATE2 are declared with size 300 here, while the upgrade path adds
        // them with size 80; SQLite does not enforce either size.
        db.execSQL(tabela);

        //TABELA DE APONTAMENTOS
        String sql = "CREATE TABLE APONTAMENTO ("
                + "ID INTEGER PRIMARY KEY UNIQUE NOT NULL, "
                + "ID_APONTAMENTO VARCHAR(255) UNIQUE NOT NULL, "
                + "COD_PEDESTRE VARCHAR (16) NOT NULL, "
                + "CPF VARCHAR (16), "
                + "DATA_PONTO DATE NOT NULL, "
                + "HORA_PONTO TIME NOT NULL, "
                + "UTC VARCHAR (10), "
                + "COORDENADAS VARCHAR (100), "
                + "ENDERECO VARCHAR (255), "
                + "PRECISAO INTEGER, "
                + "DATA_SINC DATETIME, "
                + "CODHASH VARCHAR (255), "
                + "IMEI VARCHAR (150), "
                + "CODTERMINAL INTEGER, "
                + "NSR INTEGER, "
                + "MOTIVO VARCHAR(255), "
                + "COLETADO_VIA VARCHAR(1), "
                + "QTD_IMPRESSOES INTEGER DEFAULT 0, "
                + "ONLINE VARCHAR (1) DEFAULT 'S')";
        // ID_APONTAMENTO is UNIQUE, so inserting a second record with the same value fails instead
        // of creating a duplicate.
        db.execSQL(sql);

        //TABELA DE TERMINAIS
        sql = "CREATE TABLE TERMINAL ("
                + "SENHA VARCHAR (20), "
                + "SENHA_SINC_CONF VARCHAR (20), "
                + "DESCRICAO VARCHAR (40), "
                + "FABRICACAO_REP VARCHAR (17), "
                + "CNPJ VARCHAR (14), "
                + "RAZAO VARCHAR (150), "
                + "UF VARCHAR (2), "
                + "UF_COMPLEMENTO VARCHAR (10), "
                + "CEI VARCHAR (12), "
                + "ENDERECO VARCHAR (500))";
        // TERMINAL gets no seed row, unlike CONFIG, so it stays empty until something inserts into
        // it.
        db.execSQL(sql);
    }


    /**
     * Runs when the stored version is lower than 71. The switch selects on newVersion, not
     * oldVersion, and its case groups fall through with no breaks. For example, newVersion 71
     * enters at case 71 and then runs every block down to the build-7 block. Each block checks
     * with yetUpdated before it alters anything, so running the whole chain against a database
     * that already has some of the columns only adds the ones that are missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", oldVersion + " >> " + newVersion, true, mContext, true, Log.DEBUG);
        // Guards against calls where the version does not increase; nothing runs in that case,
        // including the SharedPreferences flags.
        if(newVersion>oldVersion) {

//            Lembretes:
//            - colocar um default em todo campo char S/N
//            - colocar um default em todo campo int menos os que são link
//            - usar try + catch + !deuErro em todos os ALTERs
//            - preferir atualizar para subir o campo para outra tabela com UPDATE, mas deletar a coluna apenas em último caso

            db.beginTransaction();
            // All ALTERs below share one transaction; each is wrapped in its own try so a failure
            // only sets deuErro, and the later steps still run before the final decision to commit
            // or roll back.
            try {
                app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Começando a transação no banco!", true, mContext, false, Log.DEBUG);

                // cada build cai em cascata pelos builds anteriores até o build 7
                switch (newVersion) {
                    // Every new build number must be added as a label in this top group, or the
                    // whole cascade is skipped for that version.
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Passando pelo build 68", true, mContext, false, Log.DEBUG);
                        if (!yetUpdated(db, "CONFIG", "CNF_EXIGIR_DATAFUSO_AUTOMATICOS")) {
                            //ATUALIZA ARQUIVOS ANTIGOS
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_EXIGIR_DATAFUSO_AUTOMATICOS CHAR(1) DEFAULT 'S';");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }

                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Passando pelo build 44", true, mContext, false, Log.DEBUG);
                        // The three TIPO_BLOQ columns are added as a group, keyed only on
                        // TIPO_BLOQ_HORARIO_INVALIDO; if that one exists, the other two are
                        // assumed to exist as well.
                        if (!yetUpdated(db, "CONFIG", "TIPO_BLOQ_HORARIO_INVALIDO")) {
                            //ATUALIZA ARQUIVOS ANTIGOS
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN TIPO_BLOQ_HORARIO_INVALIDO INTEGER DEFAULT 1;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN TIPO_BLOQ_AFASTAMENTO INTEGER DEFAULT 1;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN TIPO_BLOQ_MARCACOES INTEGER DEFAULT 1;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }
                        // Here the check is reversed: the rebuild runs only while the old ID_FACE1
                        // column is still present.
                        if (yetUpdated(db, "PEDESTRE", "ID_FACE1")) {
                            // The rebuilt PEDESTRE has no TEMPLATE1 or TEMPLATE2; the next block
                            // adds them only when APONTAMENTO still lacks ONLINE. Failures in the
                            // rebuild are logged inside the helper and set deuErro.
                            deletaIDFACE1_2(db); //recria PEDESTRE sem as colunas ID_FACE
                        }
                        // ONLINE acts as the marker for five changes across three tables; if it is
                        // already present, none of the five ALTERs below are attempted.
                        if (!yetUpdated(db, "APONTAMENTO", "ONLINE")) {
                            //ATUALIZA ARQUIVOS ANTIGOS
                            try {
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN ONLINE VARCHAR (1) DEFAULT 'S';");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_LAYOUT INTEGER DEFAULT 0;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_NIVEL_SEGURANCA INTEGER DEFAULT 2;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN TEMPLATE1 BLOB (80) DEFAULT NULL;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN TEMPLATE2 BLOB (80) DEFAULT NULL;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }

                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Passando pelo build 29", true, mContext, false, Log.DEBUG);
                        // REPP_DATAHORA is added only together with REPP, keyed on REPP alone.
                        if(!yetUpdated(db, "CONFIG", "REPP")) {
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN REPP CHAR(1) DEFAULT 'N';");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN REPP_DATAHORA VARCHAR(20);");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }

                    case 25:
                    case 26:
                    case 27:
                    case 28:
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Passando pelo build 25", true, mContext, false, Log.DEBUG);
                        if (!yetUpdated(db, "CONFIG", "LIMITE_MARCACOES_DIARIAS")) {
                            //ATUALIZA ARQUIVOS ANTIGOS
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN LIMITE_MARCACOES_DIARIAS INTEGER DEFAULT 10;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }

                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Passando pelo build 11", true, mContext, false, Log.DEBUG);
                        // New APONTAMENTO rows get QTD_IMPRESSOES 0; existing rows also read 0
                        // through the column default.
                        if (!yetUpdated(db, "APONTAMENTO", "QTD_IMPRESSOES")) {
                            try {
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN QTD_IMPRESSOES INTEGER DEFAULT 0;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }
                        // CNF_AREA_FACIAL is handled twice: here, and again in the build-9 block.
                        // Whichever runs first adds it, and the later check then finds it.
                        if (!yetUpdated(db, "CONFIG", "CNF_AREA_FACIAL")) {
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_AREA_FACIAL VARCHAR (1) DEFAULT 'N';");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }
                        else {
                            // If the column already exists, every CONFIG row is reset to 'N', so
                            // this upgrade overwrites any earlier choice stored in it.
                            try {
                                db.execSQL("UPDATE CONFIG SET CNF_AREA_FACIAL = 'N';");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }
                        if (!yetUpdated(db, "CONFIG", "CNF_HAB_IMPRESSORA")) {
                            //ATUALIZA ARQUIVOS ANTIGOS
                            try {
                                // Both statements share one try; if the first fails, the second is
                                // not attempted and deuErro is set.
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_HAB_IMPRESSORA VARCHAR (1) DEFAULT 'N';");
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_LIM_IMPRESSOES INTEGER DEFAULT 2;");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }

                    case 10:
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Passando pelo build 10", true, mContext, false, Log.DEBUG);
                        if (!yetUpdated(db, "CONFIG", "CNF_EXBTELA_MARCACOES")) {
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_EXBTELA_MARCACOES VARCHAR (1) DEFAULT 'S';");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }

                    case 9:
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Passando pelo build 9", true, mContext, false, Log.DEBUG);
                        if (!yetUpdated(db, "CONFIG", "CNF_AREA_FACIAL")) {
                            try {
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_AREA_FACIAL VARCHAR (1) DEFAULT 'N';");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }

                    case 7:
                    case 8:
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Passando pelo build 7", true, mContext, false, Log.DEBUG);
                        if (!yetUpdated(db, "CONFIG", "CNF_HORCAMATIVA")) {
                            //ATUALIZA ARQUIVOS ANTIGOS
                            try {
                                // The three camera columns share one try keyed on CNF_HORCAMATIVA;
                                // a failure on the first ALTER skips the other two.
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_HORCAMATIVA VARCHAR(1) DEFAULT 'N';");
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_CAMERAINI VARCHAR(5);");
                                db.execSQL("ALTER TABLE CONFIG ADD COLUMN CNF_CAMERAFIM VARCHAR(5);");
                            }
                            catch (Exception erro) {
                                deuErro = true;
                            }
                        }

                    // Reached after falling through every block, and directly for versions with no
                    // label (below 7, or 42 and 43), where nothing is migrated.
                    default:
                        break;
                }
                // Without setTransactionSuccessful, endTransaction rolls back every ALTER made
                // above. One failed statement therefore undoes the whole upgrade, and the stored
                // version still advances.
                if(!deuErro) {
                    db.setTransactionSuccessful();
                    app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade", "Transação OK!!!", true, mContext, false, Log.DEBUG);
                }

            } finally {
                // Commits or rolls back depending on the mark above; it runs even if something
                // threw inside the try, so the transaction is never left open.
                db.endTransaction();

                // Runs after the transaction ends, whether it was committed or not. For example,
                // oldVersion 50 or 59 and newVersion 71 set both flags; oldVersion 60 does not,
                // and neither does newVersion 59.
                if(oldVersion<60 && newVersion>=60) {
                    try {
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade > finally >>> oldVersion < 60 && newVersion >= 60", null, true, mContext, false, Log.DEBUG);
                        // commit writes synchronously, so the flags are stored before onUpgrade
                        // returns.
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("primeiroAcesso", true);
                        editor.putBoolean("exibe_mensagem_v2000", true);
                        editor.commit();
                    }
                    catch (Exception erro) {
                        app.myPrintLog("minha", getClass().getSimpleName(), "onUpgrade > finally >>> oldVersion < 60 && newVersion >= 60", erro.getMessage(), true, mContext, false, Log.ERROR);
                    }
                }
            }

        }
    }

    private boolean yetUpdated(SQLiteDatabase db, String nomeTabela, String campoNovo) {
        Cursor c = null;
        try {
            // The table name is concatenated into the SQL and cannot be bound as a parameter, so
            // callers pass only fixed names from this class.
            c = db.rawQuery("PRAGMA table_info(" + nomeTabela + ")", null);
            String nomeColuna;
            int indexNome = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                nomeColuna = c.getString(indexNome);
                if (nomeColuna.equals(campoNovo)) {
                    return true;
                }
            }
            // A table that does not exist gives an empty result and therefore false, which makes
            // the callers attempt the ALTER and record the failure.
            return false;
        }
        finally {
            // The finally block also runs after the early return true inside the loop, so the
            // cursor is closed on every path.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A null where clause removes every row of the table, but the table and its columns remain.
     */
    public void deleteAllRegisters(String nomeTabela, SQLiteDatabase db) throws Exception {
        db.delete(nomeTabela, null, null);
    }

    /**
     * Turns text split by "/" into hyphen order with the parts reversed, so a/b/c becomes c-b-a,
     * as in dd/MM/yyyy to yyyy-MM-dd. The literal "null", an empty string or "0000-00-00" returns
     * the placeholder "--/--/----" instead.
     */
    protected String adjustDateToSqlite(String data) {
        if(data.equals("null") || data.isEmpty() || data.equals("0000-00-00")) return "--/--/----";
        // Input with fewer than three slash-separated parts throws ArrayIndexOutOfBoundsException,
        // which this method does not catch, and a null data throws NullPointerException at the
        // first check.
        String[] partes = data.split("/");
        return partes[2] + "-" + partes[1] + "-" + partes[0];
    }

    /**
     * Normalises text from external data: null, any casing of "null" and "" become Java null;
     * anything else is trimmed. For example, "  " is not empty, so it returns "" rather than null.
     */
    public String getString(String variavel) {
        if (variavel == null || variavel.equalsIgnoreCase("null") || variavel.isEmpty())
            return null;

        return variavel.trim();
    }

    /**
     * momento is epoch milliseconds. An invalid mascara makes SimpleDateFormat throw, and the
     * R.string.data_hora resource text is returned instead.
     */
    public String formatDate(long momento, String mascara) {
        try {
            return new SimpleDateFormat(mascara, Locale.getDefault()).format(new Date(momento));
        }
        catch (Exception erro) {
            return mContext.getResources().getString(R.string.data_hora);
        }
    }

    /**
     * Formats the current device time in the default locale as day/month/year hour:minute, falling
     * back to a dashed placeholder of the same shape.
     */
    public String getDateOfToday() {
        try {
            SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            Date dataAtual = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(dataAtual);
            return sdfData.format(c.getTime());
        }
        catch (Exception e) {
            return "--/--/---- --:--";
        }
    }

    /**
     * Rebuilds PEDESTRE because the columns to drop cannot simply be removed: copy the rows to
     * PEDESTRE_TEMP, drop the table, recreate it with the listed columns, copy the rows back, then
     * drop the temp table. The order matters, because the original is dropped before the new table
     * exists.
     */
    private void deletaIDFACE1_2(SQLiteDatabase db) {
        try {
            // CREATE TABLE AS SELECT copies data only; the temp table has no primary key or
            // defaults, which the recreated PEDESTRE restores.
            criateTableTEMP(db, "PEDESTRE", "PEDESTRE_TEMP");
            deleteOriginalTable(db, "PEDESTRE");
            String novaPedestre = "CREATE TABLE PEDESTRE "
                    + "(CODIGO             INTEGER      PRIMARY KEY UNIQUE NOT NULL,"
                    + "NOME               VARCHAR (50) NOT NULL,"
                    + "CRACHA             VARCHAR (16),"
                    + "SENHA              VARCHAR (6),"
                    + "AFASTAMENTO_DE     DATE,"
                    + "AFASTAMENTO_ATE    DATE,"
                    + "DTRESCISAO         DATE,"
                    + "HABILITADO         VARCHAR (1)  DEFAULT 'S',"
                    + "TECLADO_HABILITADO VARCHAR (1)  DEFAULT 'S',"
                    + "FACE1              DATE,"
                    + "FACE1_UPLOAD       VARCHAR (1),"
                    + "FACE2              DATE,"
                    + "FACE2_UPLOAD       VARCHAR (1),"
                    + "CPF                VARCHAR (16)"
                    + ");";
            criateSubstituteTable(db, novaPedestre);
            String sqlInsert = "INSERT INTO PEDESTRE "
                    + "(CODIGO,NOME,CRACHA,SENHA,AFASTAMENTO_DE,AFASTAMENTO_ATE,DTRESCISAO,HABILITADO,TECLADO_HABILITADO,FACE1,FACE1_UPLOAD,FACE2,FACE2_UPLOAD,CPF)"
                    + "SELECT CODIGO,NOME,CRACHA,SENHA,AFASTAMENTO_DE,AFASTAMENTO_ATE,DTRESCISAO,HABILITADO,TECLADO_HABILITADO,FACE1,FACE1_UPLOAD,FACE2,FACE2_UPLOAD,CPF FROM PEDESTRE_TEMP"
                    + ";";
            // Only the fourteen named columns are copied back, so the ID_FACE data and any
            // template data left in PEDESTRE_TEMP are discarded when it is dropped.
            doInsert(db, sqlInsert);
            deleteTableTEMP(db, "PEDESTRE_TEMP");
        }
        catch (Exception e) {
            // A failing step is logged and sets deuErro, so the enclosing upgrade transaction
            // rolls back instead of committing PEDESTRE dropped or emptied.
            deuErro = true;
            app.myPrintLog("minha", getClass().getSimpleName(), "deletaIDFACE1_2", e.getMessage(), true, mContext, false, Log.ERROR);
        }
    }

    /**
     * Writes the signed values joined by commas, with no brackets or spaces: {1, -2, 3} becomes
     * "1,-2,3". Only an empty array gives "[]". A null array throws NullPointerException.
     */
    public String convertArrayBytesToString(byte[] array) {
        int iMax = array.length - 1;
        if(iMax==-1) return "[]";

        final char COMMA = ',';

        StringBuilder sb = new StringBuilder();
        // The loop has no exit condition of its own; it returns on the last index, which also
        // keeps a comma from being added after the final value.
        for (int i=0; ; i++) {
            sb.append(array[i]);
            if (i == iMax)
                return sb.toString();

            sb.append(COMMA);
        }
    }

    /**
     * Reverses convertArrayBytesToString and also accepts the bracketed form with spaces, so "[1,
     * -2, 3]" and "1,-2,3" both give {1, -2, 3}. Null content is caught and returns null.
     */
    public byte[] convertStringToArrayBytes(String content) {
        try {
            byte[] arrayData;
            String[] separatedStr;
            if (content.contains("[")) {
                // For "[]" every character is removed, and splitting "" gives one empty element,
                // which the check below turns into an empty array.
                separatedStr = content.replace("[", "").replaceAll(" ", "").replace("]", "").split(",");
            }
            else {
                separatedStr = content.split(",");
            }
            if (separatedStr.length == 1 && separatedStr[0].trim().isEmpty()) return new byte[0];
            arrayData = new byte[separatedStr.length];
            for (int x = 0; x < separatedStr.length; x++) {
                try {
                    // Parses as int and narrows to byte, so values outside -128..127 wrap: "200"
                    // becomes -56, which is 200 - 256.
                    arrayData[x] = (byte) Integer.parseInt(separatedStr[x].trim());
                }
                catch (Exception e) {
                    // A token that fails to parse is logged and its slot keeps the array default
                    // 0, so the result length always equals the number of comma-separated tokens.
                    Log.d("minha", "x=" + x + "   ::   " + e.getMessage());
                }
            }

            return arrayData;
        }
        catch (Exception erro) {
            app.myPrintLog("minha", mContext.getClass().getSimpleName(), "convertStringToArrayBytes", erro.getMessage(), true, mContext, false, Log.ERROR);
            return null;
        }
    }

    /**
     * Table names are concatenated into the SQL; deletaIDFACE1_2 is the only caller, and it passes
     * fixed names.
     */
    private void criateTableTEMP(SQLiteDatabase db, String nomeTabela, String nomeNovaTabela) {
        db.execSQL("CREATE TABLE " + nomeNovaTabela + " AS SELECT * FROM " + nomeTabela + ";");
    }
    private void deleteOriginalTable(SQLiteDatabase db, String nomeTabela) {
        // No IF EXISTS, so dropping a missing table throws, which deletaIDFACE1_2 catches and
        // logs.
        db.execSQL("DROP TABLE " + nomeTabela + ";");
    }
    private void criateSubstituteTable(SQLiteDatabase db, String novaTabela) {
        // Runs the CREATE statement passed in unchanged.
        db.execSQL(novaTabela);
    }
    private void doInsert(SQLiteDatabase db, String sqlInsert) {
        // Runs the INSERT ... SELECT passed in unchanged, copying every matching row in one
        // statement.
        db.execSQL(sqlInsert);
    }
    private void deleteTableTEMP(SQLiteDatabase db, String nomeTabela) {
        // Removes the temporary copy once the rows are back in the rebuilt table.
        db.execSQL("DROP TABLE " + nomeTabela + ";");
    }
}
