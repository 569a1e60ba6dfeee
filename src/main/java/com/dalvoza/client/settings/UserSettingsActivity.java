/*
 * Shows a preferences screen built from an XML resource, puts the installed version name in the
 * app version entry's summary, and checks the password and nickname as the user saves them. The
 * change listener is added in onResume and removed in onPause, so checks only run while the screen
 * is in the foreground. The two flags hold the result of the latest check for each field, and both
 * start true. After each change where both are true, "updated" is stored as "0" and a toast is
 * shown. The accept action closes the screen only when both flags are true; otherwise it explains
 * the problem in a dialog.
 */
package com.dalvoza.client.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvoza.client.R;
import com.dalvoza.client.Tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	Tools			tools		= new Tools();

	/**
	 * True when the password last saved passed its check; cleared as soon as a new password is
	 * saved.
	 */
	boolean			pass_cont	= true;

	/**
	 * True when the nickname last saved passed its check; it is reset in the same way as
	 * pass_cont.
	 */
	boolean			login_cont	= true;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(getString(R.string.dalvoza_settings));

		EditTextPreference ed;
		PackageInfo pInfo = null;
		try
		{
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// The preference is looked up by a key read from string resources, so that key has to
		// match the one in the preference XML.
		ed = (EditTextPreference) findPreference(getString(R.string.app_version));
		ed.setSummary(pInfo.versionName);

	}

	// Set up a listener whenever a key changes
	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_user_settings, menu);
		return true;
	}

	// Unregister the listener while the activity is paused
	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref;
		EditTextPreference editTextPref;
		if (key.equals("password"))
		{
			// The flag is cleared first and set again only on success, so a blank password leaves
			// it false with its summary unchanged.
			pass_cont = false;
			pref = findPreference(key);
			if (pref instanceof EditTextPreference)
			{
				editTextPref = (EditTextPreference) pref;
				if (editTextPref.getText().trim().length() > 0)
					if (passwordPolicy(editTextPref.getText()) == "length")
						editTextPref.setSummary(getString(R.string.pass_politic));
					else
					{
						pass_cont = true;
						editTextPref.setSummary("");
					}

			}
		}
		if (key.equals("nickname"))
		{
			login_cont = false;
			pref = findPreference(key);
			if (pref instanceof EditTextPreference)
			{
				editTextPref = (EditTextPreference) pref;
				// The trimmed nickname must be longer than 4 characters: "abcd" fails and keeps
				// the policy summary, while "abcde" passes.
				if (editTextPref.getText().trim().length() <= 4)
					editTextPref.setSummary(getString(R.string.username_politic));
				else
				{
					login_cont = true;
					editTextPref.setSummary("");
				}
			}
		}
		// This also runs for any other key, so changing an unrelated preference while both flags
		// are true resets "updated" as well.
		if (pass_cont && login_cont)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("updated", "0");
			// commit writes synchronously, so the value is stored before the toast appears.
			editor.commit();
			tools.Toast(this, getString(R.string.new_config));
		}

	}

	// Returns "length" if the password is too short, "chars" if it has no special characters, otherwise "OK"
	private String passwordPolicy(String pass)
	{
		Pattern p = Pattern.compile("[^a-zA-Z0-9 ]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(pass);
		boolean b = m.find();
		// Length is tested before characters: "abc" gives "length", "abcdefgh" gives "chars", and
		// "abcdefg!" gives "OK".
		return pass.length() < 8 ? "length" : !b ? "chars" : "OK";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_accept:
			{
				if (pass_cont && login_cont)
					finish();
				else
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle("Oops!");
					// When the flags are not both true, exactly one of these three branches sets
					// the message, according to which check failed.
					if (!pass_cont && login_cont)

						adb.setMessage(getString(R.string.check_pass));

					if (pass_cont && !login_cont)

						adb.setMessage(getString(R.string.check_username));
					if (!pass_cont && !login_cont)

						adb.setMessage(getString(R.string.check_username_pass));
					adb.setIcon(android.R.drawable.ic_dialog_alert);

					adb.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
					// Cancel closes the screen even though a check failed; OK only dismisses the
					// dialog.
					adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							UserSettingsActivity.this.finish();

						}
					});

					adb.show();
				}

			}
				// After the accept action, the item is still passed to the superclass.
				break;
			case android.R.id.home:
				// This ID represents the Home or Up button.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
