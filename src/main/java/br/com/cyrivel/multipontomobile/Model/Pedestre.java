/*
 * A collaborator (PEDESTRE row). Every field is text and stays null until set. FACE_PARA_ATUALIZAR
 * has no column: it tells which face slot ("1" or "2") changed since the last synchronization.
 */
package br.com.cyrivel.multipontomobile.Model;

/**
 * A mutable holder with no checks: each setter keeps exactly what it gets, so null, empty and
 * padded text all pass through unchanged. Two instances never compare equal by content, since
 * equals is not overridden.
 */
public class Pedestre {

    private String codigo;
    private String nome;
    private String cracha;
    private String senha;
    /**
     * Start and end of a leave, both plain text; nothing here parses them or compares the two.
     */
    private String afastamentoDe;
    private String afastamentoAte;
    private String dtRescisao;
    /**
     * These flags are held as text like every other field, so callers compare strings instead of
     * testing a boolean.
     */
    private String habilitado;
    private String tecladoHabilitado;
    private String cpf;
    /**
     * The two face template slots are kept here as text, unlike TemplateFaces, which holds a
     * template as a byte array.
     */
    private String template1;
    private String template2;
    /**
     * No setter checks this value against "1" or "2"; any text, null included, is stored.
     */
    private String FACE_PARA_ATUALIZAR;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCracha() {
        return cracha;
    }

    public void setCracha(String cracha) {
        this.cracha = cracha;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getAfastamentoDe() {
        return afastamentoDe;
    }

    public void setAfastamentoDe(String afastamentoDe) {
        this.afastamentoDe = afastamentoDe;
    }

    public String getAfastamentoAte() {
        return afastamentoAte;
    }

    public void setAfastamentoAte(String afastamentoAte) {
        this.afastamentoAte = afastamentoAte;
    }

    public String getDtRescisao() {
        return dtRescisao;
    }

    public void setDtRescisao(String dtRescisao) {
        this.dtRescisao = dtRescisao;
    }

    public String getHabilitado() {
        return habilitado;
    }

    public void setHabilitado(String habilitado) {
        this.habilitado = habilitado;
    }

    public String getTecladoHabilitado() {
        return tecladoHabilitado;
    }

    public void setTecladoHabilitado(String tecladoHabilitado) {
        this.tecladoHabilitado = tecladoHabilitado;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setTemplate1(String template1) {
        this.template1 = template1;
    }

    public void setTemplate2(String template2) {
        this.template2 = template2;
    }

    public String getFACE_PARA_ATUALIZAR() {
        return FACE_PARA_ATUALIZAR;
    }

    public void setFACE_PARA_ATUALIZAR(String FACE_PARA_ATUALIZAR) {
        this.FACE_PARA_ATUALIZAR = FACE_PARA_ATUALIZAR;
    }
}
