package com.garsario.apkservice;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The host's part, as a game that carries the plug-in has it: it creates the plug-in screen that
 * the extra "plugin" names (without it RecoShowActivity, the page NewActivity's web actions open),
 * hands itself over and passes on the calls that the screen takes.
 */
public class HostActivity extends Activity {
	// The calls each screen takes. The screens' other overrides only reach Activity's own
	// methods, which need an activity that Android itself started.
	private static final String[][] calls = {
			{ "AdShowActivity", " onCreate onStart onKeyDown " },
			{ "NewActivity", " onCreate onTouchEvent " },
			{ "RecoShowActivity", " onCreate " },
			{ "RecoShowOtherActivity", " onCreate onStart onKeyDown onTouchEvent onDestroy " } };

	Activity screen;
	private String passed = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("plugin");
		if (name == null) {
			name = "RecoShowActivity";
		}
		try {
			screen = (Activity) Class.forName(
					HostActivity.class.getPackage().getName() + "." + name)
					.newInstance();
			screen.getClass().getMethod("setActivity", Activity.class)
					.invoke(screen, this);
			Method attach = ContextWrapper.class.getDeclaredMethod(
					"attachBaseContext", Context.class);
			attach.setAccessible(true);
			attach.invoke(screen, this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (int i = 0; i < calls.length; i++) {
			if (calls[i][0].equals(name)) {
				passed = calls[i][1];
			}
		}
		if (screen instanceof NewActivity) {
			((NewActivity) screen).setWebActivity(HostActivity.class);
		}
		AdShowActivity.notifyIconId = android.R.drawable.stat_sys_download_done;
		pass("onCreate", new Class[] { Bundle.class },
				new Object[] { savedInstanceState });
	}

	@Override
	protected void onStart() {
		super.onStart();
		pass("onStart", new Class[0], new Object[0]);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// a screen that closed hands its key back to the host
		Object handled = isFinishing() ? null : pass("onKeyDown", new Class[] {
				int.class, KeyEvent.class }, new Object[] { keyCode, event });
		return handled != null ? (Boolean) handled : super.onKeyDown(keyCode,
				event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Object handled = pass("onTouchEvent",
				new Class[] { MotionEvent.class }, new Object[] { event });
		return handled != null ? (Boolean) handled : super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		pass("onDestroy", new Class[0], new Object[0]);
		super.onDestroy();
	}

	private Object pass(String call, Class[] types, Object[] args) {
		if (passed.indexOf(" " + call + " ") < 0) {
			return null;
		}
		try {
			Method method = screen.getClass().getDeclaredMethod(call, types);
			method.setAccessible(true);
			return method.invoke(screen, args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
