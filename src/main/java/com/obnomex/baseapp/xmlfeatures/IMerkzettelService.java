/*
 * Declares the binder interface with no calls of its own; Stub ties a Binder to it under a fixed
 * descriptor.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The bound interface of MerkzettelService (the bookmark list), in the form AIDL gives it.
 */
public interface IMerkzettelService extends IInterface {

	abstract class Stub extends Binder implements IMerkzettelService {
		private static final String DESCRIPTOR = "com.obnomex.baseapp.xmlfeatures.IMerkzettelService";

		public Stub() {
			// Registering under the descriptor is what lets queryLocalInterface find this stub
			// within the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind the binder: the local one, or null when there is none. */
		public static IMerkzettelService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A binder from another process has no local interface here, and with no proxy this
			// gives null.
			return (local instanceof IMerkzettelService) ? (IMerkzettelService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
