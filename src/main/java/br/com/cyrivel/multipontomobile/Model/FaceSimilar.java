/*
 * Bean linking a codPedestre and campo to a float similaridade score. The float defaults to 0.0
 * and the strings to null until set, and the score has no range check.
 */
package br.com.cyrivel.multipontomobile.Model;

public class FaceSimilar {

    private String codPedestre;
    private String campo;
    private float similaridade;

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

    public float getSimilaridade() {
        return similaridade;
    }

    public void setSimilaridade(float similaridade) {
        this.similaridade = similaridade;
    }
}
