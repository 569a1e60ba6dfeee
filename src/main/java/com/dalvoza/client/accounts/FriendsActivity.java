/*
 * Shows the friends tab. On creation it reads the login token from the "hash" extra and posts it
 * to friends.php on a background task. It then splits the answer into names and fills the list on
 * the main thread.
 */
package com.dalvoza.client.accounts;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvoza.client.R;
import com.dalvoza.client.camera.sendRequest;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The friends tab: the names that friends.php holds for this user.
 */
public class FriendsActivity extends Activity {

	ListView friendsListView;
	String auth_hash = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_friends);
		// Null when the extra is missing; in that case encode in sendRequest posts auth_token with
		// an empty value.
		auth_hash = getIntent().getStringExtra("hash");
		friendsListView = (ListView) findViewById(R.id.friends_list_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		new loadFriends().execute();
	}

	public class loadFriends extends AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> friends = new ArrayList<String>();
			String[][] postData = new String[1][2];
			postData[0][0] = "auth_token";
			postData[0][1] = auth_hash;
			String ret = "";
			try {
				// A count of 1 sends only the auth_token row. A network failure leaves ret empty,
				// which splits into one blank name that the filter drops, so the list ends up
				// empty rather than failing.
				ret = new sendRequest().sendPostRequest(getString(R.string.server_address) + "/android/friends.php", postData, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Names are separated by "#####"; "fail" means the token is unknown.
			if (!ret.trim().equals("fail"))
				for (String name : ret.split("#####"))
					if (name.trim().length() > 0)
						friends.add(name.trim());
			// For an answer of alice#####dave this holds [alice, dave]. Blank pieces between
			// doubled separators are skipped.
			return friends;
		}

		@Override
		protected void onPostExecute(ArrayList<String> friends) {
			// Runs on the main thread after doInBackground returns, which is why the ListView can
			// be touched here.
			friendsListView.setAdapter(new ArrayAdapter<String>(FriendsActivity.this,
					android.R.layout.simple_list_item_1, friends));
		}
	}
}
