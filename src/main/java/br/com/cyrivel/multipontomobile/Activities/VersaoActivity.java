/*
 * Shows a version screen with two buttons: one opens the app's store listing and then closes the
 * screen, the other only closes it; creation and destruction are logged.
 */
package br.com.cyrivel.multipontomobile.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import br.com.cyrivel.multipontomobile.R;

public class VersaoActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_versao);
		app.myPrintLog("minha", getClass().getSimpleName(), "onCreate()", null,
				true, VersaoActivity.this, true, Log.DEBUG);
		Button btnAtualiza = findViewById(R.id.versao_btn_atualizar);
		// The market scheme is tried first; if no app handles it, the error is logged and the
		// store's web page for this package is opened instead. finish runs in both cases.
		btnAtualiza.setOnClickListener(view -> {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException anfe) {
				app.myPrintLog("minha", getClass().getSimpleName(), "checkForAppUpdate > ActivityNotFoundException", anfe.getMessage(),
						true, VersaoActivity.this, false, Log.ERROR);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
			}
			finish();
		});
		Button btnFechar = findViewById(R.id.versao_btn_fechar);
		btnFechar.setOnClickListener(view -> finish());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.myPrintLog("minha", getClass().getSimpleName(), "onDestroy()", null,
				true, VersaoActivity.this, true, Log.DEBUG);
	}
}
