/*
 * Pairs a codPedestre and a campo with a float similaridade. It has the same shape as FaceSimilar
 * but is a separate type, so a list of one cannot hold the other.
 */
package br.com.cyrivel.multipontomobile.Model;

public class FaceNaoSimilar {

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
