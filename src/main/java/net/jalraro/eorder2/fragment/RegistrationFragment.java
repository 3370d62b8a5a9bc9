/*
 * Collects company, person name, email, phone and password for a new account. It creates the
 * account through the REST client in a background task and, on success, starts a full sync and
 * stores the login in settings. Text watchers keep the continue button enabled only while all five
 * fields are non-empty, and a click validates email and password before RegistrationTask runs.
 * Listeners are attached in onResume and removed in onPause, which also cancels a running task.
 * Outcomes reach the host through OnRegistrationSuccessListener, and the login button is forwarded
 * to OnLoginButtonClickListener.
 */
package net.jalraro.eorder2.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.AccountModel;
import net.jalraro.eorder2.entity.data.Credentials;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.exception.ServerException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.LogInHelper;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.service.sync.SyncRequester;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceInstructions;
import net.jalraro.eorder2.service.sync.SyncType;
import net.jalraro.eorder2.service.sync.syncjob.SyncAction;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.util.Utils;

public class RegistrationFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
	
	/**
	 * This class fires SUCCESS after a logged-in result and ACCOUNT_ALREADY_EXIST when the server
	 * answers with status 409.
	 */
	public enum RegistrationState{
		INVALID,
		SUCCESS, 
		ACCOUNT_ALREADY_EXIST
	};
	
	/**
	 * Optional host callback; fireOnRegistrationSuccessListener ignores it when it is unset.
	 */
	public interface OnRegistrationSuccessListener {
		void onRegistrationSuccessed(RegistrationState state);
	}

	public interface OnLoginButtonClickListener {
		void onLoginButtonClicked();
	}
	
	private RegistrationTask registrationTask;
	private final ViewHolder viewHolder = new ViewHolder();
	private ProgressViewChangingManager progressViewChangingManager;
	private OnRegistrationSuccessListener onRegistrationSuccessListener;
	private OnLoginButtonClickListener onLoginButtonClickListener;

	public void setOnRegistrationSuccessListener(OnRegistrationSuccessListener onRegistrationSuccessListener) {
		this.onRegistrationSuccessListener = onRegistrationSuccessListener;
	}

	public void setOnLoginButtonClickListener(OnLoginButtonClickListener onLoginButtonClickListener) {
		this.onLoginButtonClickListener = onLoginButtonClickListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_registration, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewHolder.findViews(view);

		setUpViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Watchers are removed before the task is cancelled, so no text change can re-enable the
		// button while the fragment is paused.
		unregisterListeners();
		
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the progress view is
		// ended there and no result is applied.
		if (registrationTask != null)
			registrationTask.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The button state is recomputed first, because field contents may have changed while the
		// watchers were detached, for example when the view state was restored.
		refreshContinueButton();
		registerListeners();
	}

	@Override
	public void onClick(View view) {
		// Only the continue and login buttons are routed here; any other clicked view is ignored.
		switch (view.getId()){
			case R.id.abtn_continue:
				onContinueButtonClicked();
				break;
			case R.id.login:
				onLoginButtonClicked();
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Every edit in any of the five watched fields re-evaluates whether the continue button is
		// enabled.
		refreshContinueButton();
	}



	
	private void setUpViews() {
		progressViewChangingManager = new ProgressViewChangingManager(viewHolder.contentView, viewHolder.progressBar);
		// The label combines a localized prefix with the device id from settings; that same id is
		// sent in the credentials.
		viewHolder.deviceId.setText(getString(R.string.device_id) + ": " + getSettings().getDeviceId());
	}

	private void refreshContinueButton() {
		viewHolder.registerButton.setEnabled(isAllFieldsFilled());
	}
	
	private void registerListeners() {
		viewHolder.registerButton.setOnClickListener(this);
		viewHolder.emailEditText.addTextChangedListener(this);
		viewHolder.passwordEditText.addTextChangedListener(this);
		viewHolder.companyNameEditText.addTextChangedListener(this);
		viewHolder.fullPersonNameEditText.addTextChangedListener(this);
		viewHolder.phoneEditText.addTextChangedListener(this);
		viewHolder.loginBtn.setOnClickListener(this);
	}
	
	private void unregisterListeners() {
		viewHolder.registerButton.setOnClickListener(null);
		viewHolder.emailEditText.removeTextChangedListener(this);
		viewHolder.passwordEditText.removeTextChangedListener(this);
		viewHolder.companyNameEditText.removeTextChangedListener(this);
		viewHolder.fullPersonNameEditText.removeTextChangedListener(this);
		viewHolder.phoneEditText.removeTextChangedListener(this);
		viewHolder.loginBtn.setOnClickListener(null);
	}

	/**
	 * Email is checked first and password only after it, so at most one field gets an error per
	 * click. The other three fields only need to be non-empty, which the disabled button already
	 * enforces.
	 */
	private void onContinueButtonClicked() {
		if (!validateEmail(true))
			return;

		if (!validatePassword(true))
			return;

		startRegistrationTask(getCredentialsFromFields());
	}

	/**
	 * isEmpty does not trim, so a field holding only spaces counts as filled.
	 */
	private boolean isAllFieldsFilled() {
		if (viewHolder.companyNameEditText.getText().toString().isEmpty())
			return false;
		if (viewHolder.fullPersonNameEditText.getText().toString().isEmpty())
			return false;
		if (viewHolder.emailEditText.getText().toString().isEmpty())
			return false;
		if (viewHolder.phoneEditText.getText().toString().isEmpty())
			return false;
		if (viewHolder.passwordEditText.getText().toString().isEmpty())
			return false;
		return true;
	}
	
	private Credentials getCredentialsFromFields() {
		String email = viewHolder.emailEditText.getText().toString();
		String password = viewHolder.passwordEditText.getText().toString();
		String companyName = viewHolder.companyNameEditText.getText().toString();
		String fullPersonName = viewHolder.fullPersonNameEditText.getText().toString();
		String phone = viewHolder.phoneEditText.getText().toString();
		
		// The device id from settings is included with the form values, and the third constructor
		// argument is passed as null.
		return new Credentials(email, password, null, getSettings().getDeviceId(), companyName, fullPersonName, phone);
	}

	/**
	 * @return email has correct format
	 */
	private boolean validateEmail(boolean showError) {
		String email = viewHolder.emailEditText.getText().toString();

		if (Utils.isStringEmpty(email)) {
			if (showError)
				viewHolder.emailEditText.setError(getString(R.string.field_cannot_be_empty));
			return false;
		}

		// Uses Android's built-in email pattern; an empty value is caught earlier with its own
		// message.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			if (showError)
				viewHolder.emailEditText.setError(getString(R.string.value_is_not_email));
			return false;
		}

		return true;
	}

	/**
	 * @return password has correct format
	 */
	private boolean validatePassword(boolean showError) {
		String password = viewHolder.passwordEditText.getText().toString();

		if (Utils.isStringEmpty(password)) {
			if (showError)
				viewHolder.passwordEditText.setError(getString(R.string.field_cannot_be_empty));
			return false;
		}

		// Accepted lengths run from 3 to 20 inclusive. For example, "ab" is rejected as too short,
		// a 20-character password passes, and a 21-character one is rejected as too long.
		if (password.length() < 3) {
			if (showError)
				viewHolder.passwordEditText.setError(getString(R.string.enter_atleast_x_chars));
			return false;
		}

		if (password.length() > 20) {
			if (showError)
				viewHolder.passwordEditText.setError(getString(R.string.enter_no_more_than_x_chars));
			return false;
		}

		return true;
	}

	private void startRegistrationTask(Credentials newCredentials) {
		// Cancelling the previous task keeps at most one registration in flight. cancel(true) also
		// interrupts its thread, and its onCancelled ends the progress view.
		if (registrationTask != null) {
			registrationTask.cancel(true);
		}

		registrationTask = new RegistrationTask(newCredentials);
		registrationTask.execute();
	}
	
	private void startDataSync() {
		SyncServiceHelper syncServiceHelper = new SyncServiceHelper(getSalesApplication());
		// Requests a full sync on behalf of the user right after a successful registration.
		syncServiceHelper.executeCommand(new SyncServiceInstructions(SyncType.FULL, SyncRequester.USER, SyncAction.START));
	}

	private class RegistrationTask extends AsyncTask<Void, Void, RegistrationTaskResult> {
		private final Credentials credentials;
		private final SalesApplication application;
		private final ObjectManager objectManager;
		private final ProgressViewChangingManager progressViewChangingManager;

		/**
		 * Application, object manager and progress manager are captured here on the UI thread, so
		 * doInBackground reads no fragment state directly.
		 */
		public RegistrationTask(Credentials credentials) {
			this.credentials = credentials;
			application = getSalesApplication();
			objectManager = getObjectManager();
			progressViewChangingManager = RegistrationFragment.this.progressViewChangingManager;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressViewChangingManager.startProgress();
		}

		@Override
		protected RegistrationFragment.RegistrationTaskResult doInBackground(Void... params) {
			RegistrationFragment.RegistrationTaskResult result = new RegistrationFragment.RegistrationTaskResult();

			try {
				// create account
				result.loginStatus = objectManager.getEorderREST().createAccount(credentials);
				
				result.account = objectManager.getEorderREST().getAccount(result.loginStatus.token);

			} catch (RequestException e) {
				result.exception = e;
				return result;
			}

			// Clear user data when another user or agent is going to login.
			String clientType = application.getSettings().getLastUser();
			String agentCode = application.getSettings().getLastAgentCode();

			if (!Utils.isStringsEqual(clientType, credentials.userName)
					|| !Utils.isStringsEqual(agentCode, result.loginStatus.agentCode)) {
				new LogInHelper(application).clearCurrentUserData();
			}

			return result;
		}

		@Override
		protected void onPostExecute(RegistrationFragment.RegistrationTaskResult result) {
			super.onPostExecute(result);

			// Error handling branches on the exception type. Type 2 and status 412 show the
			// server's own message, and type 5 shows a no-connection message. Status 409 shows the
			// server message (or the generic server error when it is empty) and reports
			// ACCOUNT_ALREADY_EXIST. All other cases are sent to CrashReporter with a generic
			// toast.
			if (result.exception != null) {
				if (result.exception.getType() == 2) {
					Toast.makeText(getActivity(), result.exception.getUserErrorMessage(), Toast.LENGTH_LONG).show();
				} else if (result.exception.getType() == 5) {
					Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
				} else if (result.exception.getType() == 1) {

					if (result.exception.getStatusCode() == 412) {
						Toast.makeText(getActivity(), result.exception.getUserErrorMessage(), Toast.LENGTH_LONG).show();
					} else if (result.exception.getStatusCode() == 409) {
						String errorMessage = !Utils.isStringEmpty(result.exception.getUserErrorMessage()) ? result.exception
								.getUserErrorMessage() : getString(R.string.server_error);
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
						fireOnRegistrationSuccessListener(RegistrationState.ACCOUNT_ALREADY_EXIST);
					} else {
						CrashReporter.sendException(result.exception);
						Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
					}

				} else {
					CrashReporter.sendException(result.exception);
					Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
				}

			} else if (result.loginStatus.isLoggedIn()) {
				// Reached only with no exception and a logged-in status. If the status is not
				// logged in, the only thing that happens is that the progress view ends.
				startDataSync();
				getSettings().afterLogin(credentials, result.loginStatus, result.account);

				getCustomActivity().updateCurrentLocale();

				fireOnRegistrationSuccessListener(RegistrationState.SUCCESS);
			}
			
			// Runs after every branch, whether error, success or not logged in, so the form is
			// shown again.
			progressViewChangingManager.endProgress();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressViewChangingManager.endProgress();
		}
	}

	/**
	 * When exception is set, loginStatus and account may be unset, so onPostExecute checks
	 * exception before using them.
	 */
	private class RegistrationTaskResult {
		private User loginStatus;
		private AccountModel account;
		private RequestException exception;
	}

	/**
	 * Only the ServerException constructor sets localizedMessage, so getLocalizedMessage returns
	 * null for objects built by the other two constructors.
	 */
	private class AccountAlreadyExistsException extends Exception {
		private String localizedMessage;

		public AccountAlreadyExistsException(String detailMessage) {
			super(detailMessage);
		}

		public AccountAlreadyExistsException(Exception e) {
			super(e.getMessage());
		}

		public AccountAlreadyExistsException(ServerException e) {
			super(e.getMessage());
			this.localizedMessage = e.getAdditionalMessage();
		}

		@Override
		public String getLocalizedMessage() {
			return localizedMessage;
		}
	}


	/**
	 * findViews must run before setUpViews or any listener registration, because those read these
	 * fields.
	 */
	private class ViewHolder {
		private EditText companyNameEditText;
		private EditText emailEditText;
		private EditText fullPersonNameEditText;
		private EditText phoneEditText;
		private EditText passwordEditText;
		private View contentView;
		private Button registerButton;
		private ProgressBar progressBar;
		private TextView deviceId;
		private View welcomeToRegistrationMessage;
		private View loginBtn;

		private void findViews(View view) {
			emailEditText = (EditText) view.findViewById(R.id.et_email);
			fullPersonNameEditText = (EditText) view.findViewById(R.id.et_full_person_name);
			companyNameEditText = (EditText) view.findViewById(R.id.et_company_name);
			phoneEditText = (EditText) view.findViewById(R.id.et_phone);
			passwordEditText = (EditText) view.findViewById(R.id.et_password);
			registerButton = (Button) view.findViewById(R.id.abtn_continue);
			contentView = view.findViewById(R.id.ll_main);
			progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
			deviceId = (TextView) view.findViewById(R.id.atv_device_id);
			loginBtn = view.findViewById(R.id.login);
		}
	}

	
	
	/**
	 * Does nothing when the host has not set a listener, so registration outcomes are then only
	 * shown as toasts.
	 */
	private void fireOnRegistrationSuccessListener(RegistrationState registrationState){
		if (onRegistrationSuccessListener != null) {
			onRegistrationSuccessListener.onRegistrationSuccessed(registrationState);
		}
	}

	/**
	 * Forwards the click to the host; with no listener set, the login button does nothing.
	 */
	private void onLoginButtonClicked() {
		if (onLoginButtonClickListener != null) {
			onLoginButtonClickListener.onLoginButtonClicked();
		}
	}
}
