/*
 * A help panel that shows a bundled HTML page in a WebView and closes on touch. onViewCreated
 * reads the page for the language named in the currentLanguage string resource from the app's
 * assets, falling back to a generic page. It then loads the page with the assets Help folder as
 * its base.
 */
package com.sybevia.earth101;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpFragment extends Fragment {
	private WebView helpWebView;

	private String loadHelpHtml(String currentLanguage) {
		StringBuilder page = new StringBuilder();
		// Example: a language value of de looks for Help/help_de.html first.
		String fileName = String.format("Help/help_%s.html", currentLanguage);
		InputStream in = null;
		AssetManager assets = getContext().getAssets();
		try {
			in = assets.open(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (in == null) {
			try {
				in = assets.open("Help/help.html");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Neither file could be opened, so the view shows an empty page.
		if (in == null) {
			return ("");
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;

		try {
			// Lines are joined with a newline, so any original line endings become newlines. A
			// read error keeps whatever text was read so far.
			while ((line = reader.readLine()) != null)  {
				page.append(line);
				page.append("\n");
			}
			reader.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return (page.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help, container, false);
		// Touches on the root view close the panel when MainActivity is the host, and they are
		// always consumed.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				FragmentActivity activity = HelpFragment.this.getActivity();
				if (activity instanceof MainActivity) {
					((MainActivity)activity).closeHelpPanel();
				}
				return (true);
			}
		});
		helpWebView = view.findViewById(R.id.helpWebView);
		helpWebView.setBackgroundColor(getResources().getColor(R.color.helpBackground));
		return (view);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String html = loadHelpHtml(getResources().getString(R.string.currentLanguage));
		// The base URL makes relative paths in the page resolve inside the assets Help folder.
		helpWebView.loadDataWithBaseURL("file:///android_asset/Help/", html, "text/html", "utf-8", null);
	}
}
