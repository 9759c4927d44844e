/*
 * Hands every client the same empty stub, created with the service, as its binder, so all bindings
 * reach one object.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bookmark list ("Merkzettel") service the article screen binds while it shows; it keeps no
 * state of its own.
 */
public class MerkzettelService extends Service {

	private final IMerkzettelService.Stub binder = new IMerkzettelService.Stub() {
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
