/*
 * Drives phone-number sign-in as a small state machine held in mState: 0 asks for the phone
 * number, 1 for the password, 2 for a restore code, and 3 for the code sent on sign-up. Each
 * button press builds an API command, stores it in mLastCommand, runs it and shows a progress
 * dialog. The command's response or error listener hides the dialog, may change mState and calls
 * processState, which rebuilds the one shared EditText and the button handler for the new state on
 * the UI thread. A successful login or confirm marks the API as logged in, starts the background
 * fetches and opens the first activity on a cleared task; a sign-up that still needs registration
 * is handed to RegistrationActivity, and its result is handled in onActivityResult.
 */
package ru.prirelix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.APIError;
import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.api.ErrorListener;
import ru.prirelix.api.ResponseListener;
import ru.prirelix.api.auth.CheckCommand;
import ru.prirelix.api.auth.CodeCallCommand;
import ru.prirelix.api.auth.ConfirmCommand;
import ru.prirelix.api.auth.GeoIPCommand;
import ru.prirelix.api.auth.GeographyLocationPhoneCommand;
import ru.prirelix.api.auth.LoginCommand;
import ru.prirelix.api.auth.RestoreCallCommand;
import ru.prirelix.api.auth.RestoreCommand;
import ru.prirelix.api.auth.SendCodeCommand;
import ru.prirelix.api.response.GeoIPResponse;
import ru.prirelix.api.response.GeoPhoneResponse;
import ru.prirelix.api.response.ProfileResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.ui.help.HelpViewActivity;
import ru.prirelix.ui.tutorial.TutorialActivity;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.utils.CountryDB;
import ru.prirelix.utils.PhoneWatcher;

public class AuthActivity extends APIActivity {
	/**
	 * Guards the wrong-password dialog so it opens once per run of wrong answers; it is cleared by
	 * the cancel button of dialogs 1 and 2 and by restoreCommand.
	 */
	private boolean mIsProfilePasswordShow = false;
	private PhoneWatcher mPhoneWatcher;
	private EditText mTextEdit;
	private TextView mRestorePassword;
	private CountryDB mCountryDB;
	private PrirelixAPI mApi;
	/**
	 * Phone digits without the leading "+", set by the auth button or replaced by the number the
	 * server suggests.
	 */
	String login;
	String suggested_login;
	Resources mResources;
	Button authBtn;
	// State
	private int mState = 0;

	/**
	 * Fills the login field with "+" and the prefix from the GeoIP lookup and stores it with
	 * setPhoneCode, so a later processLoginState uses the stored code without a new request; for
	 * example, prefix 7 gives "+7" with the cursor at the end.
	 */
	private ResponseListener<GeoIPResponse> mPrefixResponse = new ResponseListener<GeoIPResponse>() {
		@Override
		public void receiveResponse(final GeoIPResponse r) {
			removeProgressDialog();
			if (r != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTextEdit.setText("+" + r.getPrefixCode());
						mTextEdit.setSelection(mTextEdit.getText().length());
						mTextEdit.requestFocus();

						mApi.setPhoneCode(r.getPrefixCode());
					}
				});
			}
		}
	};

	/**
	 * Second check: "_can_login" moves to the password step, "_need_register" asks the server to
	 * send a code and moves to state 3, and any other code keeps mState and only redraws it.
	 */
	private ResponseListener<Response> checkRespListener = new ResponseListener<Response>() {
	
		@Override
		public void receiveResponse(Response response) {
			removeProgressDialog();
			if (response != null) {
				String code = response.getCode();
				if (code.equals("_can_login"))
					mState = 1;
				else if (code.equals("_need_register")) {
					// send_code
					SendCodeCommand sendCodeCommand = new SendCodeCommand(
							AuthActivity.this);
					sendCodeCommand.setLogin(login);
					sendCodeCommand.run();
					// mState is set before processState, which reads it later on the UI thread.
					mState = 3;
				}
				processState();
			}
		}
	};
	/**
	 * First check after the number is entered: the server may suggest a different phone, and the
	 * user either accepts it or goes back to edit the number.
	 */
	private ResponseListener<GeoPhoneResponse> checkRespListenerFirst = new ResponseListener<GeoPhoneResponse>() {
		@Override
		public void receiveResponse(final GeoPhoneResponse response) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Resources res = getResources();
					removeProgressDialog();
					if (response != null) {
						// Versus user phone
						if (response.getSuggestPhone().length() == 0
								|| response.getSuggestPhone().equals(
										("+" + login))) {
							// Goes straight to the second check when nothing is suggested or the
							// suggestion is this number; for example, login 79001234567 matches
							// "+79001234567".
							doNextCheck();
							return;
						}
						// show dialog
						suggested_login = response.getSuggestPhone().substring(
								1);

						// suggested_login has dropped the first character of the suggestion, so it
						// has the same form as login.
						AlertDialog.Builder builder2 = new AlertDialog.Builder(
								AuthActivity.this);
						builder2.setTitle(res
								.getString(R.string.isyourphone_title));
						TextView tv_msg = new TextView(AuthActivity.this);
						tv_msg.setText(String.format(
								res.getString(R.string.isyourphone),
								response.getSuggestPhone()));
						builder2.setView(tv_msg);
						builder2.setNegativeButton(
								res.getString(R.string.pravka),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Editing keeps state 0 and re-enables the button that the
										// auth click disabled.
										authBtn.setEnabled(true);
										processState();
									}
								});
						builder2.setPositiveButton(res.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int which) {
										// The suggestion replaces the login both in the API and in
										// the field used by doNextCheck.
										mApi.setLogin(suggested_login);
										login = suggested_login;
										doNextCheck();
									}
								});
						builder2.create().show();
					}
				}
			});
		}
	};
	private OnClickListener onAuthBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Drops the first character, the "+" that processLoginState puts in the field; for
			// example, "+79001234567" becomes "79001234567".
			login = mTextEdit.getText().toString().substring(1);
			mApi.setLogin(login);
			// The button stays disabled until an error, the edit option of the suggestion dialog,
			// or the next state's redraw enables it again.
			authBtn.setEnabled(false);
			GeographyLocationPhoneCommand checkCommand = new GeographyLocationPhoneCommand(
					AuthActivity.this);
			checkCommand.setPhone(login);
			checkCommand.setResponseListener(checkRespListenerFirst);
			// On failure the progress dialog is hidden and state 0 is redrawn so the user can
			// retry.
			checkCommand.setErrorListener(new ErrorListener() {
				@Override
				public boolean onErrors(List<APIError> errors) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeProgressDialog();
							processState();
							authBtn.setEnabled(true);
						}
					});

					return false;
				}
			});
			mLastCommand = checkCommand;
			checkCommand.run();
			createProgressDialog();
		}
	};

	/**
	 * Asks the server to restore access for the stored login and switches to the code step at
	 * once, without waiting for the reply; the reply only shows a toast. The button keeps the
	 * LoginCommand handler installed for state 1, which state 2 shares, so the code is later sent
	 * as the password.
	 */
	private void restoreCommand() {
		RestoreCommand restoreCommand = new RestoreCommand(this);
		restoreCommand.setLogin(mApi.getLogin());
		restoreCommand.setResponseListener(new ResponseListener<Response>() {
			@Override
			public void receiveResponse(Response response) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(
								AuthActivity.this,
								getResources().getString(R.string.code_sended),
								Toast.LENGTH_LONG);
						toast.show();
					}
				});

			}
		});
		mLastCommand = restoreCommand;
		restoreCommand.run();

		// Cleared so a later wrong code can open the wrong-password dialog again.
		mIsProfilePasswordShow = false;
		mState = 2;
		setViewsForConfirm();
		mRestorePassword.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = PrirelixAPI.getInstance(this);
		mCountryDB = new CountryDB(this);
		mPhoneWatcher = new PhoneWatcher(this, mCountryDB, null);

		// A saved state is restored first, so rotation keeps the current step.
		if (savedInstanceState != null) {
			mState = savedInstanceState.getInt("state");
		}

		setContentView(R.layout.login);

		// get extra
		Intent intent = getIntent();
		// The intent extra is read only on a fresh start, so a restored state is kept when the
		// activity is recreated.
		if (savedInstanceState == null && intent.hasExtra("state")) {
			mApi.setLogin(intent.getStringExtra("login"));
			mState = intent.getIntExtra("state", 0);
		}

		mResources = getResources();

		authBtn = (Button) findViewById(R.id.loginBtn);
		mTextEdit = (EditText) findViewById(R.id.login);
		mRestorePassword = ((TextView) findViewById(R.id.restore));
		// Link text for the phone step; setViewsForCodePassword and setViewsForConfirm replace it
		// in later states.
		mRestorePassword.setText(Html.fromHtml("<a href='#'>"
				+ mResources.getString(R.string.why_give_phone_number)
				+ "</a>"));
		mRestorePassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same link opens a different dialog in each state: the reason for the phone
				// number, the restore prompt, or the call-back offer.
				switch (mState) {
				case 0:
					showDialog(3);
					break;
				case 1:
					showDialog(1);
					break;
				case 2:
				case 3:
					showDialog(4);
					break;
				}

			}
		});

		// The tutorial opens until it returns RESULT_OK, which onActivityResult records under
		// request code 1.
		final boolean helpNeeded = !mDB.isHelpShown(4);
		if (helpNeeded) {
			Intent tutorialIntent = new Intent(this, TutorialActivity.class);
			tutorialIntent.putExtra("tutorial", 0);
			tutorialIntent.putExtra("value", true);
			startActivityForResult(tutorialIntent, 1);
		}
		// Draws whichever state was restored, passed in the intent, or left at 0.
		processState();
		setTitle(R.string.authBtn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the tutorial and 4 is RegistrationActivity; a successful registration
		// starts the same fetches and first screen as a login.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				mDB.setHelpShown(4, true);
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) { // registered
				BackgroundService.fetchModules(getApplicationContext());
				BackgroundService.fetchAlarms(getApplicationContext());
				BackgroundService.fetchProfile(getApplicationContext());
				Intent i = new Intent(AuthActivity.this, getFirstActivity());
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
	}

	@Override
	protected boolean handleLogoutEvent() {
		return false;
	}

	/**
	 * Runs the second check with login and hands its reply to checkRespListener; an error
	 * re-enables the button and redraws the current state.
	 */
	private void doNextCheck() {
		CheckCommand checkCommand = new CheckCommand(AuthActivity.this);
		checkCommand.setLogin(login);
		checkCommand.setResponseListener(checkRespListener);
		checkCommand.setErrorListener(new ErrorListener() {
			@Override
			public boolean onErrors(List<APIError> errors) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeProgressDialog();
						authBtn.setEnabled(true);

						processState();
					}
				});
				return false;
			}
		});
		mLastCommand = checkCommand;
		checkCommand.run();
		createProgressDialog();
	}

	/**
	 * Sets up the phone step: the country views driven by PhoneWatcher, a 16-character limit, and
	 * a number prefix if the field is still nearly empty.
	 */
	private void processLoginState() {
		((TextView) findViewById(R.id.title)).setText(R.string.login);

		mPhoneWatcher
				.setCountryIcon((ImageView) findViewById(R.id.country));
		mPhoneWatcher
				.setCountryTitle((TextView) findViewById(R.id.country_title));

		authBtn.setEnabled(true);

		if (mTextEdit.getText().toString().length() == 0)
			mTextEdit.setText("+");
		mTextEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				16) });
		// Removed before it is added, so repeated redraws leave one PhoneWatcher on the field.
		mTextEdit.removeTextChangedListener(mPhoneWatcher);
		mTextEdit.addTextChangedListener(mPhoneWatcher);

		// The stored login replaces whatever the field held, with the watcher already attached.
		mTextEdit.setText(mApi.getLogin());
		mTextEdit.setSelection(mTextEdit.getText().length());
		mTextEdit.requestFocus();

		authBtn.setOnClickListener(onAuthBtnClick);
		// Five characters or fewer counts as no number yet; for example, "+7" (length 2) is
		// replaced by "+" and the stored prefix or, when none is stored, by the GeoIP lookup.
		if (mTextEdit.getText().toString().length() <= 5) {
			if (mApi.getPhoneCode().length() > 0) {	
				mTextEdit.setText("+" + mApi.getPhoneCode());
				mTextEdit.setSelection(mTextEdit.getText().length());
				mTextEdit.requestFocus();
			} else {
				GeoIPCommand gipc = new GeoIPCommand(this);
				gipc.setResponseListener(mPrefixResponse);
				gipc.setErrorListener(new ErrorListener() {
					@Override
					public boolean onErrors(List<APIError> errors) {
						// no need to handle
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								removeProgressDialog();
							}
						});
						return true;
					}
				});
				mLastCommand = gipc;
				gipc.run();
				createProgressDialog();
			}
		}
	}

	/**
	 * The password step removes the length limit, masks the input, and turns the link into the
	 * restore-password action.
	 */
	private void setViewsForCodePassword() {
		((TextView) findViewById(R.id.title)).setText(R.string.password);
		mTextEdit.setFilters(new InputFilter[] {});
		mTextEdit.setInputType(192);
		mTextEdit.setText("");
		mTextEdit.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		mRestorePassword.setText(Html.fromHtml("<a href='#'>"
				+ mResources.getString(R.string.restore_password) + "</a>"));
	}

	/**
	 * The code step takes digits only, at most 4, and enables the button only at exactly 4; "123"
	 * leaves it disabled and "1234" enables it. Each call adds another watcher with this rule.
	 */
	private void setViewsForConfirm() {
		mTextEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		mTextEdit.setText("");
		mTextEdit.setHint(R.string.smscode);
		mTextEdit
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		mTextEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				authBtn.setEnabled(s.length() == 4);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		authBtn.setEnabled(false);
		mRestorePassword.setText(Html.fromHtml("<a href='#'>"
				+ mResources.getString(R.string.restore_nosms) + "</a>"));
		((TextView) findViewById(R.id.title)).setText(R.string.wait_for_code);
		authBtn.setText(R.string.confirmBtn);
	}

	/**
	 * Listeners call this from their callbacks, and posting through runOnUiThread keeps all view
	 * changes on the UI thread.
	 */
	private void processState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				processStateInner();
			}
		});
	}

	private void processStateInner() {
		switch (mState) {
		// Login Step
		case 0:
			processLoginState();
			break;
		// Login step2(Enter password) /FORGOT passswrd
		case 1:
		case 2:
			// The country icon and title belong only to the phone step.
			findViewById(R.id.country).setVisibility(View.INVISIBLE);
			findViewById(R.id.country_title).setVisibility(View.INVISIBLE);
			// Detached so the password or code is not formatted as a phone number.
			mTextEdit.removeTextChangedListener(mPhoneWatcher);
			// Enabled first, because state 2 then calls setViewsForConfirm, which disables it
			// again until 4 digits are typed.
			authBtn.setEnabled(true);
			if (mState == 1)
				setViewsForCodePassword();
			else
				setViewsForConfirm();
			authBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the login stored in the API rather than the field, since in states 1
					// and 2 the field holds the password or code.
					final String login = mApi.getLogin();
					final String password = mTextEdit.getText().toString();
					authBtn.setEnabled(false);

					final LoginCommand authCommand = new LoginCommand(
							AuthActivity.this);
					authCommand.setLogin(login);
					authCommand.setPassword(password);
					authCommand
							.setResponseListener(new ResponseListener<ProfileResponse>() {
								@Override
								public void receiveResponse(
										final ProfileResponse response) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// A null reply only hides the progress dialog, and the
											// button stays disabled.
											if (response == null) {
												removeProgressDialog();
												return;
											}

											// Both "ok" and "_password_restore" count as a
											// successful login; any other code redraws the same
											// step.
											if (!response.getCode().equals("ok")
													&& !response.getCode()
															.equals("_password_restore")) {
												removeProgressDialog();
												processState();
												return;
											}

											mApi.setIsLoggedIn(true);
											Preferences preferences = getPreferences();

											preferences.setProfile(response
													.getProfile());
											BackgroundService
													.fetchModules(getApplicationContext());
											BackgroundService
													.fetchAlarms(getApplicationContext());
											BackgroundService
													.fetchProfile(getApplicationContext());
											// short pause after starting the fetches; the
											// first screen is chosen before they land
											final Intent i = new Intent(
													AuthActivity.this,
													getFirstActivity());
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
													| Intent.FLAG_ACTIVITY_NEW_TASK);
											authBtn.postDelayed(new Runnable() {
												@Override
												public void run() {
													removeProgressDialog();
													startActivity(i);
												}
											}, 2000l);

										}
									});

								}
							});
					authCommand.setErrorListener(new ErrorListener() {
						@Override
						public boolean onErrors(final List<APIError> errors) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									removeProgressDialog();
									// Only the first "password_wrong" error matters, and the
									// dialog opens only while the flag is clear; the button is
									// re-enabled for every error.
									for (APIError e : errors)

										if ("password_wrong"
												.equals(e.getCode())) {
											if (!mIsProfilePasswordShow) {
												mIsProfilePasswordShow = true;
												showDialog(2);
											}
											break;
										}
									authBtn.setEnabled(true);
								}
							});

							return false;
						}
					});
					mLastCommand = authCommand;
					authCommand.run();
					createProgressDialog();
				}
			});
			break;
		// sendcode step
		case 3:
			findViewById(R.id.country).setVisibility(View.INVISIBLE);
			findViewById(R.id.country_title).setVisibility(View.INVISIBLE);
			setViewsForConfirm();
			mTextEdit.removeTextChangedListener(mPhoneWatcher);
			// Sign-up code step: the typed code is confirmed against the stored login.
			authBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final String login = mApi.getLogin();
					final String code = mTextEdit.getText().toString();
					authBtn.setEnabled(false);
					ConfirmCommand confirmCommand = new ConfirmCommand(
							AuthActivity.this);
					confirmCommand.setLogin(login);
					confirmCommand.setCode(code);
					confirmCommand
							.setResponseListener(new ResponseListener<ProfileResponse>() {
								@Override
								public void receiveResponse(
										final ProfileResponse response) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											removeProgressDialog();
											// A failed or empty reply redraws state 3, which
											// clears the field and disables the button again.
											if (response == null
													|| !response.isSuccess()) {
												processState();
												return;
											}

											else {
												String code = response.getCode();
												Intent intent;
												// The number still needs an account, so
												// RegistrationActivity gets the login and the
												// profile, and its result arrives under request code
												// 4.
												if (code.equals("_need_register")) {
													intent = new Intent(
															getBaseContext(),
															RegistrationActivity.class);
													intent.putExtra("login", login);
													intent.putExtra("profile", response.getProfile());
													startActivityForResult(intent, 4);
												} else if (code.equals("ok")) {
													// A confirmed code logs in directly, returns
													// RESULT_OK with a "logged" extra to any caller that
													// started this activity for a result, and opens the
													// first screen.
													mApi.setIsLoggedIn(true);
													Intent result_intent = new Intent().putExtra("logged", true);
													setResult(RESULT_OK,result_intent);
													BackgroundService.fetchModules(getApplicationContext());
													BackgroundService.fetchAlarms(getApplicationContext());
													BackgroundService.fetchProfile(getApplicationContext());
													Intent i = new Intent(AuthActivity.this, getFirstActivity());
													i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(i);
												} else {
													processState();
													return;
												}
											}

										}
									});
								}
							});
					confirmCommand.setErrorListener(new ErrorListener() {

						@Override
						public boolean onErrors(List<APIError> errors) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									removeProgressDialog();
									processState();
								}
							});
							return false;
						}
					});
					mLastCommand = confirmCommand;
					confirmCommand.run();
					createProgressDialog();
				}
			});
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A logged-in user leaves this screen on resume, except in state 3, where the activity
		// stays open.
		if (mApi.isLoggedIn() && mState != 3)
			finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the step survives recreation.
		outState.putInt("state", mState);
	}

	/**
	 * Ids 1 and 2 offer password restore (after a request or after a wrong password), 3 explains
	 * why a phone number is needed, and 4 offers a call with the code.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 1:
		case 2:
			builder.setNegativeButton(R.string.cancelButton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel clears the flag so a later wrong password can show dialog 2
							// again.
							mIsProfilePasswordShow = false;
						}
					})
					.setPositiveButton(R.string.okButton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// OK starts the restore flow and moves to state 2.
									restoreCommand();
								}
							});
			if (id == 2) {
				builder.setMessage(R.string.wrong_password_text).setTitle(
						R.string.wrong_password);
			} else {
				builder.setMessage(R.string.restore_password_message)
						.setTitle(R.string.restore_password_title);
			}
			dialog = builder.create();
			break;
		case 3: // i.e. why give phone number
			builder.setPositiveButton(R.string.okButton, null);
			builder.setMessage(R.string.why_give_phone_number_message).setTitle(
					R.string.why_give_phone_number_title);
			dialog = builder.create();
			break;
		case 4: // recall
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// In state 2 the call repeats the restore code, and in state 3 the
							// sign-up code; in any other state no command is built and the button
							// does nothing.
							APICommand<Response> command = null;
							// A call brings the restore code in state 2 and the sign-up code in state 3.
							switch (mState) {
							case 2:
								command = new RestoreCallCommand(AuthActivity.this);
								((RestoreCallCommand) command).setLogin(mApi.getLogin());
								break;
							case 3:
								command = new CodeCallCommand(AuthActivity.this);
								((CodeCallCommand) command).setLogin(mApi.getLogin());
								break;
							}
							if (command != null) {
								command.setResponseListener(new ResponseListener<Response>() {
									@Override
									public void receiveResponse(
											Response response) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast toast = Toast
														.makeText(
																AuthActivity.this,
																getResources()
																		.getString(
																				R.string.call_accepted),
																Toast.LENGTH_LONG);
												toast.show();
											}
										});

									}
								});
								mLastCommand = command;
								command.run();
							}
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.setMessage(R.string.restore_recall_message).setTitle(
					R.string.restore_recall_title);
			dialog = builder.create();
			break;
		}
		// Unknown ids fall through to the base implementation.
		if (dialog == null)
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.auth, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			showAbout();
			return true;
		}
		return super.onOptionsItemSelected(item);

	}
	/**
	 * Opens the help viewer on the about page, with its own title.
	 */
	private void showAbout() {
		Intent intent = new Intent(this, HelpViewActivity.class);
		intent.putExtra("object.name", "about.html");
		intent.putExtra("title", "О проекте");
		intent.putExtra("value", true);
		startActivity(intent);
	}

}
