/*
 * Carries one set of configuration values as a plain bean of booleans, ints and strings that are
 * written through setters and read back unchanged, with no validation, parsing or link between
 * fields. Any rule tying fields together, such as the camera start and end strings or the various
 * limits, lives in the code that fills and reads this object. One instance can be passed around as
 * a snapshot of those settings.
 */
package br.com.cyrivel.multipontomobile.Model;

public class Config {

    /**
     * Boolean flags default to false until set, so a Config built without loading leaves every one
     * of them off.
     */
    private boolean cnf_energia;
    private boolean cnf_tec_camera;
    private boolean cnf_sons;
    private boolean cnf_horCamAtiva;
    /**
     * cnf_cameraIni and cnf_cameraFim are free strings; nothing here checks their format or that
     * one comes before the other.
     */
    private String cnf_cameraIni;
    private String cnf_cameraFim;

    private boolean cnf_exgSenha;
    private boolean cnf_exgToque;

    /**
     * Int fields such as cnf_iemarcacoes default to 0 and accept any value, including negatives,
     * because the setters store the argument as given.
     */
    private int cnf_iemarcacoes;
    private boolean cnf_telaMarcacoes;

    private boolean cnf_habImpressora;
    /**
     * Nothing here compares cnf_limImpressoes with any print count, such as Apontamento's
     * qtdImpressoes; any such check is left to callers.
     */
    private int cnf_limImpressoes;

    /**
     * repp and repp_datahora are stored as strings, so any date or time format is whatever the
     * caller writes.
     */
    private String repp;
    private String repp_datahora;

    private int cnf_nivelSeguranca;
    private int cnf_layout;

    private String data_ult_sinc;
    /**
     * The three tipo_bloq ints are independent codes, and this class gives no meaning to any
     * particular value.
     */
    private int tipo_bloq_afastamento;
    private int tipo_bloq_marcacoes;
    private int tipo_bloq_horario_invalido;
    private boolean cnf_perAtivo;
    private boolean cnf_exigir_data_fuso_automaticos;

    /**
     * prx_nsr and limite_pedestres are strings while limite_marcacoes_diarias below is an int.
     * Using the first two as numbers needs a conversion by the caller, and a null or non-numeric
     * string stays possible.
     */
    private String prx_nsr;
    private String limite_pedestres;
    private String tipo_seguranca;

    private int limite_marcacoes_diarias;

    /**
     * Returns null until setData_ult_sinc runs, since String fields have no default text.
     */
    public String getData_ult_sinc() {
        return data_ult_sinc;
    }

    public void setData_ult_sinc(String data_ult_sinc) {
        this.data_ult_sinc = data_ult_sinc;
    }

    public String getPrx_nsr() {
        return prx_nsr;
    }

    public void setPrx_nsr(String prx_nsr) {
        this.prx_nsr = prx_nsr;
    }

    public String getLimite_pedestres() {
        return limite_pedestres;
    }

    public void setLimite_pedestres(String limite_pedestres) {
        this.limite_pedestres = limite_pedestres;
    }

    public String getTipo_seguranca() {
        return tipo_seguranca;
    }

    public void setTipo_seguranca(String tipo_seguranca) {
        this.tipo_seguranca = tipo_seguranca;
    }

    public int getLimite_marcacoes_diarias() {
        return limite_marcacoes_diarias;
    }

    /**
     * Stores the value as given; a read before any call returns 0.
     */
    public void setLimite_marcacoes_diarias(int limite_marcacoes_diarias) {
        this.limite_marcacoes_diarias = limite_marcacoes_diarias;
    }

    public boolean isCnf_sons() {
        return cnf_sons;
    }

    public void setCnf_sons(boolean cnf_sons) {
        this.cnf_sons = cnf_sons;
    }

    public boolean isCnf_tec_camera() {
        return cnf_tec_camera;
    }

    public void setCnf_tec_camera(boolean cnf_tec_camera) {
        this.cnf_tec_camera = cnf_tec_camera;
    }

    public boolean isCnf_energia() {
        return cnf_energia;
    }

    public void setCnf_energia(boolean cnf_energia) {
        this.cnf_energia = cnf_energia;
    }

    public boolean isCnf_perAtivo() {
        return cnf_perAtivo;
    }

    public void setCnf_perAtivo(boolean cnf_perAtivo) {
        this.cnf_perAtivo = cnf_perAtivo;
    }

    public boolean isCnf_horCamAtiva() {
        return cnf_horCamAtiva;
    }

    public void setCnf_horCamAtiva(boolean cnf_horCamAtiva) {
        this.cnf_horCamAtiva = cnf_horCamAtiva;
    }

    /**
     * Written on one line, unlike its neighbours, but behaves the same: it returns the stored
     * string or null.
     */
    public String getCnf_cameraIni() { return cnf_cameraIni; }

    public void setCnf_cameraIni(String cnf_cameraIni) {
        this.cnf_cameraIni = cnf_cameraIni;
    }

    public String getCnf_cameraFim() {
        return cnf_cameraFim;
    }

    public void setCnf_cameraFim(String cnf_cameraFim) {
        this.cnf_cameraFim = cnf_cameraFim;
    }

    public boolean isCnf_exgSenha() {
        return cnf_exgSenha;
    }

    public void setCnf_exgSenha(boolean cnf_exgSenha) {
        this.cnf_exgSenha = cnf_exgSenha;
    }

    public boolean isCnf_exgToque() {
        return cnf_exgToque;
    }

    public void setCnf_exgToque(boolean cnf_exgToque) {
        this.cnf_exgToque = cnf_exgToque;
    }

    public int getCnf_iemarcacoes() {
        return cnf_iemarcacoes;
    }

    public void setCnf_iemarcacoes(int cnf_iemarcacoes) {
        this.cnf_iemarcacoes = cnf_iemarcacoes;
    }

    public boolean isCnf_telaMarcacoes() {
        return cnf_telaMarcacoes;
    }

    public void setCnf_telaMarcacoes(boolean cnf_telaMarcacoes) {
        this.cnf_telaMarcacoes = cnf_telaMarcacoes;
    }

    public boolean isCnf_habImpressora() {
        return cnf_habImpressora;
    }

    public void setCnf_habImpressora(boolean cnf_habImpressora) {
        this.cnf_habImpressora = cnf_habImpressora;
    }

    public int getCnf_limImpressoes() {
        return cnf_limImpressoes;
    }

    public void setCnf_limImpressoes(int cnf_limImpressoes) {
        this.cnf_limImpressoes = cnf_limImpressoes;
    }

    public String getRepp() {
        return repp;
    }

    public void setRepp(String repp) {
        this.repp = repp;
    }

    public String getRepp_datahora() {
        return repp_datahora;
    }

    public void setRepp_datahora(String repp_datahora) {
        this.repp_datahora = repp_datahora;
    }

    public int getCnf_nivelSeguranca() {
        return cnf_nivelSeguranca;
    }

    public void setCnf_nivelSeguranca(int cnf_nivelSeguranca) {
        this.cnf_nivelSeguranca = cnf_nivelSeguranca;
    }

    public int getCnf_layout() {
        return cnf_layout;
    }

    public void setCnf_layout(int cnf_layout) {
        this.cnf_layout = cnf_layout;
    }

    public int getTipo_bloq_afastamento() {
        return tipo_bloq_afastamento;
    }

    public void setTipo_bloq_afastamento(int tipo_bloq_afastamento) {
        this.tipo_bloq_afastamento = tipo_bloq_afastamento;
    }

    public int getTipo_bloq_marcacoes() {
        return tipo_bloq_marcacoes;
    }

    public void setTipo_bloq_marcacoes(int tipo_bloq_marcacoes) {
        this.tipo_bloq_marcacoes = tipo_bloq_marcacoes;
    }

    public int getTipo_bloq_horario_invalido() {
        return tipo_bloq_horario_invalido;
    }

    public void setTipo_bloq_horario_invalido(int tipo_bloq_horario_invalido) {
        this.tipo_bloq_horario_invalido = tipo_bloq_horario_invalido;
    }

    /**
     * Like the other boolean accessors, returns false when the setter was never called.
     */
    public boolean isCnf_exigir_data_fuso_automaticos() {
        return cnf_exigir_data_fuso_automaticos;
    }

    public void setCnf_exigir_data_fuso_automaticos(boolean cnf_exigir_data_fuso_automaticos) {
        this.cnf_exigir_data_fuso_automaticos = cnf_exigir_data_fuso_automaticos;
    }
}
