/*
 * Holds one apontamento record as mutable string fields plus an online flag and a print count, all
 * filled through plain setters and read back through getters. Its only check, existsEmptyField,
 * inspects the instance passed to it rather than this one, so a caller passes the object itself
 * and uses the boolean to decide whether the record is complete.
 */
package br.com.cyrivel.multipontomobile.Model;

import android.util.Log;

public class Apontamento {

    private String id;
    private String codPedestre;
    private String cpf;
    private String dataPonto;
    private String horaPonto;
    private String dataSinc;
    private String utc;

    private String idApontamento;
    private String codHash;
    private String imei;
    private String codTerminal;
    private String nsr;
    private String motivo;
    private String coletadoVia;

    /**
     * Defaults to false, and qtdImpressoes below defaults to 0, until a setter runs.
     */
    private boolean online;
    private int qtdImpressoes;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getCodPedestre() { return codPedestre; }
    public void setCodPedestre(String codPedestre) { this.codPedestre = codPedestre; }

    public String getCpf() { return cpf; }
    public void setCpf(String cpf) { this.cpf = cpf; }

    public String getDataPonto() { return dataPonto; }
    public void setDataPonto(String dataPonto) { this.dataPonto = dataPonto; }

    public String getHoraPonto() { return horaPonto; }
    public void setHoraPonto(String horaPonto) { this.horaPonto = horaPonto; }

    public String getDataSinc() { return dataSinc; }
    public void setDataSinc(String dataSinc) { this.dataSinc = dataSinc; }

    public String getUtc() { return utc; }
    public void setUtc(String utc) { this.utc = utc; }

    public void setIdApontamento(String idApontamento) { this.idApontamento = idApontamento; }
    public String getIdApontamento() { return idApontamento; }

    public String getCodHash() { return codHash; }
    public void setCodHash(String codHash) { this.codHash = codHash; }

    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }

    public String getCodTerminal() { return codTerminal; }
    public void setCodTerminal(String codTerminal) { this.codTerminal = codTerminal; }

    public String getNsr() { return nsr; }
    public void setNsr(String nsr) { this.nsr = nsr; }

    public String getMotivo() { return motivo; }
    public void setMotivo(String motivo) { this.motivo = motivo; }

    public String getColetadoVia() { return coletadoVia; }
    public void setColetadoVia(String coletadoVia) { this.coletadoVia = coletadoVia; }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    /**
     * Returns true when any of idApontamento, codPedestre, dataPonto, horaPonto, utc, codHash or
     * codTerminal is null or empty. It does not check id, cpf, dataSinc, imei, nsr, motivo,
     * coletadoVia, online or qtdImpressoes. A null argument throws NullPointerException at the
     * first getter call.
     */
    public boolean existsEmptyField(Apontamento apontamento) {
        boolean vazio = false;

        // Each null test comes before its isEmpty call, so short-circuit evaluation never calls
        // isEmpty on null. A single space passes, since isEmpty only rejects length zero. Example:
        // with every field set but utc equal to "", the result is true.
        if (apontamento.getIdApontamento()==null || apontamento.getIdApontamento().isEmpty() ||
                apontamento.getCodPedestre()==null || apontamento.getCodPedestre().isEmpty() ||
                apontamento.getDataPonto()==null || apontamento.getDataPonto().isEmpty() ||
                apontamento.getHoraPonto()==null || apontamento.getHoraPonto().isEmpty() ||
                apontamento.getUtc()==null || apontamento.getUtc().isEmpty() ||
                apontamento.getCodHash()==null || apontamento.getCodHash().isEmpty() ||
                apontamento.getCodTerminal()==null || apontamento.getCodTerminal().isEmpty()) {
            vazio = true;
        }

        if (vazio) {
            // Logs under the tag "minha" only on the failing path, so a complete record produces
            // no log line.
            Log.d("minha","    [Apontamento] > existeCampoEmBranco");
        }

        return vazio;
    }

    public int getQtdImpressoes() {
        return qtdImpressoes;
    }

    public void setQtdImpressoes(int qtdImpressoes) {
        this.qtdImpressoes = qtdImpressoes;
    }
}
