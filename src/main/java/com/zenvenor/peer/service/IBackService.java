/*
 * Defines a four-call remote interface and the binder plumbing that carries those calls between
 * processes. A serving component subclasses Stub, whose onTransact decodes each transaction code,
 * checks the interface token, runs the matching method and writes a no-exception marker plus any
 * boolean result as an int. Clients obtain an instance through asInterface: they get the local
 * object in the same process, or a Proxy otherwise. Proxy writes the token and arguments, calls
 * transact, rethrows remote exceptions and decodes the int, so both sides must agree on codes,
 * descriptor and parcel order.
 */
package com.zenvenor.peer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackService
  extends IInterface
{
  public abstract void disConnectSocket()
    throws RemoteException;

  public abstract boolean isConnect()
    throws RemoteException;

  public abstract void reConnectSocket()
    throws RemoteException;

  public abstract boolean sendMessage(String message)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IBackService
  {
    /**
     * Descriptor that Proxy writes and Stub checks; each literal copy below must match it exactly
     * or enforceInterface rejects the call.
     */
    private static final String DESCRIPTOR = "com.zenvenor.peer.service.IBackService";
    /**
     * Transaction codes shared by Stub and Proxy; they must stay distinct and identical on both
     * sides, and they start at 1, the value of IBinder.FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_disConnectSocket = 2;
    static final int TRANSACTION_isConnect = 3;
    static final int TRANSACTION_reConnectSocket = 4;
    static final int TRANSACTION_sendMessage = 1;

    public Stub()
    {
      // Registering under the descriptor lets queryLocalInterface in the same process return this
      // object, so asInterface skips the Proxy.
      attachInterface(this, "com.zenvenor.peer.service.IBackService");
    }

    public static IBackService asInterface(IBinder binder)
    {
      IBackService service;
      // A null binder yields null, so callers must check the result.
      if (binder == null)
      {
        service = null;
      }
      else
      {
        IInterface localInterface = binder.queryLocalInterface("com.zenvenor.peer.service.IBackService");
        if ((localInterface != null) && ((localInterface instanceof IBackService)))
          service = (IBackService)localInterface;
        else
          service = new IBackService.Stub.Proxy(binder);
      }
      return service;
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Returns true for INTERFACE_TRANSACTION and the four codes handled here; any other code goes
     * to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      case INTERFACE_TRANSACTION:
        reply.writeString("com.zenvenor.peer.service.IBackService");
        break;
      case TRANSACTION_sendMessage:
        // Reads the token that Proxy wrote first and throws SecurityException if it names another
        // interface.
        data.enforceInterface("com.zenvenor.peer.service.IBackService");
        boolean sent = sendMessage(data.readString());
        // The no-exception marker must come before the result, because Proxy calls readException
        // before readInt.
        reply.writeNoException();
        // Booleans cross as ints: true becomes 1, false becomes 0.
        int sentFlag = 0;
        if (sent)
          sentFlag = 1;
        reply.writeInt(sentFlag);
        break;
      case TRANSACTION_disConnectSocket:
        data.enforceInterface("com.zenvenor.peer.service.IBackService");
        disConnectSocket();
        reply.writeNoException();
        break;
      case TRANSACTION_isConnect:
        data.enforceInterface("com.zenvenor.peer.service.IBackService");
        boolean connected = isConnect();
        reply.writeNoException();
        int connectedFlag = 0;
        if (connected)
          connectedFlag = 1;
        reply.writeInt(connectedFlag);
        break;
      case TRANSACTION_reConnectSocket:
        data.enforceInterface("com.zenvenor.peer.service.IBackService");
        reConnectSocket();
        reply.writeNoException();
        break;
      }
      return handled;
    }

    private static class Proxy
      implements IBackService
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public void disConnectSocket()
        throws RemoteException
      {
        // Parcels come from a pool and are recycled in finally, so they go back even when transact
        // or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.zenvenor.peer.service.IBackService");
          // Flags 0 make the call synchronous: it blocks until the remote onTransact has written
          // the reply.
          this.mRemote.transact(Stub.TRANSACTION_disConnectSocket, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        return "com.zenvenor.peer.service.IBackService";
      }

      public boolean isConnect()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.zenvenor.peer.service.IBackService");
          this.mRemote.transact(Stub.TRANSACTION_isConnect, data, reply, 0);
          reply.readException();
          // Any nonzero int counts as true, though Stub only ever writes 1 or 0.
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void reConnectSocket()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.zenvenor.peer.service.IBackService");
          this.mRemote.transact(Stub.TRANSACTION_reConnectSocket, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean sendMessage(String message)
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.zenvenor.peer.service.IBackService");
          // The message follows the token in the order Stub reads it, and a null string survives
          // the round trip as null.
          data.writeString(message);
          this.mRemote.transact(Stub.TRANSACTION_sendMessage, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0)
            result = false;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
