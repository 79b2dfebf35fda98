package standin;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's screen-capture consent, which Robolectric has no service for: the
 * data that the consent Activity returns with RESULT_OK, carrying a media projection granted by
 * the system, and the user revoking it. The projection is valid, projects video and no audio.
 */
public class ScreenCaptureConsent {
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";
    private static final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();

    public static Intent grant() {
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "start":
                        case "registerCallback":
                            callbacks.add((IMediaProjectionCallback) args[0]);
                            return null;
                        case "unregisterCallback":
                            callbacks.remove(args[0]);
                            return null;
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        default:
                            // Every other call does nothing and answers false, 0 or null, where
                            // the system's projection acts on it.
                            return method.getReturnType() == boolean.class ? (Object) false
                                    : method.getReturnType() == int.class ? (Object) 0 : null;
                    }
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        data.putExtra(EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }

    /**
     * The user revokes every projection granted: the system tells their callbacks they stopped.
     */
    public static void revoke() throws RemoteException {
        for (IMediaProjectionCallback callback : callbacks) {
            callback.onStop();
        }
    }
}
