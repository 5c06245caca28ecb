package br.com.cyrivel.multipontomobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Activities.LoginActivity;
import servidor.ServidorTeste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ServidorTeste servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = Cenario.iniciar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void lancadorLevaInstalacaoNovaAoLogin() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent lancador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(HomeActivity.class.getName(), lancador.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, lancador).create().get();

        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginVinculaOTerminalESincroniza() throws Exception {
        LoginActivity login = Cenario.buscarColetores(Cenario.CHAVE);
        Intent aberta = Cenario.logar(login, 0, Cenario.EMAIL, Cenario.SENHA);

        assertEquals(HomeActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals("7", Cenario.sp().getString("CodTerminal", ""));
        assertEquals(servidor.getTerminal(Cenario.CHAVE, 7).getString("request_token"), Cenario.sp().getString("RequestToken", ""));
        assertEquals(Cenario.sp().getString("serial", "?"), servidor.getTerminal(Cenario.CHAVE, 7).getString("serial"));
    }
}
