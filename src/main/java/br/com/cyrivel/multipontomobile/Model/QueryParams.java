/*
 * Immutable triple of a field name, a string value and an OkHttp RequestBody. All three are final
 * and set once by the constructor, with no setters.
 */
package br.com.cyrivel.multipontomobile.Model;

import okhttp3.RequestBody;

public class QueryParams {

private final String field;
private final String value;
private final RequestBody body;

public QueryParams(String field, String value, RequestBody body) {
    this.field = field;
    this.value = value;
    this.body = body;
}

public String getField() {
    return field;
}

public String getValue() {
    return value;
}

public RequestBody getBody() {
    return body;
}
}
