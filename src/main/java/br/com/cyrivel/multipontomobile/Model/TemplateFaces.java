/*
 * One face template kept in memory for recognition: the collaborator's code, the column it came
 * from ("TEMPLATE1" or "TEMPLATE2") and the template bytes without their trailing zeros.
 */
package br.com.cyrivel.multipontomobile.Model;

public class TemplateFaces {

    private String codPedestre;
    private String campo;
    private byte[] template;

    public String getCodPedestre() {
        return codPedestre;
    }

    public void setCodPedestre(String codPedestre) {
        this.codPedestre = codPedestre;
    }

    public String getCampo() {
        return campo;
    }

    public void setCampo(String campo) {
        this.campo = campo;
    }

    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }
}
