/*
 * The terminal (TERMINAL row) as the server describes it. All ten fields are text and stay null until set.
 */
package br.com.cyrivel.multipontomobile.Model;

/**
 * A plain holder like Pedestre: no validation, and every setter keeps null, empty and padded text
 * as given. MyApplication.toPrint reads it to head the mark receipt, and uses an empty Terminal
 * when none is stored.
 */
public class Terminal {

    private String senha;
    private String senha_sinc_conf;
    private String descricao;
    private String fabricacaoREP;
    /**
     * On the receipt, a value of exactly 14 characters, or a blank one shown as "---", goes under
     * "CNPJ: ", and any other length goes under "CPF: ". So 14 digits print as a CNPJ and 11 as a
     * CPF.
     */
    private String cnpj;
    /**
     * Razão, endereço and descrição print trimmed on the receipt, or as "---" when null or blank.
     */
    private String razao;
    private String uf;
    private String uf_complemento;
    private String cei;
    private String endereco;

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getSenha_sinc_conf() {
        return senha_sinc_conf;
    }

    public void setSenha_sinc_conf(String senha_sinc_conf) {
        this.senha_sinc_conf = senha_sinc_conf;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getFabricacaoREP() {
        return fabricacaoREP;
    }

    public void setFabricacaoREP(String fabricacaoREP) {
        this.fabricacaoREP = fabricacaoREP;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getRazao() {
        return razao;
    }

    public void setRazao(String razao) {
        this.razao = razao;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getUf_complemento() {
        return uf_complemento;
    }

    public void setUf_complemento(String uf_complemento) {
        this.uf_complemento = uf_complemento;
    }

    public String getCei() {
        return cei;
    }

    public void setCei(String cei) {
        this.cei = cei;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }
}
