/*
 * Mutable holder for a NOME_BANCO, a URL_BASE and a list of QueryParams, all null until set. The
 * getter returns the stored list itself, so changes made through it, or to the list passed to the
 * setter, show up here.
 */
package br.com.cyrivel.multipontomobile.Model;

import java.util.ArrayList;

public class RequestParams {

   private String NOME_BANCO;
   private String URL_BASE;
   private ArrayList<QueryParams> queryParams;

   public String getURL_BASE() {
      return  URL_BASE;
   }

   public void setURL_BASE(String URL_BASE) {
      this.URL_BASE = URL_BASE;
   }

   public String getNOME_BANCO() {
      return NOME_BANCO;
   }

   public void setNOME_BANCO(String NOME_BANCO) {
      this.NOME_BANCO = NOME_BANCO;
   }

   public ArrayList<QueryParams> getQueryParams() {
      return queryParams;
   }

   public void setQueryParams(ArrayList<QueryParams> queryParams) {
      this.queryParams = queryParams;
   }



}
