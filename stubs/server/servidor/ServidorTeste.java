/*
 * Stand-in for the terminal's back-end server (the php_ipt/ scripts the app calls), for tests only.
 * Start it with ServidorTeste.iniciar(): it reads stubs/server/dados.json (path relative to the
 * project root, Maven's working dir), copies the starting face photos of stubs/server/faces/ to a
 * temporary folder (so runs never change the repo) and listens on 127.0.0.1 on a free port. Point
 * the app's "ip_address" preference at getBaseUrl() and call parar() at the end.
 * Every reply is computed from the stored data and the request; requests change that data (logins,
 * tokens, marks, faces). Repeated parameters: the last value wins. Every non-2xx JSON reply carries
 * {"success":false,"message":...,"erro":...}.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ServidorTeste {
    /** An e-mail the password recovery "sent". */
    public record Email(String para, String assunto, String texto) { }

    private record Arquivo(String nome, byte[] dados) { }

    private record Resposta(int status, String tipo, byte[] corpo) { }

    private static final String BASE = "/php_ipt/";
    /** Pedestrians per page of mp_pedestres.php. */
    private static final int PAGINA = 2;
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern NOME_FACE = Pattern.compile("f[12]_(\\d+)\\.jpg");
    private static final String[] CAMPOS_PEDESTRE = {"CODIGO", "NOME", "CRACHA", "SENHA", "AFASTAMENTO_DE",
            "AFASTAMENTO_ATE", "DTRESCISAO", "HABILITADO", "HAB_TECLADO", "CPF"};
    private static final String[] CAMPOS_TERMINAL = {"senha", "senha_sinc_conf", "descricao", "fabricacao_rep",
            "cnpj", "razao", "uf", "uf_complemento", "cei", "endereco"};
    /** Time zone of each state (UF). */
    private static final Map<String, String> FUSOS = new LinkedHashMap<>();

    static {
        String[][] f = {{"AC", "Rio_Branco"}, {"AM", "Manaus"}, {"RO", "Porto_Velho"}, {"RR", "Boa_Vista"},
                {"MT", "Cuiaba"}, {"MS", "Campo_Grande"}, {"PA", "Belem"}, {"AP", "Belem"}, {"TO", "Araguaina"},
                {"MA", "Fortaleza"}, {"PI", "Fortaleza"}, {"CE", "Fortaleza"}, {"RN", "Fortaleza"},
                {"PB", "Fortaleza"}, {"PE", "Recife"}, {"AL", "Maceio"}, {"SE", "Maceio"}, {"BA", "Bahia"}};
        for (String[] uf : f) FUSOS.put(uf[0], "America/" + uf[1]);
        for (String uf : new String[]{"DF", "GO", "MG", "ES", "RJ", "SP", "PR", "SC", "RS"}) FUSOS.put(uf, "America/Sao_Paulo");
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path faces;
    /** Access key (upper case) -> its data as loaded from dados.json, plus "marcacoes". */
    private final Map<String, JSONObject> chaves = new LinkedHashMap<>();
    private final List<Email> emails = new ArrayList<>();
    private int versaoApp;

    private ServidorTeste() throws Exception {
        JSONObject dados = new JSONObject(Files.readString(Path.of("stubs/server/dados.json")));
        versaoApp = dados.optInt("versao_app");
        JSONObject lista = dados.optJSONObject("chaves");
        for (Iterator<String> it = lista.keys(); it.hasNext(); ) {
            String chave = it.next();
            JSONObject c = lista.optJSONObject(chave);
            c.put("chave", chave).put("marcacoes", new JSONArray());
            chaves.put(chave.toUpperCase(), c);
        }
        faces = Files.createTempDirectory("faces");
        Path origem = Path.of("stubs/server/faces");
        if (Files.isDirectory(origem)) {
            try (Stream<Path> s = Files.walk(origem)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    Path destino = faces.resolve(origem.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(destino);
                    else Files.copy(p, destino, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "servidor-teste");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext(BASE, this::atender);
    }

    public static ServidorTeste iniciar() throws Exception {
        ServidorTeste s = new ServidorTeste();
        s.http.start();
        return s;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    public void parar() {
        http.stop(0);
        executor.shutdownNow();
        try (Stream<Path> s = Files.walk(faces)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- state for tests

    /** Copies of the marks stored for the key, in arrival order; each has NSR and COD_TERMINAL added. */
    public synchronized List<JSONObject> getMarcacoes(String chave) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        JSONArray m = chave(chave).optJSONArray("marcacoes");
        for (int i = 0; i < m.length(); i++) l.add(new JSONObject(m.optJSONObject(i).toString()));
        return l;
    }

    /** The e-mails recsenha.php "sent", in order. */
    public synchronized List<Email> getEmailsEnviados() {
        return new ArrayList<>(emails);
    }

    /** Working folder of the key's face photos (f1_15.jpg, ...), served at server/faces/<key lower>/. */
    public File getPastaFaces(String chave) {
        return pastaFaces(chave(chave)).toFile();
    }

    public synchronized void setVersaoApp(int versao) {
        versaoApp = versao;
    }

    /** The terminal's live data: "serial" (bound device, "" when free), "request_token" once logged in, etc. */
    public synchronized JSONObject getTerminal(String chave, int codTerminal) {
        return terminal(chave(chave), String.valueOf(codTerminal));
    }

    /** The key's live configuration (PRX_NSR is the next NSR to hand out). */
    public synchronized JSONObject getConfig(String chave) {
        return chave(chave).optJSONObject("config");
    }

    public synchronized void revogarToken(String chave, int codTerminal) {
        getTerminal(chave, codTerminal).remove("request_token");
    }

    /** Sets a field of a pedestrian (created when missing; null = JSON null) and stamps it as changed now. */
    public synchronized void alterarPedestre(String chave, int codigo, String campo, Object valor) throws Exception {
        JSONObject c = chave(chave), pe = pedestre(c, String.valueOf(codigo));
        if (pe == null) {
            pe = new JSONObject().put("CODIGO", codigo);
            c.optJSONArray("pedestres").put(pe);
        }
        pe.put(campo, valor == null ? JSONObject.NULL : valor);
        pe.put("ALTERACAO", LocalDateTime.now().format(DATA_HORA));
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) throws IOException {
        Resposta r;
        try {
            String rota = ex.getRequestURI().getPath().substring(BASE.length());
            Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
            Map<String, Arquivo> arquivos = new LinkedHashMap<>();
            byte[] corpo = ex.getRequestBody().readAllBytes();
            String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (tipo.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(parametros(new String(corpo, StandardCharsets.UTF_8)));
            } else if (tipo.startsWith("multipart/form-data")) {
                multipart(corpo, tipo.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, arquivos);
            }
            String token = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ?", "").trim();
            synchronized (this) {
                r = rotear(rota, ex.getRequestMethod(), p, corpo, arquivos, token);
            }
        } catch (Exception e) {
            r = erro(500, "Falha no servidor: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.tipo());
        ex.sendResponseHeaders(r.status(), r.corpo().length == 0 ? -1 : r.corpo().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.corpo());
        }
    }

    private Resposta rotear(String rota, String metodo, Map<String, String> p, byte[] corpo,
                            Map<String, Arquivo> arquivos, String token) throws Exception {
        if (rota.startsWith("server/faces/")) return face(rota.substring(13));
        switch (rota) {
            case "mp_login_2200.php":
                return metodo.equals("POST") ? login(p) : terminais(p);
            case "recsenha.php":
                return recuperarSenha(p);
            case "hora_servidor2.php":
                return horaServidor(p, token);
            case "mp_grava_apontamento_pacotes.php":
                return gravarApontamentos(new String(corpo, StandardCharsets.UTF_8), token);
            case "server/recebe_imagens_1006.php":
                JSONObject c = chave(p.get("chave_acesso")), t = terminal(c, p.get("cod_terminal"));
                return !autorizado(t, token) ? erroToken() : receberImagem(c, p, arquivos);
        }
        JSONObject c = chave(p.get("chave_acesso")), t = terminal(c, p.get("codterminal"));
        if (!rota.matches("mp_(versao_app|terminal_2200|pedestres|config_2000|tot_mrc_terminal)\\.php")) {
            return erro(404, "Não encontrado: " + rota);
        }
        if (!autorizado(t, token)) return erroToken();
        switch (rota) {
            case "mp_versao_app.php":
                return json(200, new JSONObject().put("result", versaoApp));
            case "mp_terminal_2200.php":
                JSONObject o = new JSONObject();
                for (String k : CAMPOS_TERMINAL) o.put(k, texto(t, k));
                return json(200, new JSONObject().put("request_token", texto(t, "request_token"))
                        .put("terminal", new JSONArray().put(o)));
            case "mp_pedestres.php":
                return pedestres(c, p);
            case "mp_config_2000.php":
                return json(200, new JSONObject().put("config", c.has("config")
                        ? new JSONArray().put(c.optJSONObject("config")) : "0"));
            default: // mp_tot_mrc_terminal.php
                String alvo = p.getOrDefault("codTerminal", p.get("codterminal"));
                if (terminal(c, alvo) == null) return new Resposta(200, "text/plain; charset=utf-8", "-1".getBytes());
                int n = 0;
                JSONArray m = c.optJSONArray("marcacoes");
                for (int i = 0; i < m.length(); i++) if (m.optJSONObject(i).optString("COD_TERMINAL").equals(alvo)) n++;
                return new Resposta(200, "text/plain; charset=utf-8", String.valueOf(n).getBytes());
        }
    }

    /** GET mp_login_2200.php: the key's terminals for the login spinner. */
    private Resposta terminais(Map<String, String> p) throws Exception {
        JSONObject c = chave(p.get("chave_acesso"));
        JSONArray l = new JSONArray();
        for (int i = 0; c != null && i < c.optJSONArray("terminais").length(); i++) {
            JSONObject t = c.optJSONArray("terminais").optJSONObject(i);
            l.put(new JSONObject().put("codterminal", texto(t, "codterminal")).put("descricao", texto(t, "descricao"))
                    .put("ja_esta_em_uso", texto(t, "serial")));
        }
        if (l.length() == 0) return json(200, new JSONObject().put("terminais", "0"));
        return json(200, new JSONObject().put("terminais", l)
                .put("ignora_chave", new JSONObject().put("status", c.optString("ignora_chave", "S"))));
    }

    /** POST mp_login_2200.php: checks the user, binds the terminal to the device and issues a new token. */
    private Resposta login(Map<String, String> p) throws Exception {
        JSONObject c = chave(p.get("chave_acesso")), t = terminal(c, p.get("codterminal"));
        String serial = p.getOrDefault("identifica_dispositivo", "").trim();
        boolean usuario = false;
        JSONArray us = c == null ? new JSONArray() : c.optJSONArray("usuarios");
        for (int i = 0; i < us.length(); i++) {
            usuario |= texto(us.optJSONObject(i), "email").equalsIgnoreCase(p.getOrDefault("login", "").trim())
                    && texto(us.optJSONObject(i), "senha").equals(p.get("senha"));
        }
        if (t == null || !usuario) return json(200, new JSONObject().put("result", "0"));
        if (serial.isEmpty()) return erro(402, "Número de série do dispositivo não informado");
        JSONArray ts = c.optJSONArray("terminais");
        for (int i = 0; i < ts.length(); i++) {
            if (ts.optJSONObject(i) != t && texto(ts.optJSONObject(i), "serial").equalsIgnoreCase(serial)) {
                return json(200, new JSONObject().put("result", "-1"));
            }
        }
        if (!texto(t, "serial").isEmpty() && !texto(t, "serial").equalsIgnoreCase(serial)) {
            return json(200, new JSONObject().put("result", "0"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        t.put("serial", serial).put("request_token", token);
        return json(200, new JSONObject().put("result", new JSONArray().put(
                new JSONObject().put("codterminal", texto(t, "codterminal")).put("request_token", token))));
    }

    private Resposta recuperarSenha(Map<String, String> p) throws Exception {
        JSONObject c = chave(p.get("chave_acesso"));
        JSONArray us = c == null ? new JSONArray() : c.optJSONArray("usuarios");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = us.optJSONObject(i);
            if (texto(u, "email").equalsIgnoreCase(p.getOrDefault("email", "").trim())) {
                emails.add(new Email(texto(u, "email"), "Recuperação de senha",
                        "Chave de acesso: " + c.optString("chave") + "\nSenha: " + texto(u, "senha")));
                return json(200, new JSONObject().put("result", "1"));
            }
        }
        return json(200, new JSONObject().put("result", "0"));
    }

    /** Server clock in the state's time zone ("comp", when it is a state, takes precedence). */
    private Resposta horaServidor(Map<String, String> p, String token) throws Exception {
        boolean valido = false;
        for (JSONObject c : chaves.values()) {
            JSONArray ts = c.optJSONArray("terminais");
            for (int i = 0; i < ts.length(); i++) valido |= autorizado(ts.optJSONObject(i), token);
        }
        if (!valido) return erroToken();
        String uf = p.getOrDefault("estado", "").toUpperCase(), comp = p.getOrDefault("comp", "").toUpperCase();
        String fuso = FUSOS.getOrDefault(comp, FUSOS.getOrDefault(uf, FUSOS.get("DF")));
        String agora = ZonedDateTime.now(ZoneId.of(fuso)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'GMT'xxx"));
        return new Resposta(200, "text/plain; charset=utf-8", agora.getBytes(StandardCharsets.UTF_8));
    }

    /** mp_pedestres.php: pedestrians with CODIGO > ult_cod_ped (changed since data_ult_sinc, when given), ascending. */
    private Resposta pedestres(JSONObject c, Map<String, String> p) throws Exception {
        int ult;
        LocalDateTime desde = null;
        try {
            ult = Integer.parseInt(p.getOrDefault("ult_cod_ped", "0").trim());
            String d = p.getOrDefault("data_ult_sinc", "").trim();
            if (!d.isEmpty()) desde = d.length() == 10 ? LocalDate.parse(d).atStartOfDay() : LocalDateTime.parse(d, DATA_HORA);
        } catch (Exception e) {
            return erro(400, "Parâmetros inválidos: " + e.getMessage());
        }
        List<JSONObject> sel = new ArrayList<>();
        JSONArray todos = c.optJSONArray("pedestres");
        for (int i = 0; i < todos.length(); i++) {
            JSONObject pe = todos.optJSONObject(i);
            if (pe.optInt("CODIGO") > ult && (desde == null
                    || !LocalDateTime.parse(texto(pe, "ALTERACAO"), DATA_HORA).isBefore(desde))) sel.add(pe);
        }
        sel.sort(Comparator.comparingInt(pe -> pe.optInt("CODIGO")));
        JSONArray pagina = new JSONArray();
        for (JSONObject pe : sel.subList(0, Math.min(PAGINA, sel.size()))) {
            JSONObject o = new JSONObject();
            for (String k : CAMPOS_PEDESTRE) o.put(k, pe.isNull(k) ? JSONObject.NULL : pe.opt(k).toString());
            for (String f : new String[]{"f1_", "f2_"}) {
                Path foto = pastaFaces(c).resolve(f + texto(pe, "CODIGO") + ".jpg");
                o.put(f.equals("f1_") ? "FACE1" : "FACE2", Files.exists(foto)
                        ? Base64.getEncoder().encodeToString(Files.readAllBytes(foto)) : JSONObject.NULL);
            }
            pagina.put(o);
        }
        return json(200, new JSONObject().put("qtd_total", String.valueOf(sel.size()))
                .put("pedestres", pagina.length() == 0 ? "0" : pagina));
    }

    /** mp_grava_apontamento_pacotes.php: stores each new mark once with the next NSR; one result per record. */
    private Resposta gravarApontamentos(String corpo, String token) throws Exception {
        JSONObject req;
        try {
            req = new JSONObject(corpo);
        } catch (Exception e) {
            return erro(400, "Corpo JSON inválido");
        }
        JSONObject c = chave(req.optString("chave_acesso")), disp = req.optJSONObject("dispositivo");
        String cod = disp == null ? "" : disp.optString("codigo_terminal");
        if (!autorizado(terminal(c, cod), token)) return erroToken();
        JSONArray aps = req.optJSONArray("apontamentos");
        if (aps == null) return erro(400, "Nenhum apontamento enviado");
        JSONObject cfg = c.optJSONObject("config");
        JSONArray marcacoes = c.optJSONArray("marcacoes"), result = new JSONArray();
        for (int i = 0; i < aps.length(); i++) {
            JSONObject a = aps.optJSONObject(i), anterior = null;
            String id = texto(a, "ID_APONTAMENTO"), data = texto(a, "DATA_PONTO");
            for (int j = 0; j < marcacoes.length(); j++) {
                if (marcacoes.optJSONObject(j).optString("ID_APONTAMENTO").equals(id)) anterior = marcacoes.optJSONObject(j);
            }
            JSONObject pe = pedestre(c, texto(a, "COD_PEDESTRE"));
            int status;
            String msg, nsr = "";
            int bloqAfast = cfg.optInt("TIPO_BLOQ_AFASTAMENTO");
            if (id.isEmpty()) {
                status = 400;
                msg = "ID_APONTAMENTO não informado";
            } else if (anterior != null) {
                status = 422;
                msg = "Marcação já registrada";
                nsr = anterior.optString("NSR");
            } else if (pe != null && !texto(pe, "DTRESCISAO").isEmpty() && texto(pe, "DTRESCISAO").compareTo(data) <= 0) {
                status = 423;
                msg = "Colaborador demitido";
            } else if (pe != null && texto(pe, "HABILITADO").equalsIgnoreCase("N")) {
                status = 428;
                msg = "Colaborador desabilitado";
            } else if (pe != null && !texto(pe, "AFASTAMENTO_DE").isEmpty() && texto(pe, "AFASTAMENTO_DE").compareTo(data) <= 0
                    && (texto(pe, "AFASTAMENTO_ATE").isEmpty() || data.compareTo(texto(pe, "AFASTAMENTO_ATE")) <= 0)
                    && bloqAfast != 2 && !(bloqAfast == 0 && texto(a, "CONFIRMOU_MANUALMENTE").equals("S"))) {
                status = 424;
                msg = "Colaborador afastado";
            } else {
                long prx = Long.parseLong(cfg.optString("PRX_NSR", "1").trim());
                cfg.put("PRX_NSR", String.valueOf(prx + 1));
                nsr = String.valueOf(prx);
                marcacoes.put(new JSONObject(a.toString()).put("NSR", nsr).put("COD_TERMINAL", cod));
                status = 200;
                msg = "Marcação registrada";
            }
            result.put(new JSONObject().put("id_apt", id).put("status_code", status).put("nsr", nsr).put("msg", msg));
        }
        return json(200, new JSONObject().put("result", result));
    }

    /** server/recebe_imagens_1006.php: stores the "arquivo" file part, or deletes "arquivo" when excluir=S. */
    private Resposta receberImagem(JSONObject c, Map<String, String> p, Map<String, Arquivo> arquivos) throws Exception {
        boolean excluir = "S".equalsIgnoreCase(p.get("excluir"));
        Arquivo a = arquivos.get("arquivo");
        String nome = excluir ? p.getOrDefault("arquivo", "") + ".jpg" : a == null ? "" : a.nome();
        Matcher m = NOME_FACE.matcher(nome);
        if (!m.matches()) return erro(400, "Arquivo de face inválido: " + nome);
        JSONObject pe = pedestre(c, m.group(1));
        if (excluir) {
            Files.deleteIfExists(pastaFaces(c).resolve(nome));
        } else {
            if (pe == null || !m.group(1).equals(p.getOrDefault("cod_pedestre", m.group(1)))) {
                return erro(404, "Colaborador não encontrado: " + p.get("cod_pedestre"));
            }
            Files.write(pastaFaces(c).resolve(nome), a.dados());
        }
        if (pe != null) pe.put("ALTERACAO", LocalDateTime.now().format(DATA_HORA));
        return json(200, new JSONObject().put("result", "1").put("success", true));
    }

    /** server/faces/<key lower>/<file>: the stored photo, or 404. */
    private Resposta face(String caminho) throws Exception {
        String[] partes = caminho.split("/");
        JSONObject c = partes.length == 2 ? chave(partes[0]) : null;
        if (c == null || !NOME_FACE.matcher(partes[1]).matches() || !Files.exists(pastaFaces(c).resolve(partes[1]))) {
            return erro(404, "Face não encontrada");
        }
        return new Resposta(200, "image/jpeg", Files.readAllBytes(pastaFaces(c).resolve(partes[1])));
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject chave(String chave) {
        return chave == null ? null : chaves.get(chave.trim().toUpperCase());
    }

    private static JSONObject terminal(JSONObject c, String cod) {
        for (int i = 0; c != null && cod != null && i < c.optJSONArray("terminais").length(); i++) {
            JSONObject t = c.optJSONArray("terminais").optJSONObject(i);
            if (texto(t, "codterminal").equals(cod.trim())) return t;
        }
        return null;
    }

    private static JSONObject pedestre(JSONObject c, String codigo) {
        JSONArray l = c.optJSONArray("pedestres");
        for (int i = 0; i < l.length(); i++) if (texto(l.optJSONObject(i), "CODIGO").equals(codigo.trim())) return l.optJSONObject(i);
        return null;
    }

    private Path pastaFaces(JSONObject c) {
        Path p = faces.resolve(c.optString("chave").toLowerCase());
        p.toFile().mkdirs();
        return p;
    }

    private static boolean autorizado(JSONObject t, String token) {
        return t != null && !token.isEmpty() && token.equals(texto(t, "request_token"));
    }

    /** The field as text; "" when missing or null. */
    private static String texto(JSONObject o, String k) {
        return o.isNull(k) ? "" : o.opt(k).toString();
    }

    private static Resposta json(int status, JSONObject o) {
        return new Resposta(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Resposta erro(int status, String msg) {
        try {
            return json(status, new JSONObject().put("success", false).put("message", msg).put("erro", msg));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Resposta erroToken() {
        return erro(401, "Token inválido ou expirado");
    }

    /** Query string or urlencoded body; a repeated key keeps its last value. */
    private static Map<String, String> parametros(String s) {
        Map<String, String> p = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return p;
        for (String par : s.split("&")) {
            int i = par.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    /** multipart/form-data: text fields go to p (last value wins), parts with a filename to arquivos. */
    private static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, Arquivo> arquivos) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), fimCab = {'\r', '\n', '\r', '\n'};
        int i = indice(b, sep, 0);
        while (i >= 0 && i + sep.length + 1 < b.length && b[i + sep.length] != '-') {
            int ini = i + sep.length + 2, prox = indice(b, sep, ini), cab = indice(b, fimCab, ini);
            if (prox < 0 || cab < 0 || cab > prox) break;
            String cabecalhos = new String(b, ini, cab - ini, StandardCharsets.UTF_8);
            byte[] dados = Arrays.copyOfRange(b, cab + 4, prox - 2);
            String nome = atributo(cabecalhos, "name"), arquivo = atributo(cabecalhos, "filename");
            if (nome != null && arquivo != null) arquivos.put(nome, new Arquivo(arquivo, dados));
            else if (nome != null) p.put(nome, new String(dados, StandardCharsets.UTF_8));
            i = prox;
        }
    }

    private static String atributo(String cabecalhos, String nome) {
        Matcher m = Pattern.compile(";\\s*" + nome + "=\"([^\"]*)\"").matcher(cabecalhos);
        return m.find() ? m.group(1) : null;
    }

    private static int indice(byte[] b, byte[] alvo, int de) {
        for (int i = de; i <= b.length - alvo.length; i++) {
            int j = 0;
            while (j < alvo.length && b[i + j] == alvo[j]) j++;
            if (j == alvo.length) return i;
        }
        return -1;
    }
}
