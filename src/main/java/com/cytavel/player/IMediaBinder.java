/*
 * Both sides of a binder interface. Proxy writes the interface token and then the arguments into a
 * parcel and sends it with a transaction code. Stub.onTransact checks the token, reads the
 * arguments in the same order, calls the implementing method and writes a no-exception header
 * followed by any return value. Proxy reads that header, which rethrows a remote exception, then
 * reads the value. Both sides must agree on codes, argument order and encoding, so a change to one
 * method must be made in both Stub and Proxy.
 */
package com.cytavel.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

import java.util.List;

/**
 * The player the live-TV app serves to SurfacePlayManager, written out as an AIDL interface would
 * be: the live-TV app implements Stub, and asInterface gives the launcher a proxy to it (or the
 * Stub itself within one process).
 */
public interface IMediaBinder extends IInterface {
    void release() throws RemoteException;

    void setVolume(float volume) throws RemoteException;

    void setSurface(Surface surface) throws RemoteException;

    void start() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void openChannel(String channelId) throws RemoteException;

    String getPlayChannelId() throws RemoteException;

    /**
     * The channels the live-TV app offers, each "id#from".
     */
    List<String> getDisplayChannelList() throws RemoteException;

    /**
     * Subclass this in the serving process and implement the interface methods; the Binder base
     * delivers incoming transactions to onTransact.
     */
    abstract class Stub extends Binder implements IMediaBinder {
        /**
         * Written by Proxy as the interface token and checked by onTransact; it is also the key
         * that asInterface uses to find a local Stub.
         */
        static final String DESCRIPTOR = "com.cytavel.player.IMediaBinder";
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION, and onTransact relies on that
         * range. Add new codes at the end and widen the range check, so that existing codes keep
         * their numbers.
         */
        static final int RELEASE = FIRST_CALL_TRANSACTION;
        static final int SET_VOLUME = FIRST_CALL_TRANSACTION + 1;
        static final int SET_SURFACE = FIRST_CALL_TRANSACTION + 2;
        static final int START = FIRST_CALL_TRANSACTION + 3;
        static final int PAUSE = FIRST_CALL_TRANSACTION + 4;
        static final int STOP = FIRST_CALL_TRANSACTION + 5;
        static final int OPEN_CHANNEL = FIRST_CALL_TRANSACTION + 6;
        static final int GET_PLAY_CHANNEL_ID = FIRST_CALL_TRANSACTION + 7;
        static final int GET_DISPLAY_CHANNEL_LIST = FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface returns it
            // within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this is the Stub itself and calls are direct; otherwise a Proxy
            // marshals them through the binder.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMediaBinder ? (IMediaBinder) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the range, such as the system's interface transaction, are left to
            // Binder's own handling.
            if (code < RELEASE || code > GET_DISPLAY_CHANNEL_LIST) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the caller wrote a different interface token, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case RELEASE:
                    release();
                    break;
                case SET_VOLUME:
                    setVolume(data.readFloat());
                    break;
                case SET_SURFACE:
                    // A leading int marks whether a Surface follows: 0 means null, and any other
                    // value means a parcelled Surface comes next, matching Proxy.setSurface.
                    setSurface(data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null);
                    break;
                case START:
                    start();
                    break;
                case PAUSE:
                    pause();
                    break;
                case STOP:
                    stop();
                    break;
                case OPEN_CHANNEL:
                    openChannel(data.readString());
                    break;
                case GET_PLAY_CHANNEL_ID:
                    // The no-exception header must come before the return value, because
                    // Proxy.call reads it first.
                    reply.writeNoException();
                    reply.writeString(getPlayChannelId());
                    return true;
                // Only GET_DISPLAY_CHANNEL_LIST can reach here, because the range check has
                // already sent every other code elsewhere.
                default:
                    reply.writeNoException();
                    reply.writeStringList(getDisplayChannelList());
                    return true;
            }
            // The methods that return nothing share this reply, which holds just the no-exception
            // header.
            reply.writeNoException();
            return true;
        }
    }

    class Proxy implements IMediaBinder {
        /**
         * The remote binder; asBinder returns it, so a caller can check whether it is still alive.
         */
        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        /**
         * Sends one call; the reply is returned positioned after the no-exception header.
         */
        private Parcel call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                // Flags 0 make the call synchronous, so it returns only after the reply has been
                // written.
                mRemote.transact(code, data, reply, 0);
                // Rethrows an exception that the other side reported in its reply header.
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                // On failure the reply is recycled here, because the caller never receives it.
                reply.recycle();
                throw e;
            } finally {
                // The request parcel is always recycled, so a caller must not use data after this
                // call.
                data.recycle();
            }
        }

        private Parcel request() {
            // Every request starts with the token that onTransact checks.
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            return data;
        }

        @Override
        public void release() throws RemoteException {
            // The reply holds no value, so it is recycled straight away.
            call(Stub.RELEASE, request()).recycle();
        }

        @Override
        public void setVolume(float volume) throws RemoteException {
            Parcel data = request();
            data.writeFloat(volume);
            call(Stub.SET_VOLUME, data).recycle();
        }

        @Override
        public void setSurface(Surface surface) throws RemoteException {
            Parcel data = request();
            // The int flag is written first, so the receiving side can tell a null surface apart.
            data.writeInt(surface != null ? 1 : 0);
            if (surface != null) {
                surface.writeToParcel(data, 0);
            }
            call(Stub.SET_SURFACE, data).recycle();
        }

        @Override
        public void start() throws RemoteException {
            call(Stub.START, request()).recycle();
        }

        @Override
        public void pause() throws RemoteException {
            call(Stub.PAUSE, request()).recycle();
        }

        @Override
        public void stop() throws RemoteException {
            call(Stub.STOP, request()).recycle();
        }

        @Override
        public void openChannel(String channelId) throws RemoteException {
            Parcel data = request();
            data.writeString(channelId);
            call(Stub.OPEN_CHANNEL, data).recycle();
        }

        @Override
        public String getPlayChannelId() throws RemoteException {
            Parcel reply = call(Stub.GET_PLAY_CHANNEL_ID, request());
            try {
                // The reply is recycled after reading, whether or not the read succeeds.
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<String> getDisplayChannelList() throws RemoteException {
            Parcel reply = call(Stub.GET_DISPLAY_CHANNEL_LIST, request());
            try {
                // Builds a new list from the string list written by onTransact.
                return reply.createStringArrayList();
            } finally {
                reply.recycle();
            }
        }
    }
}
