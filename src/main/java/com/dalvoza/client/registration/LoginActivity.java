/*
 * Checks that nickname and password are filled in and posts them to login.php on a background
 * task. If the answer holds a token and a real name, it opens mainGalery with both as extras. The
 * gallery is started with the forward-result flag and this screen then finishes, so the gallery's
 * setResult reaches whoever started LoginActivity. Leaving by Back returns a cancelled result of
 * this screen's own.
 */
package com.dalvoza.client.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.camera.sendRequest;
import com.dalvoza.client.galery.mainGalery;

import java.io.IOException;

/**
 * Logs in, or registers a new nickname, at the app's server and opens the gallery. The gallery's
 * result goes on to the screen that started this one.
 */
public class LoginActivity extends Activity {

	EditText nickname;
	EditText password;
	Tools tools = new Tools();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle(getString(R.string.login));
		nickname = (EditText) findViewById(R.id.login_nickname);
		password = (EditText) findViewById(R.id.login_password);
		Button login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nickname.getText().toString().trim();
				String pass = password.getText().toString();
				// The password is trimmed only for this check. A password made only of spaces is
				// refused, but a filled password is sent untrimmed, while the nickname is sent
				// trimmed.
				if (name.length() == 0 || pass.trim().length() == 0)
					tools.Alert(LoginActivity.this, getString(R.string.ups), getString(R.string.login_empty));
				else
					new loginAsync().execute(name, pass);
			}
		});
	}

	/**
	 * Tells MainActivity that the login screen was left without logging in.
	 */
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("name", "LOGINACTIVITY");
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	/**
	 * Posts username and passwd; the server answers "hash:::realname", or "fail".
	 */
	public class loginAsync extends AsyncTask<String, Void, String> {
		sendRequest sendTools = new sendRequest();

		@Override
		protected String doInBackground(String... credentials) {
			// Two rows, passed with a count of 2 so that both are encoded.
			String[][] params = new String[2][2];
			params[0][0] = "username";
			params[0][1] = credentials[0];
			params[1][0] = "passwd";
			params[1][1] = credentials[1];
			try {
				return sendTools.sendPostRequest(getString(R.string.server_address) + "/android/login.php", params, 2);
			} catch (IOException e) {
				e.printStackTrace();
				// An empty answer contains no ":::", so it ends in the same failure alert as a
				// refused login.
				return "";
			}
		}

		@Override
		protected void onPostExecute(String ret) {
			if (ret.contains(":::")) {
				// For tok1:::Bob this gives hash tok1 and realname Bob, each trimmed of
				// surrounding whitespace such as a trailing newline.
				String[] answer = ret.split(":::");
				Intent intent = new Intent(LoginActivity.this, mainGalery.class);
				intent.putExtra("hash", answer[0].trim());
				intent.putExtra("realname", answer[1].trim());
				// Must be set before startActivity and followed by finish, so that the gallery's
				// result skips this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			} else
				tools.Alert(LoginActivity.this, getString(R.string.ups), getString(R.string.login_fail));
		}
	}
}
