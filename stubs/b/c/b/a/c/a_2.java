package b.c.b.a.c;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for an outside remote interface that StringHelper.readBinderInterface reads from a
 * parcel; a_3.a turns a binder into it.
 */
public interface a_2 extends IInterface {
	String DESCRIPTOR = "b.c.b.a.c.a_2";

	class a_3 {
		/**
		 * Null for a null binder, else the binder's local a_2, else a proxy whose asBinder() is
		 * that binder.
		 */
		public static a_2 a(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof a_2) {
				return (a_2) local;
			}
			return new a_2() {
				@Override
				public IBinder asBinder() {
					return binder;
				}
			};
		}
	}
}
