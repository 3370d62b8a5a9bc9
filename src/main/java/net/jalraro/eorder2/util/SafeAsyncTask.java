/*
 * Wraps an Android AsyncTask so that its result can be held back while posting is marked unsafe,
 * and delivered later when it is marked safe again. The three atomic flags track whether posting
 * is allowed, whether a result has arrived and whether it has already been delivered. The
 * delivered flag stops later calls from delivering the result again. A delivery runs the
 * onPostExecute hook first and then the listener, and dispose cancels the task and drops the
 * listener.
 */
package net.jalraro.eorder2.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SafeAsyncTask<R> {

	private final AtomicBoolean isSafeToPostResult = new AtomicBoolean(true);
	private final AtomicBoolean resultReturned = new AtomicBoolean(false);
	private final AtomicBoolean onPostExecuted = new AtomicBoolean(false);
	private OnPostExecuteListener<R> onPostExecuteListener;
	private MyAsyncTask task;
	private R result;

	public SafeAsyncTask() {
	}

	public SafeAsyncTask(final OnPostExecuteListener<R> onPostExecuteListener) {
		this.onPostExecuteListener = onPostExecuteListener;
	}

	/**
	 * The listener is replaced before the check, so a result that arrived while posting was unsafe
	 * goes to the new listener.
	 */
	public void setIsSafeToPostResult(boolean isSafeToPostResult, final OnPostExecuteListener<R> onPostExecuteListener) {
		setOnPostExecuteListener(onPostExecuteListener);
		this.isSafeToPostResult.set(isSafeToPostResult);
		if (this.isSafeToPostResult.get() && this.resultReturned.get() && !this.onPostExecuted.get()) {
			onPostExecute(result);
			if (this.onPostExecuteListener != null) {
				this.onPostExecuteListener.onPostExecute(result);
			}
			this.onPostExecuted.set(true);
		}
	}

	public void setIsSafeToPostResult(boolean isSafeToPostResult) {
		this.isSafeToPostResult.set(isSafeToPostResult);
		if (this.isSafeToPostResult.get() && this.resultReturned.get() && !this.onPostExecuted.get()) {
			onPostExecute(result);
			if (this.onPostExecuteListener != null) {
				this.onPostExecuteListener.onPostExecute(result);
			}
			this.onPostExecuted.set(true);
		}
	}

	public void setOnPostExecuteListener(final OnPostExecuteListener<R> onPostExecuteListener) {
		this.onPostExecuteListener = onPostExecuteListener;
	}

	/**
	 * Called from the inner task's onPostExecute. It stores the result and marks it as returned so
	 * that a later setIsSafeToPostResult(true) can still deliver it if posting is unsafe now.
	 */
	private void onResult(final Object result) {
		this.result = (R) result;
		resultReturned.set(true);
		if (this.isSafeToPostResult.get() && !this.onPostExecuted.get()) {
			onPostExecute(this.result);
			if (onPostExecuteListener != null) {
				onPostExecuteListener.onPostExecute(this.result);
			}
			this.onPostExecuted.set(true);
		}
	}

	protected abstract R doInBackground();

	protected void onPostExecute(final R result) {

	}

	/**
	 * Throws if a task is already registered, so each registration runs at most once.
	 */
	public void execute() {
		if (task != null) {
			throw new IllegalStateException("Task already registered");
		}

		task = new MyAsyncTask();
		task.execute();
	}

	public void executeOnExecutor(Executor exec) {
		if (task != null) {
			throw new IllegalStateException("Task already registered");
		}

		task = new MyAsyncTask();
		task.executeOnExecutor(exec);
	}

	public void dispose() {
		setIsSafeToPostResult(false);
		if (task != null) {
			// After cancel, AsyncTask skips onPostExecute, and the unsafe flag set just above also
			// stops any delivery.
			task.cancel(true);
		}
		task = null;
		onPostExecuteListener = null;
	}

	private class MyAsyncTask extends AsyncTask<Void, Void, R> {
		@Override
		protected R doInBackground(final Void... params) {
			return SafeAsyncTask.this.doInBackground();
		}

		@Override
		protected void onPostExecute(final R result) {
			super.onPostExecute(result);

			onResult(result);
		}
	}

	/**
	 * Runs the callback on AsyncTask.SERIAL_EXECUTOR, so calls run one at a time in the order they
	 * are submitted. No result or listener is involved.
	 */
	public static void doInBackgroundSerial(final DoInBackground doInBackground) {
		new SafeAsyncTask<Void>() {
			@Override
			protected Void doInBackground() {
				doInBackground.doInBackground();
				return null;
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	public interface OnPostExecuteListener<R> {

		void onPostExecute(R result);
	}

	public interface DoInBackground {
		void doInBackground();
	}

}
