/*
 * Wraps a callback and the value to hand it as a Runnable, so any executor or handler can later
 * call accept with that stored value.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Callback;

/**
 * Execute callback.
 * @param <T> Type
 */
public class CallbackTask<T> implements Runnable {

	private Callback<T> callback;
	private T value;
		
	public CallbackTask(Callback<T> callback, T value) {
		this.callback = callback;
		this.value = value;
	}

	@Override
	public void run() {
		this.callback.accept(value);
	}

}
