/*
 * Shared setup of the jobs' tests: the stand-in server, the app pointed at it through its own
 * server-address preference, and a terminal logged in through the login screen as a user does.
 */
package br.com.cyrivel.multipontomobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import br.com.cyrivel.multipontomobile.Activities.LoginActivity;
import servidor.ServidorTeste;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public final class Cenario {
    public static final String CHAVE = "CHAVE-TESTE";
    public static final String EMAIL = "gestor@empresa.com.br";
    public static final String SENHA = "1234";

    /** Threads alive when the test began; an earlier test's worker waiting on that test's clock is not this test's. */
    private static Set<Thread> anteriores = Collections.emptySet();

    private Cenario() {
    }

    public static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
    }

    /** Starts the server, points the app at it and grants the permissions a user grants. */
    public static ServidorTeste iniciar() throws Exception {
        anteriores = Thread.getAllStackTraces().keySet();
        ServidorTeste servidor = ServidorTeste.iniciar();
        sp().edit().putString("ip_address", servidor.getBaseUrl()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        return servidor;
    }

    /** Runs the main looper until the condition holds (background threads answer meanwhile). */
    public static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 90000;
        while (!condicao.getAsBoolean()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < fim);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Stacks of the threads this test started that run the code of class `dono` (by name). */
    private static Stream<StackTraceElement[]> pilhas(String dono) {
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> !anteriores.contains(t.getKey())).map(Map.Entry::getValue)
                .filter(pilha -> Arrays.stream(pilha).anyMatch(f -> f.getClassName().startsWith(dono)));
    }

    /** Waits until no thread running the code of class `dono` (by name) is left in a message loop (each worker that prepared a Looper has ended it). */
    public static void semLacosPresos(String dono) {
        esperar(() -> pilhas(dono).noneMatch(pilha ->
                Arrays.stream(pilha).anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop"))));
    }

    /** Waits until no thread that this test started still runs the code of class `dono` (by name). */
    public static void semTrabalhos(String dono) {
        esperar(() -> pilhas(dono).findAny().isEmpty());
    }

    public static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Types the key and asks for the terminals, as on the login screen's first step. */
    public static LoginActivity buscarColetores(String chave) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_edt_chaveAcesso)).setText(chave);
        login.findViewById(R.id.login_btn_login).performClick();
        esperar(() -> login.findViewById(R.id.login_pgb_recSenha).getVisibility() != View.VISIBLE);
        return login;
    }

    /** Logs terminal `posicao` of the list in with the user's e-mail and password, then waits for the screen the login opens. */
    public static Intent logar(LoginActivity login, int posicao, String email, String senha) {
        ((Spinner) login.findViewById(R.id.login_spinner_terminais)).setSelection(posicao);
        ((TextView) login.findViewById(R.id.login_act_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_edt_password)).setText(senha);
        login.findViewById(R.id.login_btn_login).performClick();
        Intent[] aberta = new Intent[1];
        esperar(() -> (aberta[0] = shadowOf(login).getNextStartedActivity()) != null || login.isFinishing());
        return aberta[0];
    }
}
